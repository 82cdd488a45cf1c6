/*
 * Runs the consultation mode: it times analytics sessions, arms a no-face idle countdown, picks
 * and activates a backend server, and downloads brand content while a progress dialog tracks it. A
 * download starts by checking whether consultation is enabled. If so, it may check brand settings
 * and update status, then counts the items to fetch across eleven content sources. The sum becomes
 * the dialog maximum, each task with a positive count is run, and a shared listener moves the
 * dialog forward once per activated item. Static flags record session and activation state for the
 * whole process.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.text.TextUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DownloadProgressDialog;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.annotation.KeepName;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class ConsultationModeUnit {
    /**
     * Formats timestamps as year/month/day with a 24-hour time of day.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat(
        "yyyy/MM/dd HH:mm:ss");
    /**
     * Cleared by resetDownloading once a download flow finishes or fails.
     */
    private static boolean consultationActive;
    private static volatile int migrationState = 1;
    private static CameraMode cameraMode = CameraMode.DEFAULT;

    /**
     * Brackets an analytics session: a start event is sent only while no session is recorded, and
     * an end event only while one is.
     */
    public static final class SessionTimer {
        public static void start() {
            // A zero initial id is taken as no open session, so calling start twice in a row sends
            // one start event.
            if (SessionStart.getInitialId() == 0L) {
                SessionStart.setSessionStartMillis(System.currentTimeMillis());
                SessionStart.setSessionStartNanos(System.nanoTime());

                new SessionStart().send();
            }
        }

        /**
         * Does nothing unless a session id is positive, so repeated stops send one end event.
         */
        public static void stop() {
            if (SessionStart.getInitialId() > 0L) {
                new SessionEnd().send();
                // clear session start
                SessionStart.setSessionStartMillis(0L);
                SessionStart.setSessionStartNanos(0L);
            }
        }
    }

    /**
     * Process-wide singleton that arms a delayed main-thread task ending the analytics session
     * once no face has been seen for the brand's timeout.
     */
    public static class NoFaceIdleHelper {
        /**
         * Read once, when the singleton is first built, so later brand setting changes do not
         * alter it; zero disables the helper.
         */
        private final int timeoutSeconds = ConsultationModeUnit.getBrandSetting().getTimeoutSeconds();
        /**
         * A single stored Runnable instance, so stop can remove exactly the callback that start
         * posted.
         */
        private final Runnable idleRunnable = this::onIdleTimeout;
        /**
         * True only while a countdown is pending; both the timeout and stop clear it.
         */
        private boolean idle;

        private NoFaceIdleHelper() {
        }

        /**
         * Runs on the main thread after the full timeout with no intervening stop: it ends the
         * session and leaves the helper ready to be started again.
         */
        private void onIdleTimeout() {
            SessionTimer.stop();
            idle = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return NoFaceIdleHelper.InstanceHolder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        /**
         * False when the timeout is zero or a countdown is already running, so callers can avoid
         * restarting a pending countdown.
         */
        public boolean isEnabled() {
            return timeoutSeconds != 0 && !isIdle();
        }

        /**
         * Shows a debug-only toast, then restarts the countdown from zero.
         */
        public void start() {
            new ToastUtils.Builder().setMessage("NoFaceIdleHelper.start()").debugOnly().build().show();

            // Cancels any earlier pending callback, so at most one timeout is queued at a time.
            stop();
            idle = true;
            // A timeout of 30 seconds posts the callback with a delay of 30000 ms.
            Globals.postToMainThreadDelayed(idleRunnable, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }

        /**
         * Cancels a pending timeout without ending the session.
         */
        public void stop() {
            idle = false;
            Globals.removeMainThreadCallback(idleRunnable);
        }

        /**
         * Holder idiom: the instance is built on the first getInstance call, under the JVM's class
         * initialisation lock.
         */
        private static final class InstanceHolder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    /**
     * Item record read from JSON, with a guid and a type string.
     */
    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        /**
         * optString yields an empty string for missing keys, so neither field is null.
         */
        private ItemInfo(JSONObject json) {
            guid = json.optString("guid");
            itemType = json.optString("itemType");
        }

        /**
         * Exact, case-sensitive match against "Collages"; an empty type is not a collage.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    /**
     * Holds a shade-finder mapping that defaults to an empty map.
     */
    @KeepName
    public static final class ShadeFinderConfig {
        private final Map<String, Object> shadeFinderMapping;

        private ShadeFinderConfig() {
            shadeFinderMapping = Collections.emptyMap();
        }
    }

    /**
     * Brand data whose type defaults to an empty string and whose guid list defaults to an empty
     * list.
     */
    @KeepName
    public static final class BrandInfo {
        private final List<String> guidList;
        private final String type;

        public BrandInfo() {
            this.type = "";
            this.guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        /**
         * Returns a read-only view, so callers cannot change the stored list through it.
         */
        public List<String> getGuidList() {
            return Collections.unmodifiableList(guidList);
        }
    }

    /**
     * Backend choices. Each one sets preview mode from its own test-server flag before running the
     * shared activation.
     */
    public enum Server {
        PRODUCTION("production") {
            @Override
            public ListenableFuture<String> activate(boolean enableConsultation) {
                setPreviewMode(isTestServer());
                // Production passes true to the shared activation whatever the caller asked for.
                boolean enablePreview = true;

                return super.activate(enablePreview); // force activate no matter the state of enableConsultation
            }

            @Override
            public boolean isTestServer() {
                return false;
            }

            @Override
            public boolean isDebugNetwork() {
                return false;
            }
        }, TEST_BED("testbed") {
            @Override
            public ListenableFuture<String> activate(boolean enableConsultation) {
                // Preview mode is always on for the test bed, since isTestServer returns true
                // here.
                setPreviewMode(isTestServer());

                return super.activate(enableConsultation);
            }

            @Override
            public boolean isTestServer() {
                return true;
            }

            @Override
            public boolean isDebugNetwork() {
                return true;
            }
        }, NONE("") {
            @Override
            public ListenableFuture<String> activate(boolean enableConsultation) {
                // NONE keeps the base isTestServer, so preview mode follows the network API's
                // current test mode.
                setPreviewMode(isTestServer());

                return super.activate(enableConsultation);
            }
        };
        final String name;

        Server(String name) {
            this.name = name;
        }

        /**
         * Matches names exactly. An unknown name or null falls back to NONE, because equals(null)
         * is false; the empty string also maps to NONE.
         */
        public static Server fromName(String name) {
            for (Server server : values()) {
                if (server.name.equals(name)) {
                    return server;
                }
            }
            return NONE;
        }

        /**
         * Shared step: it logs, stores the activation flag, then asks the network API for a server
         * switch and returns that future for the caller to await.
         */
        public ListenableFuture<String> activate(boolean enableConsultation) {
            logDebug("Test_Log", "set up server to " + this.name + " activate is " + enableConsultation);
            setActivated(enableConsultation);
            return YMKNetworkAPI.requestServerSwitch();
        }

        /**
         * Base rule used by NONE; production and test bed override it with fixed answers.
         */
        public boolean isTestServer() {
            return YMKNetworkAPI.isTestMode();
        }

        public boolean isDebugNetwork() {
            return YMKNetworkAPI.isTestMode();
        }
    }

    public enum CameraMode {
        DEFAULT, SHADE_FINDER
    }

    public interface ActivationCallback {
        /**
         * No-op callback for callers that need no activation or completion signals.
         */
        ActivationCallback EMPTY = new ActivationCallback() {
            @Override
            public void onActivated() {
            }

            @Override
            public void onComplete() {
            }
        };

        void onActivated();

        void onComplete();
    }

    /**
     * Pairs a key with a timestamp.
     */
    private static final class ActivateData {
        private final String key;
        private final long timestamp;

        private ActivateData(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    /**
     * Carries either a plain message or a wrapped cause.
     */
    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String message) {
            super(message);
        }

        /**
         * Keeps the original failure as the cause but replaces the message with the shared network
         * error text.
         */
        private BrandActivationFailedException(Throwable throwable) {
            super(ConsultationModeUnit.getNetworkErrorMessage(), throwable);
        }
    }

    /**
     * Carries out one download pass for an activity and its progress dialog; needsUpdateCheck
     * decides whether brand settings and update status are checked first.
     */
    private static final class DownloadFlow {
        private final boolean needsUpdateCheck;
        private final SkuDownloader primaryTask = new SkuDownloader();
        private final ConsultationLookUnit secondaryTask = new ConsultationLookUnit();
        /**
         * Shared by all eleven download tasks. It counts activated items and mirrors that count
         * into the dialog, so the total the dialog reaches matches the counted items.
         */
        private final ActivationCallback progressListener = new ActivationCallback() {
            private int completed;

            @Override
            public void onActivated() {
                // Incremented on whichever thread a task reports from; the UI update reads the
                // value later on the main thread.
                ++completed;

                // Dialog updates must run on the UI thread, and runOnUi skips them when the
                // activity's permission check fails.
                runOnUi(this::reportProgress);
            }

            private void reportProgress() {
                progressDialog.setProgress(completed);
            }

            @Override
            public void onComplete() {
            }
        };
        private final DownloadProgressDialog progressDialog;
        private final Activity activity;

        private DownloadFlow(Activity activity, DownloadProgressDialog progressDialog,
                            boolean needsUpdateCheck) {
            // Both references are required up front, since the progress listener and the download
            // tasks use them later.
            this.activity = Objects.requireNonNull(activity);
            this.progressDialog = Objects.requireNonNull(progressDialog);
            this.needsUpdateCheck = needsUpdateCheck;
        }

        /**
         * The whole pipeline is subscribed on the IO scheduler. It ends by recording completion
         * flags and clearing consultationActive through the two static helpers.
         */
        private io.reactivex.Completable createDownloadFlow() {
            return io.reactivex.Observable.fromCallable((Callable<Boolean>) DownloadFlow::isConsultationEnabled)
                    .b(new io.reactivex.functions.Function<Boolean, CompletableSource>() {
                        @Override
                        public CompletableSource apply(Boolean isConsultationUser) {
                            // Non-consultation users complete at once, with no network or file
                            // work.
                            if (!isConsultationUser) {
                                logDebug("Test_Log", "consultation didn't enable abort downloadSkuAndCustomerLogos");
                                return io.reactivex.Completable.complete();
                            }
                            logDebug("Test_Log", "need check update before download " + needsUpdateCheck);
                            String brandId = getDefaultBrandId(), brandRegion = getBrandRegion();
                            // The brand store setting is replaced only when both brand id and
                            // region are non-empty; otherwise the existing setting stays.
                            if (!TextUtils.isEmpty(brandId) && !TextUtils.isEmpty(brandRegion)) {
                                SkuManager2.getInstance().setBrandStoreSetting(SkuHelper.getBrandStoreSetting(brandId,
                                        brandRegion));
                            }
                            // Without an update check, downloadOrSkip(false) still downloads when
                            // the local SKU cache is not ready.
                            if (needsUpdateCheck) {
                                return checkBrandSettingThenDownload();
                            }
                            return downloadOrSkip(false);
                        }

                        private CompletableSource checkBrandSettingThenDownload() {
                            return checkBrandSetting().d(this::onSettingChecked);
                        }

                        private CompletableSource onSettingChecked(Boolean needsUpdate) throws Exception {
                            logDebug("Test_Log", "finish check setting, sku and collage for update, " + "start download sku and others");
                            return downloadOrSkip(needsUpdate);
                        }

                        // The full download is skipped only when no update is needed and the SKU
                        // cache is ready; then only the SKU prefetch runs. Otherwise the
                        // update-started flag is set before counting.
                        private CompletableSource downloadOrSkip(boolean needsUpdate) {
                            boolean skuCacheReady = LaunchFlags.isSkuCacheReady();
                            if (!needsUpdate && skuCacheReady) {
                                logDebug("Test_Log", "no need to download, begin init sku local cache");
                                return SkuDownloader.prefetchSkus();
                            }
                            LaunchFlags.markUpdateStarted();
                            logDebug("Test_Log", "start get download counts");
                            return createCountObservable();
                        }

                    }, true)
                    .b(DownloadFlow::markDownloadFinished)
                    .e(DownloadFlow::resetDownloading)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * Reads the launch flag that gates the whole flow.
         */
        private static Boolean isConsultationEnabled() throws Exception {
            logDebug("Test_Log", "downloadSkuAndCustomerLogos check consultation enabled");
            return LaunchFlags.isConsultationEnabled();
        }

        /**
         * Marks the download complete, then sets the finished flag only if it is not already set.
         */
        private static void markDownloadFinished() throws Exception {
            logDebug("Test_Log", "download complete, set finish");
            LaunchFlags.markDownloadComplete();
            if (!LaunchFlags.isDownloadFinished()) {
                LaunchFlags.markDownloadFinished();
            }
        }

        /**
         * Clears the static activity flag so a later flow is not treated as still running.
         */
        private static void resetDownloading() throws Exception {
            consultationActive = false;
        }

        /**
         * The total is applied to the dialog on the main thread, and the downloads then switch
         * back to the IO scheduler.
         */
        private CompletableSource createCountObservable() {
            return Single.a(createCountSources(), countMapper())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .e(this::updateProgressTotal)
                    .observeOn(io.reactivex.schedulers.Schedulers.io())
                    .d(this::downloadByCount);
        }

        /**
         * The dialog maximum is the sum of all per-source counts, which matches the number of
         * onActivated calls the listener expects.
         */
        private DownloadCount updateProgressTotal(DownloadCount count) throws Exception {
            logDebug("Test_Log", "set total counts to progress dialog");
            progressDialog.setMax(count.index);
            return count;
        }

        /**
         * Defers building the combined completable until subscription, so tasks are not assembled
         * before the total is set.
         */
        private CompletableSource downloadByCount(DownloadCount count) throws Exception {
            return io.reactivex.Completable.defer((Callable<CompletableSource>) () -> downloadCompletable(count));
        }

        /**
         * Runs the selected tasks, then notifies the listener, whose onComplete does nothing here.
         */
        private CompletableSource downloadCompletable(DownloadCount count) throws Exception {
            return io.reactivex.Completable.a(count.tasks).b(DownloadFlow.this::onDownloadComplete);
        }

        private void onDownloadComplete() throws Exception {
            logDebug("Test_Log", "complete download completable");
            progressListener.onComplete();
        }

        /**
         * Resolves to true when content must be refreshed. With no network it gives false, so
         * downloadOrSkip then depends only on the cache flag.
         */
        private Single<Boolean> checkBrandSetting() {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                logDebug("Test_Log", "no network, skip brand setting checking");
                return Single.just(false);
            }
            // The brand-setting check follows a refresh of the network cache; fallbackFalse turns
            // any error into false rather than a failure.
            return ConsultationModeUnit.refreshNetworkCache().b(ConsultationModeUnit
                    .checkBrandSettingChanged())
                    .f(DownloadFlow::fallbackFalse)
                    .a(((io.reactivex.functions.Function<Boolean, SingleSource<? extends Boolean>>) this::handleBrandChanged));
        }

        /**
         * Turns any failure into "no change", so an error never blocks the download pass.
         */
        private static Boolean fallbackFalse(Throwable ignored) throws Exception {
            return false;
        }

        /**
         * A changed brand setting needs an update at once; otherwise collage, SKU and cache status
         * decide.
         */
        private SingleSource handleBrandChanged(Boolean brandChanged) throws Exception {
            logDebug("Test_Log", "finish check brand setting for update");
            if (brandChanged) {
                LaunchFlags.markUpdateStarted();
                return Single.just(true);
            } else {
                logDebug("Test_Log", "setting didn't change, start check collage and sku");
                // An update is needed if either collage or SKU reports one or the cache is
                // invalid. For example false, false, true gives false, while false, false, false
                // gives true because the cache is invalid.
                return Single.a(CollageDownloader.hasCollageUpdate(), primaryTask.isSkuUpdateNeeded(), ConsultationModeUnit
                        .checkCacheValid(), (collageUpdateNeeded, skuUpdateNeeded, cacheValid) -> {
                    logDebug("Test_Log", "finish check sku and collage update status");
                    return collageUpdateNeeded || skuUpdateNeeded || !cacheValid;
                }).a((io.reactivex.functions.Function<Boolean, SingleSource<Boolean>>) needUpdate -> {
                    logDebug("Test_Log", "finish check setting, sku and collage for update");

                    // Old downloads are deleted before reporting true, so new files do not mix
                    // with stale ones.
                    if (needUpdate) {
                        logDebug("Test_Log", "need update sku ot collages, delete old files");
                        return ConsultationModeUnit.deleteOldDownloads().b(Single.just(true));
                    } else {
                        return Single.just(needUpdate);
                    }
                });
            }
        }

        /**
         * Pairs the i-th count with the i-th task in createDownloadTasks; both lists hold eleven
         * entries in matching order, so reordering one list requires reordering the other.
         */
        private io.reactivex.functions.Function<Object[], DownloadCount> countMapper() {
            return counts -> {
                List<CompletableSource> tasks = createDownloadTasks();
                List<CompletableSource> nonEmptyTasks = new ArrayList<>();
                int countSum = 0;

                int i = 0;
                for (Object object : counts) {
                    int count = (Integer) object;
                    countSum += count;
                    // Sources with a zero count are dropped. Counts 3, 0, 2 and zeros elsewhere
                    // give a total of 5 and keep only the first and third tasks.
                    if (count > 0) {
                        nonEmptyTasks.add(tasks.get(i));
                    }
                    ++i;
                }
                logDebug("Test_Log", "finish get download counts, total " + countSum);
                // The sum goes into the index field, which later becomes the dialog maximum.
                return new DownloadCount(countSum, nonEmptyTasks);
            };
        }

        /**
         * Order matters: each position must match the same content type in createDownloadTasks.
         */
        private List<Single<Integer>> createCountSources() {
            return ImmutableList.of(primaryTask.countSkuDownloads(), CustomerLogoUnit.countCustomerLogos(),
                    BrandWatermarkDownloader.getWatermarkCount(), WebPageDownloader.countWebPageDownloads(),
                    CollageDownloader.getCollageCount(), ConsultationLookHowToUnit.countHowToDownloads(),
                    LauncherBannerUnit.countBanners(), CoBrandingLogoDownloader.getLogoCount(),
                    PromotionPageDownloader.downloadCount(), ConsultationFilterDownloader.getFilterCount(),
                    secondaryTask.countLookDownloads());
        }

        /**
         * Every task gets the shared progress listener, and the SKU and look tasks also get the
         * activity.
         */
        private List<CompletableSource> createDownloadTasks() {
            return ImmutableList.of(primaryTask.downloadSkus(activity, progressListener), CustomerLogoUnit
                            .downloadCustomerLogos(progressListener),
                    BrandWatermarkDownloader.downloadBrandWatermark(progressListener),
                    WebPageDownloader.downloadWebPages(progressListener),
                    CollageDownloader.downloadCollagePage(progressListener),
                    ConsultationLookHowToUnit.downloadHowTos(progressListener),
                    LauncherBannerUnit.downloadBanners(progressListener),
                    CoBrandingLogoDownloader.downloadCoBrandingLogo(progressListener),
                    PromotionPageDownloader.downloadPromotionPage(progressListener),
                    ConsultationFilterDownloader.downloadBrandStoreFilters(progressListener),
                    secondaryTask.downloadLooks(activity, progressListener));
        }

        /**
         * Runs the update on the activity's UI thread only when its permission check passes;
         * otherwise the update is dropped.
         */
        private void runOnUi(Runnable runnable) {
            if (PermissionChecker.forActivity(activity).pass()) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * Holds the total item count in index and the tasks whose own count was positive.
     */
    private static final class DownloadCount {
        private final int index;
        private final List<CompletableSource> tasks;

        private DownloadCount(int index, List<CompletableSource> tasks) {
            this.index = index;
            this.tasks = Objects.requireNonNull(tasks);
        }
    }

    /**
     * Activation options built from a Builder; any option left unset defaults to false.
     */
    public static final class ConsultationConfig {
        private final boolean allowDownload;
        private final boolean allowUpdate;

        private final boolean testBed;
        private final boolean forceEnable;

        /**
         * The builder's field names differ from these: allowOffline feeds allowDownload,
         * cacheEnabled feeds allowUpdate, and offline feeds forceEnable.
         */
        private ConsultationConfig(Builder builder) {
            allowDownload = builder.allowOffline;
            allowUpdate = builder.cacheEnabled;
            testBed = builder.testBed;
            forceEnable = builder.offline;
        }

        /**
         * Preview mode is the allowDownload flag.
         */
        private boolean getPreviewMode() {
            return allowDownload;
        }

        private boolean getCacheEnabled() {
            return allowUpdate;
        }

        /**
         * Only the test bed or production can be chosen here, never NONE.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        /**
         * Blocking activation is the forceEnable flag, which setBlockingActivation sets.
         */
        private boolean getBlockingActivation() {
            return forceEnable;
        }

        /**
         * Fluent builder whose setters return the same instance.
         */
        public static final class Builder {
            private boolean allowOffline;
            private boolean cacheEnabled;
            private boolean testBed;
            private boolean offline;

            public Builder setAllowDownload(boolean allowOffline) {
                this.allowOffline = allowOffline;
                return this;
            }

            public Builder setAllowUpdate(boolean cacheEnabled) {
                this.cacheEnabled = cacheEnabled;
                return this;
            }

            public Builder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setBlockingActivation(boolean offline) {
                this.offline = offline;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    /**
     * Promotion data for a look, read from JSON.
     */
    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        /**
         * optString yields an empty string for missing keys, so every getter returns a non-null
         * value.
         */
        LookPromotion(JSONObject jsonObject) {
            guid = jsonObject.optString("guid");
            lookButtonType = jsonObject.optString("lookButtonType");
            lookButtonLink = jsonObject.optString("lookButtonLink");
            promotionButtonThumbnail = jsonObject.optString("promotionButtonThumbnail");
            promotionButtonLink = jsonObject.optString("promotionButtonLink");
        }

        public String getGuid() {
            return guid;
        }

        public String getLookButtonType() {
            return lookButtonType;
        }

        public String getLookButtonLink() {
            return lookButtonLink;
        }

        public String getPromotionButtonThumbnail() {
            return promotionButtonThumbnail;
        }

        public String getPromotionButtonLink() {
            return promotionButtonLink;
        }
    }
}
