/*
 * Coordinates consultation (brand activation) mode by holding the active brand settings in static
 * state, keeping them current against the server, and exposing helpers that UI code consults for
 * readiness, uploads, deep links and session timing. Brand settings come from memory, or else from
 * the JSON saved in QuickLaunchPreferenceHelper, and getBrandSetting falls back to
 * BrandSetting.DEFAULT when neither has data. checkBrandSettingUpdate compares the remote update
 * time with the local one. When the remote one is newer, applyBrandSettingUpdate deletes content
 * tied to the old settings and then saves the new settings to memory and preferences. SessionTimer
 * and NoFaceIdleHelper share the SessionStart timing fields, and endSessionTiming stops both in a
 * fixed order.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkTaskRunner;
import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandSettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.QrCodeTasks;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ProductInfoLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.CacheProviders;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.DebugTrace;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringEncoder;
import com.pf.common.utility.StringNormalizer;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

import w.dialogs.AlertDialog;

/**
 * 控制整个 Activation/consultation 的逻辑.
 */

public class ConsultationModeUnit {
    /**
     * Tag shared by the brand-setting update steps, so that the whole update flow can be filtered
     * as one stream in the three log sinks behind logDebug.
     */
    private static final String TEST_LOG = "Test_Log";

    /**
     * Set as a side effect of checkBrandSettingUpdate to whether the remote brand setting is newer
     * than the local one; it is not reset when the settings list comes back empty.
     */
    private static boolean consultationActive;
    /**
     * Raw JSON of the last saved BrandSettingsResponse; ensureActivationStates uses it to rebuild
     * activationStates before falling back to the copy in preferences.
     */
    private static JSONObject configJson;
    /**
     * Parsed brand settings, of which only the first element is read as the active brand; written
     * and read under the class lock through setActivationStates and ensureActivationStates.
     */
    private static final List<BrandSetting> activationStates = new ArrayList<>();
    /**
     * Set through setReady, for example to false by checkLocationPermission, and combined with the
     * consultation-mode flag in isConsultationReady.
     */
    private static boolean ready;

    /**
     * Pairs a key string with a millisecond-style timestamp; both fields are fixed at
     * construction.
     */
    private static final class ActivationKey {
        private final String key;
        private final long timestamp;

        private ActivationKey(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    /**
     * Reads guid and itemType from a JSON item; org.json optString yields an empty string for a
     * missing key, so a missing field gives "" rather than null.
     */
    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        private ItemInfo(JSONObject object) {
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        /**
         * Exact, case-sensitive match against "Collages"; an empty or null itemType gives false.
         */
        private boolean isCollage() {
            return TextUtils.equals("Collages", itemType);
        }
    }

    /**
     * Immutable view of one look-promotion JSON entry; every missing key becomes an empty string
     * through optString, so the getters never return null for absent fields.
     */
    public static class LookPromotion {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookPromotion(JSONObject object) {
            guid = object.optString("guid");
            lookButtonType = object.optString("lookButtonType");
            lookButtonLink = object.optString("lookButtonLink");
            promotionButtonThumbnail = object.optString("promotionButtonThumbnail");
            promotionButtonLink = object.optString("promotionButtonLink");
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

    /**
     * Groups Completable tasks under an integer id; a null task list fails at construction with
     * NullPointerException from Objects.requireNonNull.
     */
    private static final class TaskGroup {
        private final int id;
        private final List<CompletableSource> tasks;

        private TaskGroup(int id, List<CompletableSource> tasks) {
            this.id = id;
            this.tasks = Objects.requireNonNull(tasks);
        }
    }

    /**
     * Read-only flags built only through Builder; every flag is false unless its setter was
     * called.
     */
    public static final class Options {
        private final boolean debug;
        private final boolean forceUpdate;
        private final boolean testBed;
        private final boolean skipDownload;

        private Options(Builder builder) {
            debug = builder.debug;
            forceUpdate = builder.forceUpdate;
            testBed = builder.testBed;
            skipDownload = builder.skipDownload;
        }

        private boolean isDebug() {
            return debug;
        }

        private boolean isForceUpdate() {
            return forceUpdate;
        }

        /**
         * Maps the single testBed flag to a server choice: true gives TEST_BED and false, the
         * default, gives PRODUCTION.
         */
        private Server getServer() {
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isSkipDownload() {
            return skipDownload;
        }

        /**
         * Fluent builder whose setters return the same instance, so calls chain and build()
         * snapshots the current flag values into a new Options.
         */
        public static final class Builder {
            private boolean debug;
            private boolean forceUpdate;
            private boolean testBed;
            private boolean skipDownload;

            public Builder debug(boolean debug) {
                this.debug = debug;
                return this;
            }

            public Builder forceUpdate(boolean forceUpdate) {
                this.forceUpdate = forceUpdate;
                return this;
            }

            public Builder testBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder skipDownload(boolean skipDownload) {
                this.skipDownload = skipDownload;
                return this;
            }

            public Options build() {
                return new Options(this);
            }
        }
    }

    /**
     * Single.fromCallable defers the preference read until subscription, so calling this method by
     * itself reads nothing.
     */
    private static SingleSource<Boolean> checkLastDownloadStatus() {
        return Single.fromCallable((Callable<Boolean>) ConsultationModeUnit::readLastDownloadStatus);
    }

    private static Boolean readLastDownloadStatus() throws Exception {
        ConsultationModeUnit.logDebug(TEST_LOG, "start check last download status");
        return QuickLaunchPreferenceHelper.LaunchFlags.getLastDownloadStatus();
    }

    /**
     * Fails with an error Single, without touching the network, when no brand id is stored, which
     * covers both null and the empty string via TextUtils.isEmpty.
     */
    private static Single<Boolean> checkBrandSettingUpdate() {
        ConsultationModeUnit.logDebug(TEST_LOG, "start check brand setting for update");

        final String brandId = QuickLaunchPreferenceHelper.LaunchFlags.getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return Single.error(new RuntimeException("Brand Id is empty!"));
        }

        ConsultationModeUnit.logDebug(TEST_LOG, "start getBrandSettingsTaskBuilder");

        // The brand-settings request runs on the RxJava io scheduler; its response is turned into
        // a (needUpdate, response) pair and then passed to applyBrandSettingUpdate.
        return RequestBuilderHelper.getBrandSettingsTaskBuilder(brandId)
                .execute(NetworkTaskManagerProvider.getTaskManager(), io.reactivex.schedulers.Schedulers.io())
                .e(new io.reactivex.functions.Function<BrandSettingsResponse, Pair<Boolean, BrandSettingsResponse>>() {
                    @Override
                    public Pair<Boolean, BrandSettingsResponse> apply(BrandSettingsResponse response) {
                        ConsultationModeUnit.logDebug(TEST_LOG, "finish getBrandSettingsTaskBuilder");
                        List<BrandSetting> settings = response.getBrandSettings();
                        // An empty or null settings list means there is nothing to compare, so the
                        // pair reports false and consultationActive keeps its previous value.
                        if (CollectionUtils2.isEmpty(settings)) {
                            ConsultationModeUnit.logDebug(TEST_LOG, "finish check brand setting update , need update false");
                            return Pair.create(false, response);
                        }
                        // Only the first setting is compared, matching getBrandSetting, which also
                        // treats element 0 as the active brand.
                        BrandSetting state = settings.get(0);
                        // true if the remote update time is newer than the one of getBrandSetting()
                        ConsultationModeUnit.consultationActive = isRemoteNewer(state.getUpdateTime());
                        ConsultationModeUnit.logDebug(TEST_LOG, "finish check brand setting update , need update " + ConsultationModeUnit.consultationActive);
                        return Pair.create(ConsultationModeUnit.consultationActive, response);
                    }

                    // Strict comparison with the locally held setting: equal times give false, and
                    // when nothing is stored locally the comparison uses BrandSetting.DEFAULT's
                    // update time.
                    private boolean isRemoteNewer(long remoteTimestamp) {
                        return remoteTimestamp > getBrandSetting().getUpdateTime();
                    }

                })
                .a(pair -> applyBrandSettingUpdate(pair));
    }

    /**
     * Receives the raw pair built above: pair.first must be a non-null Boolean, or requireNonNull
     * throws, and pair.second is the response that will be saved.
     */
    private static SingleSource applyBrandSettingUpdate(Pair pair) throws Exception {
        final boolean needUpdate = Objects.requireNonNull((Boolean) pair.first);
        final BrandSettingsResponse brandSettingsResponse = (BrandSettingsResponse) pair.second;
        if (needUpdate) {
            ConsultationModeUnit.logDebug(TEST_LOG, " need update start delete old files");
            // Called eagerly, before the save Runnable can run, so the look guids it collects come
            // from the old settings still in memory and not from the new response.
            final io.reactivex.Completable deleteCurrentCompletable = ConsultationModeUnit.createDeleteFilesCompletable();
            // Wrapped in fromRunnable so that saving happens only when the returned source is
            // subscribed, not while it is being built.
            final io.reactivex.Completable saveFileCompletable = io.reactivex.Completable.fromRunnable((Runnable) () -> {
                saveBrandSettingsToPreference(brandSettingsResponse);
            });
            return deleteCurrentCompletable
                    .b(saveFileCompletable)
                    .a(true);
        } else {
            // No local change is made in this branch, and the Single emits false.
            ConsultationModeUnit.logDebug(TEST_LOG, "don't need update");
            return Single.just(false);
        }
    }

    /**
     * A null response skips both the in-memory save and the preference write, leaving the stored
     * settings untouched.
     */
    private static void saveBrandSettingsToPreference(BrandSettingsResponse brandSettingsResponse) {
        ConsultationModeUnit.logDebug(TEST_LOG, "after delete old files, start save brand setting to json");
        if (null != brandSettingsResponse) {
            ConsultationModeUnit.saveBrandSettings(brandSettingsResponse);
            QuickLaunchPreferenceHelper.LaunchFlags.setBrandSettingJson(getConfigJson());
        }
        ConsultationModeUnit.logDebug(TEST_LOG, "finish save brand setting to json");
    }

    /**
     * Collects the guid of every look promotion in the current brand setting, so that
     * ConsultationLookHowToUnit.deleteLooks receives exactly those looks.
     */
    private static io.reactivex.Completable createDeleteFilesCompletable() {
        List<LookPromotion> lookPromotions = getBrandSetting().getLookPromotions();
        Collection<String> needDeleteIds = new ArrayList<>();
        for (LookPromotion promotion : lookPromotions) {
            needDeleteIds.add(promotion.getGuid());
        }
        ConsultationModeUnit.logDebug(TEST_LOG, "create delete file completable");
        // Combines the per-feature content Completables and the cache clear into one Completable
        // over an ImmutableList, whose order is fixed as written.
        return io.reactivex.Completable.b(ImmutableList.of(
                CollageDownloader.deleteCollageSource(),
                WebPageDownloader.downloadAllWebPages(),
                ConsultationLookHowToUnit.deleteLooks(needDeleteIds),
                LauncherBannerUnit.deleteBanners(),
                PromotionPageDownloader.listDownloadedPages(),
                CustomerLogoUnit.deleteCustomerLogos(),
                ConsultationFilterDownloader.clearFilterCache(),
                createCacheClearCompletable()
        ));
    }

    /**
     * Deferred through fromRunnable, so the caches are cleared only when the combined Completable
     * is subscribed.
     */
    private static io.reactivex.Completable createCacheClearCompletable() {
        return io.reactivex.Completable.fromRunnable((Runnable) () -> {
            clearCaches();
        });
    }

    /**
     * Clears both the JSON status cache and the makeup item tree, so that lookups after a brand
     * change cannot use entries built from the old brand's data.
     */
    private static void clearCaches() {
        CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getCache().clear();
        MakeupItemTreeManager.INSTANCE.clear();
    }

    /**
     * Returns false and changes nothing when the response has no settings; otherwise it stores the
     * raw JSON first and then replaces the parsed list, so getConfigJson and activationStates
     * describe the same response.
     */
    public static boolean saveBrandSettings(BrandSettingsResponse response) {
        if (response.getBrandSettings().isEmpty()) {
            return false;
        }
        configJson = response.getJson();

        setActivationStates(response.getBrandSettings());
        return true;
    }

    /**
     * After this runs, the next getBrandSetting call rebuilds the settings from the JSON saved in
     * preferences if one exists, and returns DEFAULT otherwise.
     */
    private static void clearBrandSettings() {
        configJson = null;

        setActivationStates(Collections.<BrandSetting>emptyList());
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    /**
     * Replaces the contents in place rather than swapping the list, because activationStates is
     * final and shared; the class lock keeps readers from seeing a half-filled list.
     */
    private static synchronized void setActivationStates(List<BrandSetting> states) {
        activationStates.clear();
        activationStates.addAll(states);
    }

    /**
     * Lazy loading happens only while the list is empty: memory JSON first, then preference JSON.
     * When both are null the list stays empty and the method returns without parsing.
     */
    private static synchronized void ensureActivationStates() {
        if (activationStates.isEmpty()) {
            JSONObject configJson = getConfigJson();
            if (configJson == null) {
                configJson = QuickLaunchPreferenceHelper.LaunchFlags.getBrandSettingJson();
                if (configJson == null) {
                    return;
                }
            }
            setActivationStates(BrandSetting.parse(configJson));
        }
    }

    /**
     * Never returns null: with no stored settings it returns the shared BrandSetting.DEFAULT
     * instance, which isDefaultBrand detects by identity.
     */
    public static synchronized BrandSetting getBrandSetting() {
        ensureActivationStates();
        return (activationStates.isEmpty()) ? BrandSetting.DEFAULT : activationStates.get(0);
    }

    /**
     * Reference comparison, so only the exact DEFAULT instance that getBrandSetting hands out
     * counts; a setting parsed from JSON with the same values does not.
     */
    public static boolean isDefaultBrand(BrandSetting brand) {
        return brand == BrandSetting.DEFAULT;
    }

    /**
     * Bridges the callback-style NetworkFile upload into a ListenableFuture: each path below
     * completes the future exactly once, with either the original URL or an exception.
     */
    public static ListenableFuture<Uri> uploadFile(String localPath) {
        final SettableFuture<Uri> future = SettableFuture.create();

        final FileMetadata fileMetadata = new FileMetadata();
        final NetworkFile.UploadFile request = NetworkFile.prepareUpload(localPath, fileMetadata);
        // When prepareUpload returns null, the future has already failed when it is returned, and
        // no network call is made.
        if (request == null) {
            future.setException(new IllegalStateException("file is null"));
            return future;
        }

        // Uploads with an empty first argument and the active brand's upload key, so the key
        // changes whenever the brand setting does.
        NetworkFile.uploadFile("", getBrandSetting().getUploadKey(), request).then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {
            @Override
            public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadResult) {
                // A null result is treated as a failure; the future fails and null is passed on
                // down the promise chain.
                if (uploadResult == null) {
                    future.setException(new IllegalStateException("result is null"));
                    return null;
                }
                Log.d("ConsultationModeUnit", "uploadFile#success, url:" + uploadResult.originalUrl);
                future.set(uploadResult.originalUrl);
                return uploadResult;
            }

            // Calls the base handler first, then turns the numeric error code into an
            // IllegalStateException whose message carries the code.
            @Override
            public void onError(int error) {
                super.onError(error);
                Log.e("ConsultationModeUnit", "uploadFile#onError, code: " + error);
                future.setException(new IllegalStateException("has error code" + error));
            }
        });
        return future;
    }


    /**
     * Uploads the file as a FileRequest and hands the response to parseUploadUrl, which turns its
     * URL string into a Uri.
     */
    public static Single<Uri> uploadAsUri(File file) {
        return new NetworkRequests.FileRequest(file)
                .build()
                .e(response -> parseUploadUrl(response));
    }

    private static Uri parseUploadUrl(UploadResponse response) throws Exception {
        return Uri.parse(response.getUrl());
    }

    /**
     * Exposes the Rx-based QR-code task as a ListenableFuture, which fails right away when the
     * server has not yet supplied misc settings or a QR-code endpoint.
     */
    public static ListenableFuture<Uri> queryAndDownloadPhotoQrCode(long resultId, Uri localUri) {

        final SettableFuture<Uri> future = SettableFuture.create();
        if (NetworkTaskRunner.misc == null || NetworkTaskRunner.misc.qrCode == null) {
            future.setException(new IllegalStateException("misc or misc.qrCode is null"));
            return future;
        }

        // Builds the request address as the QR endpoint followed by "?url=" and localUri's string
        // form, with no encoding step; URI.create throws IllegalArgumentException here, outside
        // the future, if the result is not a valid URI.
        URI uri = URI.create(NetworkTaskRunner.misc.qrCode + "?url=" + localUri);
        YMKNetworkAPI.PhotoQrCodeRequest request = new YMKNetworkAPI.PhotoQrCodeRequest(resultId, "photo_qrcode", uri);
        // The two consumers route the task's outcome into the future: the downloaded file
        // completes it and any throwable fails it with that same throwable.
        new QrCodeTasks.PhotoQrCodeTask(request)
                .execute()
                .a((io.reactivex.functions.Consumer<File>) file -> {
                    onQrCodeDownloaded(future, file);
                }, (io.reactivex.functions.Consumer<Throwable>) throwable -> {
                    onQrCodeDownloadFailed(future, throwable);
                });
        return future;
    }

    /**
     * The future's Uri is built from the local file path, not from a remote address.
     */
    private static void onQrCodeDownloaded(SettableFuture<Uri> future, File file) throws Exception {
        Log.d("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#success, path: " + file.getPath());
        future.set(Uri.parse(file.getPath()));
    }

    private static void onQrCodeDownloadFailed(SettableFuture<Uri> future, Throwable throwable) throws Exception {
        Log.e("ConsultationModeUnit", "queryAndDownloadPhotoQrCode#onFailure", throwable);
        future.setException(throwable);
    }

    /**
     * Start and stop are guarded by SessionStart.getInitialId(): start only sends when it is 0,
     * and stop only sends when it is positive, so repeated calls do not send duplicate events by
     * themselves.
     */
    public static final class SessionTimer {

        public static void start() {
            // Records wall-clock millis and monotonic nanos just before sending SessionStart, so
            // both clocks mark the same moment.
            if (SessionStart.getInitialId() == 0) {
                SessionStart.setSessionStartMillis(System.currentTimeMillis());
                SessionStart.setSessionStartNanos(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void stop() {
            // Sends SessionEnd before zeroing the start times, so the end event is sent while
            // those times are still set.
            if (SessionStart.getInitialId() > 0) {
                new SessionEnd().send();
                SessionStart.setSessionStartMillis(0);
                SessionStart.setSessionStartNanos(0);
            }
        }

    }

    /**
     * Process-wide singleton built lazily by the Holder idiom; idle is true only between start()
     * and either stop() or the timeout firing.
     */
    public static class NoFaceIdleHelper {
        private boolean idle;
        /**
         * Read once when the singleton is created, so a brand setting saved later does not change
         * the timeout for this process.
         */
        private final int idleSeconds = ConsultationModeUnit.getBrandSetting().getNoFaceIdleSeconds();
        private final Runnable idleTimeoutRunnable;

        /**
         * Keeps one Runnable instance so that stop() can remove exactly the callback that start()
         * posted.
         */
        private NoFaceIdleHelper() {
            idleTimeoutRunnable = () -> onIdleTimeout();
        }

        // Ends the session timing once the idle time has passed.
        private void onIdleTimeout() {
            SessionTimer.stop();
            idle = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return Holder.INSTANCE;
        }

        public boolean isIdle() {
            return idle;
        }

        /**
         * A brand idle time of 0 disables the helper entirely, and an idle period already running
         * also blocks a new start.
         */
        public boolean canStart() {
            return idleSeconds != 0 && !isIdle();
        }

        /**
         * Also prints a debug trace with a stack trace on every call, which shows who started the
         * idle countdown.
         */
        public void start() {
            new DebugTrace.Builder().setMessage("NoFaceIdleHelper.start()").enableStackTrace().build().print();
            // Cancels any pending timeout first, so that calling start twice restarts the
            // countdown instead of posting two callbacks.
            stop();
            idle = true;
            // Converts seconds to milliseconds for the delay; for example, 30 idle seconds posts
            // the timeout 30000 ms later.
            Globals.postDelayed(idleTimeoutRunnable, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            idle = false;
            Globals.removeCallbacks(idleTimeoutRunnable);
        }

        /**
         * The holder class is initialized on first getInstance() call, which is when
         * getBrandSetting() is first read for idleSeconds.
         */
        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    public static void setReady(boolean isReady) {
        ConsultationModeUnit.ready = isReady;
    }

    /**
     * Does nothing unless a session has been started; otherwise it cancels a pending idle timeout
     * before stopping the timer, so that the timeout cannot fire for a session that has already
     * ended.
     */
    public static void endSessionTiming() {
        if (SessionStart.getInitialId() > 0) {
            if (NoFaceIdleHelper.getInstance().isIdle()) {
                NoFaceIdleHelper.getInstance().stop();
            }
            SessionTimer.stop();
        }
    }

    /**
     * Requires the brand to enable the share page and the downloaded share page file to exist; a
     * null file short-circuits before exists() is called.
     */
    public static boolean isSharePageReady() {
        return ConsultationModeUnit.getBrandSetting().sharePageEnabled &&
                WebPageDownloader.getSharePageFile() != null &&
                WebPageDownloader.getSharePageFile().exists();
    }

    /**
     * Both the stored consultation-mode flag and the in-memory ready flag must hold; ready is
     * static, so it starts false in every new process until setReady(true) is called.
     */
    public static boolean isConsultationReady() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && ready;
    }

    /**
     * Does nothing when the generic permission check fails; only a missing fine-location grant
     * clears readiness and shows the OK-only dialog.
     */
    public static void checkLocationPermission(final Activity activity) {
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }

        // Marks consultation as not ready before showing the message, so isConsultationReady
        // reports false even if the dialog is dismissed.
        if (!PermissionBuilder.hasPermissions(activity, Collections.singleton("android.permission.ACCESS_FINE_LOCATION"))) {
            setReady(false);
            new AlertDialog.Builder(activity)
                    .setNoTitle()
                    .setMessage(R.string.location_permission_fail)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
        }
    }

    /**
     * Session timing for photo makeup applies only in consultation mode; other camera types are
     * left alone.
     */
    public static void startSessionTimerIfPhotoMakeup() {
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.start();
        }
    }

    public static void stopSessionTimerIfPhotoMakeup() {
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }

        if (EventHelper.getCamType() == EventHelper.CamType.PHOTO_MAKEUP) {
            SessionTimer.stop();
        }
    }

    /**
     * Silently returns outside consultation mode or when the permission check fails; otherwise it
     * opens the brand's action URL, or goes to the home screen when the brand has none.
     */
    public static void openDeepLink(final Activity activity) {
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() || !PermissionChecker.of(activity).pass()) {
            return;
        }

        if (getBrandSetting().hasActionUrl()) {
            try {
                ActionUrlHelper.startActivityByActionUrl(getBrandSetting().getActionUrl(), activity, new Intent());
            } catch (Throwable th) {
                // Any failure to start the action URL, including runtime errors, is logged to both
                // sinks and shown as an unsupported-deeplink dialog instead of being thrown to the
                // caller.
                Log.d("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", th);
                ConsultationLogger.logDebugWithError("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", th);
                ActionUrlHelper.showMessageDialog(activity, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> dismissDialog(dialog, which));
            }
        } else {
            ActivityNavigator.navigateToHome((Context) activity);
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Returns false only when the permission check fails or the brand URL is disabled; true means
     * the request was handled, either by opening the page or by showing the retry dialog.
     */
    public static boolean openBrandUrl(final Activity activity) {
        final boolean allowed = PermissionChecker.of(activity).pass() && isBrandUrlEnabled();
        if (!allowed) {
            return false;
        }

        if (YMKNetworkAPI.isNetworkAvailable()) {
            // Adds two query parameters to the brand URL: umaId set to this device's UMA id, and
            // isActive set to the string form of isFromDeepLink().
            openPromotionUrl(activity, Uri.parse(getBrandSetting().getBrandUrl())
                    .buildUpon()
                    .appendQueryParameter("umaId", UMAUniqueID.getId(AppContext.get()))
                    .appendQueryParameter("isActive", Boolean.toString(isFromDeepLink()))
                    .build()
                    .toString(), true);
            // The launcher activity is closed once the promotion page has been opened, and other
            // activities stay open.
            if (activity instanceof LauncherActivity) {
                activity.finish();
            }
        } else {
            // Offline, the user can retry: Retry calls openBrandUrl again, which re-checks
            // permission and network, so repeated retries while offline show the dialog again.
            new AlertDialog.Builder(activity)
                    .setNoTitle()
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.more_retry, (dialog, which) -> retryOpenBrandUrl(activity, dialog, which))
                    .show();
        }

        return true;
    }

    private static void retryOpenBrandUrl(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        openBrandUrl(activity);
    }

    public static boolean isQrCodeReady() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && WebPageDownloader.hasQrCode();
    }

    public static boolean isDeepLinkAllowed() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isDeepLinkEnabled();
    }

    public static boolean isFilterCacheReady() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
                && getBrandSetting().isFilterEnabled()
                && !TextUtils.isEmpty(ConsultationFilterDownloader.getFilterCachePath());
    }

    /**
     * An expire time of 0 or less means no expiry; for example, expireTime 1000 with the current
     * time at 2000 gives true, and expireTime 0 always gives false.
     */
    public static boolean isActivationExpired() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getExpireTime() > 0 &&
                System.currentTimeMillis() > QuickLaunchPreferenceHelper.LaunchFlags.getExpireTime();
    }

    /**
     * Activation must be reset when it has expired or when the deactivated flag is stored,
     * whichever comes first.
     */
    public static boolean shouldResetActivation() {
        return isActivationExpired() || QuickLaunchPreferenceHelper.LaunchFlags.isDeactivated();
    }

    /**
     * Falls back to the default brand id when the launch brand id is null or empty.
     */
    public static String getLaunchBrandId() {
        final String brandId = QuickLaunchPreferenceHelper.LaunchFlags.getLaunchBrandId();
        return (TextUtils.isEmpty(brandId)) ? QuickLaunchPreferenceHelper.LaunchFlags.getDefaultBrandId() : brandId;
    }

    /**
     * Sends the same message to three sinks: the system log, ConsultationLogger and the video
     * consultation log.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        ConsultationLogger.logDebug(tag, message);
        VideoConsultationUtility.log(tag, message);
    }

    /**
     * The video consultation log gets the throwable only as text appended after a colon, not as a
     * stack trace.
     */
    public static void logDebugWithError(String tag, String message, Throwable th) {
        Log.d(tag, message, th);
        ConsultationLogger.logDebugWithError(tag, message, th);
        VideoConsultationUtility.log(tag, message + ":" + th);
    }

    /**
     * Goes to two sinks only; unlike logDebug, it does not write to VideoConsultationUtility.
     */
    public static void logError(String tag, String message, Throwable th) {
        Log.e(tag, message, th);
        ConsultationLogger.logErrorWithThrowable(tag, message, th);
    }

    /**
     * Each SKU id is normalized and then encoded, in that order; when the brand lists no SKU ids,
     * a single default feature key is returned so that callers always get at least one name.
     */
    public static Collection<String> getNormalizedSkuNames() {
        List<String> skuList = getBrandSetting().getSkuIds();
        Collection<String> normalizedNames = Lists.newArrayList();
        for (String skuName : skuList) {
            normalizedNames.add(StringEncoder.encode(StringNormalizer.normalize(skuName)));
        }

        if (CollectionUtils2.isEmpty(normalizedNames)) {
            return Collections.singleton(FeatureKeyProvider.getDefaultKey());
        }

        return normalizedNames;
    }

    /**
     * Looks up the product name by the palette's guid for the given beauty mode; a palette that is
     * "none" yields an empty string without a lookup.
     */
    public static String getPaletteName(BeautyMode beautyMode, SkuUnit.Palette skuPalette) {
        if (!skuPalette.isNone()) {
            return ProductInfoLoader.load(beautyMode, skuPalette.getGuid()).getName();
        }
        return "";
    }

    /**
     * Returns the brand's display name for the pattern's guid, or an empty string when the brand
     * has no name map or no entry for that guid.
     */
    public static String getPatternName(SkuUnit.Pattern2 pattern) {
        final Map<String, String> patternNameMap = getBrandSetting().getPatternNameMap();

        if (!CollectionUtils2.isEmpty(patternNameMap) && patternNameMap.containsKey(pattern.getGuid())) {
            return patternNameMap.get(pattern.getGuid());
        }

        return "";
    }

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private static volatile int migrationState = 1;

    /**
     * A missing local file gives a Single that succeeds with an empty string rather than an error,
     * so callers must check for "" themselves.
     */
    public static Single<String> uploadForAi(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.d("ConsultationModeUnit", "UploadForAI localPath file doesn't exist");
            return Single.just("");
        }

        return new NetworkRequests.FileUploadRequest(file)
                .build()
                .e(UploadResponse::getUrl);
    }

    /**
     * Completes immediately, with no request, when the brand id or country code is empty or the
     * network is down; otherwise it re-fetches the brand resource pair ids with the ALWAYS_NETWORK
     * cache strategy.
     */
    public static io.reactivex.Completable refreshBrandCache() {
        String brandId = ConsultationModeUnit.getBrandId();
        String countryCode = ConsultationModeUnit.getCountryCode();

        if (TextUtils.isEmpty(brandId)
                || TextUtils.isEmpty(countryCode)
                || !YMKNetworkAPI.isNetworkAvailable()) {
            return io.reactivex.Completable.complete();
        }

        return new NetworkRequests.ResourcePairIdRequest(
                brandId,
                countryCode)
                .cacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build().e().f();
    }

}
