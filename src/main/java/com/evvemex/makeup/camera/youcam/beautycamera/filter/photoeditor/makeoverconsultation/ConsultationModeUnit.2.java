/*
 * Switches the app into a brand consultation mode and back out of it. Brand activation and brand
 * settings are fetched over the network, the results are written into the quick-launch and general
 * preference stores, and the app is restarted so the brand takes effect. requestBrandActivation
 * applies a ConsultationConfig, then runs either the activation-then-settings chain or a
 * settings-only request. On failure it writes the previous flags back; on success it waits for a
 * language choice before emitting. activateBrand and activateBrandThenRestart wait for SKU
 * downloads, wipe and rewrite preferences, and fetch brand content on io, then restart from the
 * main thread.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.uma.UMAUniqueID;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandSettingsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CleanHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WebViewerExActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DownloadProgressDialog;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepFields;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.CompletableActions;
import com.pf.common.rx.RxSubscribers;
import com.pf.common.futures.FutureBinder;
import com.pf.common.utility.ActivityStateHelper;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.heartbeat.location.LastLocationFinder;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public class ConsultationModeUnit {
    /**
     * Filled at most once per process by fetchLocationOnce; openPromotionUrl appends its longitude
     * and latitude only when it is set. It stays null when the lookup fails or times out, so a
     * later fetchLocationOnce call tries again.
     */
    private static Location lastLocation = null;
    private static boolean consultationActive = false;
    private static volatile int migrationState = 1;
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * Brackets an analytics session with SessionStart and SessionEnd events, using
     * SessionStart.getInitialId() as the running marker. start needs the id to be exactly zero,
     * while stop needs it to be positive, so a negative id makes both return early.
     */
    public static final class SessionTimer {
        public static void start() {
            if (SessionStart.getInitialId() != 0L) {
                return; // Already has a session running
            }

            // Both the wall-clock and the monotonic start times are stored before the start event
            // is sent.
            SessionStart.setSessionStartMillis(System.currentTimeMillis());
            SessionStart.setSessionStartNanos(System.nanoTime());
            new SessionStart().send();
        }

        public static void stop() {
            if (SessionStart.getInitialId() <= 0) {
                return; // Has no session running
            }

            new SessionEnd().send();
            // Zeroing both start times after SessionEnd has been sent resets the stored timing for
            // the next start.
            SessionStart.setSessionStartMillis(0);
            SessionStart.setSessionStartNanos(0);
        }
    }

    @KeepFields
    public static final class ShadeFinderSetting {
        /**
         * Defaults to an empty map, so an instance created through the private constructor never
         * exposes a null mapping.
         */
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        /**
         * The only constructor is private, so code outside ConsultationModeUnit cannot create
         * instances with new.
         */
        private ShadeFinderSetting() {}
    }

    @KeepFields
    public static final class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        /**
         * Both fields default to empty values, so an instance built with this constructor has an
         * empty type and an empty GUID list rather than nulls.
         */
        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // Callers get a read-only view, so any attempt to add or remove entries throws
            // UnsupportedOperationException.
            return Collections.unmodifiableList(guidList);
        }
    }

    /**
     * An immutable set of four flags that applyConfig writes into preferences and into the server
     * selection. requestBrandActivation builds one for the new brand and a second from the current
     * flags so that a failure can restore them.
     */
    public static final class ConsultationConfig {
        private final boolean allowDownload;
        private final boolean allowUpdate;
        private final boolean testBed;
        private final boolean forceEnable;

        /**
         * Builder values map as follows: setAllowDownload feeds getPreviewMode, setAllowUpdate
         * feeds getCacheEnabled, and setBlockingActivation feeds getBlockingActivation. setTestBed
         * chooses the server.
         */
        private ConsultationConfig(Builder builder) {
            this.allowDownload = builder.allowOffline;
            this.allowUpdate = builder.cacheEnabled;
            this.testBed = builder.testBed;
            this.forceEnable = builder.offline;
        }

        private boolean getPreviewMode() {
            return allowDownload;
        }

        private boolean getCacheEnabled() {
            return allowUpdate;
        }

        private Server getServer() {
            // true selects Server.TEST_BED and false selects Server.PRODUCTION; applyConfig then
            // calls select on the chosen server with the blocking flag.
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean getBlockingActivation() {
            return forceEnable;
        }

        /**
         * Flags that are never set stay false, so new Builder().build() gives preview off, cache
         * off, non-blocking, and the production server.
         */
        public static final class Builder {
            private boolean allowOffline;
            private boolean cacheEnabled;
            private boolean testBed;
            private boolean offline;

            public Builder setAllowDownload(boolean enable) {
                this.allowOffline = enable;

                return this;
            }

            public Builder setAllowUpdate(boolean enable) {
                this.cacheEnabled = enable;

                return this;
            }

            public Builder setTestBed(boolean enable) {
                this.testBed = enable;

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
     * Carries the brand id (key) and its expiry timestamp from the network chain, through language
     * selection, to activateBrand.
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
     * getErrorMessage shows this exception's message text directly, and showErrorDialog offers no
     * retry button when it sees this type.
     */
    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String message) {
            super(message);
        }

        private BrandActivationFailedException(Throwable throwable) {
            // The message is picked when the exception is constructed, from whether the network is
            // available at that moment.
            super(getNetworkErrorMessage(), throwable);
        }
    }

    private static void activateBrand(final Activity activity,
                                      final BaseFragmentActivity.Support support,
                                      ActivateData data) throws Exception {
        // Unpacks the pair so that the public four-argument activateBrand does the work.
        activateBrand(activity, support, data.key, data.timestamp);
    }

    private static void showErrorDialog(final Activity activity,
                                        final BaseFragmentActivity.Support support,
                                        final String brandId,
                                        final Throwable throwable) throws Exception {
        // Launch flags are cleared before the dialog appears, so they are already reset whether
        // the user cancels or retries.
        QuickLaunchPreferenceHelper.LaunchFlags.clear();
        ConsultationDialog dialog = new ConsultationDialog(activity, getErrorMessage(throwable))
                .setCancelButton((di, w) -> dismissDialog(di, w));

        // Retry is offered only for other errors, such as network or status failures. An
        // activation failure carries a message from the server verdict or from cache setup, and it
        // gets only Cancel.
        if (!(throwable instanceof BrandActivationFailedException)) {
            dialog.setRetryButton((di, w) -> onErrorRetry(activity, support, brandId, di, w));
        }

        dialog.show();
    }

    private static void dismissDialog(DialogInterface di, int w) {
        di.dismiss();
    }

    private static void onErrorRetry(Activity activity,
                                     BaseFragmentActivity.Support support,
                                     String brandId, DialogInterface di, int w) {
        // A retry starts a new activation with a freshly built config instead of reusing the one
        // that failed.
        startActivation(activity, support, brandId, buildActivationConfig());
    }

    public static void clearPreviewFlags() {
        QuickLaunchPreferenceHelper.LaunchFlags.clearPreviewFlag();
    }

    public static void clearDeeplinkFlags() {
        QuickLaunchPreferenceHelper.LaunchFlags.clearDeeplinkFlag();
    }

    public static boolean isDeeplinkFlagSet() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isDeeplinkFlagSet();
    }

    private static void selectLanguageAndRun(final Activity activity, Runnable runnable) {
        final List<String> languageList = getBrandSetting().getLanguages();
        // With two or more languages, for example [en, fr], a picker is shown and the method
        // returns at once. runnable then runs later from the OK callback.
        if (!CollectionUtils.isEmpty(languageList) && languageList.size() > 1) {
            new AlertDialog.Builder(activity).asListDialog().setItems(languageList)
                    .setMessage(R.string.consultation_language_setting)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnItemSelectListener() {
                        @Override
                        public void onSelect(DialogInterface dialogInterface, int i, String s) {
                            // The choice is saved only when the permission check passes, but
                            // runnable runs either way, so the chain never stalls on a denied
                            // permission.
                            if (PermissionChecker.of(activity).pass()) {
                                QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage(s);
                                QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage(s);
                            }

                            runnable.run();
                        }
                    }).show();

            return;
        }

        // A null, empty, or single-entry list (for example [ja]) needs no prompt. The first entry,
        // or an empty string when there is none, is stored, and runnable runs synchronously on the
        // caller's thread.
        String language = "";
        if (!CollectionUtils.isEmpty(languageList)) {
            language = languageList.get(0);
        }

        log("Test_Log", "finish request brand, save selectedLanguage");

        QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage(language);
        QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage(language);

        log("Test_Log", "finish request brand, finish save selectedLanguage");

        runnable.run();
    }

    // Fetches the location once, giving up after ten seconds.
    public static Completable fetchLocationOnce() {
        // Returns an already-completed Completable when consultation is off or a location is
        // already cached, so no lookup is started.
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationEnabled()) {
            return Completable.complete();
        }
        if (lastLocation != null) {
            return Completable.complete();
        }
        // Runs on io. A timeout, a lookup error, or a null result (which RxJava's fromFuture
        // reports as an error) is swallowed by onErrorComplete. The caller never sees a failure,
        // and lastLocation stays null.
        return Single.fromFuture(new LastLocationFinder(AppContext.get()).requestLocation(), 10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .doOnSuccess(location -> setLastLocation(location))
                .ignoreElement()
                .onErrorComplete();
    }

    /**
     * Called on the io thread from fetchLocationOnce's success callback.
     */
    private static void setLastLocation(Location location) throws Exception {
        ConsultationModeUnit.lastLocation = location;
    }

    public static void openPromotionUrl(Activity activity, String url, boolean hideTopbar) {
        // Action URLs are handed to ActionUrlHelper instead of the web viewer and get no brand or
        // location parameters.
        if (ActionUrlHelper.isActionUrl(url)) {
            try {
                ActionUrlHelper.startActivityByActionUrl(url, activity, new Intent());
                // The current page is recorded only when the launch call returned without
                // throwing.
                StatusManager.getInstance().setCurrentPage("promotionWebViewerActivity");
            } catch (Throwable throwable) {
                // A failure is logged to both the platform log and ConsultationLogger before the
                // unsupported-deeplink dialog is shown.
                Log.e("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ConsultationLogger.error("ConsultationModeUnit", "ActionUrlHelper.startActivityByActionUrl failed", throwable);
                ActionUrlHelper.showErrorDialog(activity, R.string.Message_Dialog_unsupported_deeplink,
                        (di, w) -> dismissUnsupportedDialog(di, w));
            }
            return;
        }

        // Existing query parameters are kept; for example, a URL with query a=1 becomes
        // a=1&brandId=<id>, and &lng and &lat follow when a location is cached.
        Uri.Builder uriBuilder = Uri.parse(url).buildUpon()
                .appendQueryParameter("brandId", getBrandSetting().getBrandId());

        if (lastLocation != null) {
            uriBuilder
                    .appendQueryParameter("lng", String.valueOf(lastLocation.getLongitude()))
                    .appendQueryParameter("lat", String.valueOf(lastLocation.getLatitude()));
        }

        Uri uri = uriBuilder.build();

        Intent launchIntent = new Intent(activity, WebViewerExActivity.class);
        launchIntent.putExtra("RedirectUrl", uri.toString());
        // HideTopBar passes the caller's choice on to WebViewerExActivity through the launch
        // intent.
        launchIntent.putExtra("HideTopBar", hideTopbar);
        activity.startActivity(launchIntent);
        StatusManager.getInstance().setCurrentPage("webViewerExActivity");
    }

    private static void dismissUnsupportedDialog(DialogInterface di, int w) {
        di.dismiss();
    }

    /**
     * Activation failures show their own message text. Every other error shows one of two network
     * strings, picked by whether the network is available right now.
     */
    public static String getErrorMessage(Throwable throwable) {
        if (throwable instanceof BrandActivationFailedException) {
            return throwable.getMessage();
        } else {
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                return AppContext.get().getString(R.string.network_not_available);
            }

            return AppContext.get().getString(R.string.network_unstable);
        }
    }

    public static void activateBrand(final Activity activity,
                                     final BaseFragmentActivity.Support support,
                                     final String brandId,
                                     final long expiredDate) {
        // The activity is disabled before the background work starts; the flow shown here ends in
        // a restart rather than re-enabling it.
        ActivityStateHelper.setEnabled(activity, false);
        // Preparation runs on io, and only its completion is observed on the main thread, where
        // the close-app dialog has to be shown.
        prepareConsultationData(brandId, expiredDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CompletableActions.of(() -> onBrandDataReady(activity, brandId)));
    }

    private static void onBrandDataReady(Activity activity, String brandId) throws Exception {
        showCloseAppDialog(activity, brandId);
    }

    public static String getNetworkErrorMessage() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            return AppContext.get().getString(R.string.network_not_available);
        }

        return AppContext.get().getString(R.string.network_unstable);
    }

    /**
     * Follows the same preparation as activateBrand, but it neither disables the activity nor asks
     * the user; the app restarts as soon as the data is ready.
     */
    public static void activateBrandThenRestart(final Activity activity,
                                                final String brandId,
                                                long expiredDate) {
        prepareConsultationData(brandId, expiredDate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(CompletableActions.of(() -> restartApp(activity, brandId)));
    }

    private static void restartApp(Activity activity, String brandId) throws Exception {
        restartWithBrandId(activity, brandId);
    }

    private static void clearAndSetConsultationData(String brandId, long expiredDate) {
        // These values are read before the wipe below erases them. brandIdCache holds the selected
        // language, not a brand id.
        boolean allowOffline = isPreviewMode();
        boolean allowDownload = isActivated();
        boolean allowUpdate = isCacheEnabled();
        String brandIdCache = QuickLaunchPreferenceHelper.LaunchFlags.getSelectedLanguage();
        String country = CountrySettings.getCountry();

        // Both stores are wiped here, so anything needed afterwards must already be held in the
        // locals above.
        PreferenceHelper.clearAll();
        QuickLaunchPreferenceHelper.clearAll();

        log("Test_Log", "clearAndSetConsultationData brand id" + brandId);

        // An empty id or "generic" in any letter case (for example "GENERIC") resets to defaults.
        // Preview is turned off, activation is marked done, caching is turned off, and both
        // languages are cleared.
        if (TextUtils.isEmpty(brandId) || "generic".equalsIgnoreCase(brandId)) {
            setPreviewMode(false);
            clearBrandData();
            setActivated(true);
            setCacheEnabled(false);
            QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage("");
            QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage("");
            log("Test_Log", "clearAndSetConsultationData set preview mode to false");
        } else {
            setPreviewMode(allowOffline);
            setActivated(allowDownload);
            setCacheEnabled(allowUpdate);
            // The earlier language is restored only when one was set; otherwise the wiped language
            // stays empty.
            if (!TextUtils.isEmpty(brandIdCache)) {
                QuickLaunchPreferenceHelper.LaunchFlags.setSelectedLanguage(brandIdCache);
                QuickLaunchPreferenceHelper.LaunchFlags.setContentLanguage(brandIdCache);
            }
            log("Test_Log", "clearAndSetConsultationData set preview mode to " + allowUpdate + " is from deeplink " + allowOffline);
        }

        QuickLaunchPreferenceHelper.LaunchFlags.setBrandSetting(getBrandSettingJson());
        QuickLaunchPreferenceHelper.LaunchFlags.setExpiredDate(expiredDate);
        // Blocking activation is always set to true here, whatever the earlier activation response
        // stored.
        QuickLaunchPreferenceHelper.LaunchFlags.setBlockingActivation(true);
        // For a trial brand the validity window is now plus 30 days, which is 2,592,000,000 ms;
        // otherwise 0 is stored.
        QuickLaunchPreferenceHelper.LaunchFlags.setValidUntil(getBrandSetting().hasTrialPeriod() ? System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30L) : 0L);
        // Must run after the flags above are written, because it reads consultation, cache, and
        // activation state to derive the preview flag.
        updatePreviewMode();
        // The country is written back after the wipe so that the brand switch does not lose it.
        CountrySettings.setCountry(country);

        log("Test_Log", "clearAndSetConsultationData start commit");

        // A failed commit is only logged; the method carries on, and prepareConsultationData
        // continues to the content download.
        if (!QuickLaunchPreferenceHelper.commit()) {
            log("ConsultationModeUnit", "Consultation brand setting save to preference failed!!");
        }

        log("Test_Log", "clearAndSetConsultationData finish commit");
    }

    private static Completable prepareConsultationData(final String brandId, long expiredDate) {
        // Steps run strictly in order. Pending SKU downloads finish first, then preferences are
        // rewritten, then brand content is fetched. An error at any step skips the steps after it.
        return SkuManager2.getInstance().waitForDownloads()
                .andThen(Completable.fromRunnable(() -> applyConsultationData(brandId, expiredDate)))
                .andThen(downloadBrandContent())
                .subscribeOn(Schedulers.io());
    }

    private static void applyConsultationData(String brandId, long expiredDate) {
        clearAndSetConsultationData(brandId, expiredDate);
        // Clean-up runs after the rewrite, so it sees the new brand's preferences.
        CleanHelper.cleanUp();
    }

    public static void updatePreviewMode() {
        // The flag is false only when consultation is enabled, caching is enabled, and activation
        // is not done. For example, enabled plus cache on plus not activated gives false; any
        // activated state gives true.
        QuickLaunchPreferenceHelper.setPreviewModeFlag(
            !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationEnabled() || !isCacheEnabled() || isActivated());
    }

    private static void showCloseAppDialog(final Activity activity, final String brandId) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).asMessageDialog()
                .setMessage(R.string.brand_id_close_app)
                .setPositiveButton(R.string.dialog_Ok, (di, w) -> onCloseAppConfirmed(activity, brandId, di, w))
                .create();

        // Not cancelable, so OK is the only way out of the dialog, and OK always restarts the app.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private static void onCloseAppConfirmed(final Activity activity, final String brandId,
                                            DialogInterface di, int w) {
        restartWithBrandId(activity, brandId);
    }

    private static void restartWithBrandId(Activity activity, String brandId) {
        // All activities are finished and globals released before the restart service is called,
        // so no screen survives into the restarted process.
        BaseActivity.finishAllActivities();
        Globals.releaseAll();
        activity.finish();
        String reason = "Restart without Brand ID";
        // A null or empty id produces the reason "Restart without Brand ID"; otherwise the id is
        // put into the reason text.
        if (brandId != null && !brandId.isEmpty()) {
            reason = String.format("Restart with Brand ID: %s", brandId);
        }
        RestartService.restart(activity.getApplicationContext(), reason);
    }

    public static boolean isConsultationActive() {
        return consultationActive;
    }

    private static Single<ActivateData> requestBrandActivation(Activity activity,
                                                               final String brandId,
                                                               ConsultationConfig connectionSetting) {
        // Snapshots the current flags so that a failure can put them back. isActivated goes into
        // the blocking slot and isPreviewMode into the download slot, which applyConfig reads back
        // into the same setters.
        final ConsultationConfig revertSetting = new ConsultationConfig.Builder()
                .setBlockingActivation(isActivated())
                .setAllowDownload(isPreviewMode())
                .setAllowUpdate(isCacheEnabled())
                .setTestBed(YMKNetworkAPI.isTestServer())
                .build();

        // defer makes applyConfig and the network calls run at subscription, not when this method
        // returns. Success marks activation done, and an error restores the snapshot before it
        // propagates. The Single emits only after a language is chosen on the main thread.
        return Single.defer(() -> activateWithNetworkCheck(connectionSetting, brandId))
                .doOnSuccess((i) -> markActivated(i))
                .doOnError((e) -> restoreInternalData(revertSetting, e))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((s) -> waitForLocaleUpdate(activity, s));
    }

    private static SingleSource<ActivateData> activateWithNetworkCheck(ConsultationConfig connectionSetting, String brandId) throws Exception {
        applyConfig(connectionSetting);

        // Only a blocking config, with the test bypass off, calls the activation endpoint first.
        // Its expiry date then travels through requestBrandSetting. Every other case fetches
        // settings alone, with an expiry of 0.
        if (!TestConfigHelper.getInstance().isActivationBypassed() && connectionSetting.getBlockingActivation()) {
            return requestBrandActivationNetwork(brandId)
                    .flatMap((r) -> requestBrandWithResponse(brandId, r))
                    .map((date) -> createActivateDataFromLong(brandId, date));
        }

        log("Test_Log", "preprocess internal data before request brand setting");
        return requestBrandSetting(brandId, 0L)
                .map((date) -> createActivateData(brandId, date));
    }

    private static ActivateData createActivateData(String brandId, Long date) throws Exception {
        log("Test_Log", "finish request brand create ActivateData " + brandId);
        return new ActivateData(brandId, date);
    }

    private static SingleSource<Long> requestBrandWithResponse(String brandId, BrandActivationResponse response) throws Exception {
        return requestBrandSetting(brandId, response.getExpiredDate());
    }

    private static ActivateData createActivateDataFromLong(String brandId, Long date) throws Exception {
        log("Test_Log", "finish request brand create ActivateData " + brandId);
        return new ActivateData(brandId, date);
    }

    /**
     * The emitted data is not used; the call only records in launch flags that activation
     * finished.
     */
    private static void markActivated(ActivateData data) throws Exception {
        QuickLaunchPreferenceHelper.LaunchFlags.setActivationDone();
    }

    private static void restoreInternalData(ConsultationConfig revertSetting,
                                            Throwable throwable) throws Exception {
        log("Test_Log", "restore internal data before request brand setting");
        applyConfig(revertSetting);
        log("Test_Log", "finish restore internal data before request brand setting");
    }

    private static SingleSource<ActivateData> waitForLocaleUpdate(Activity activity, ActivateData data) throws Exception {
        // A replaying subject is needed because selectLanguageAndRun may call the runnable
        // synchronously, before the returned source is subscribed. The value and the completion
        // are then replayed to the later subscriber.
        final Subject<ActivateData> subject = ReplaySubject.d(1);
        log("Test_Log", "finish request brand, start update locale");
        selectLanguageAndRun(activity, () -> notifyLocaleReady(subject, data));
        return subject.j();
    }

    private static void notifyLocaleReady(Subject<ActivateData> subject,
                                          ActivateData data) {
        log("Test_Log", "finish request brand, notify update locale ready");
        subject.onNext(data);
        subject.onComplete();
    }

    private static void applyConfig(ConsultationConfig connectionSetting) {
        // Each getter feeds the setter of the same name. The blocking flag both marks activation
        // and chooses the server mode through select.
        setPreviewMode(connectionSetting.getPreviewMode());
        setActivated(connectionSetting.getBlockingActivation());
        setCacheEnabled(connectionSetting.getCacheEnabled());
        FutureBinder.bind(connectionSetting.getServer().select(connectionSetting.getBlockingActivation()));
    }

    private static Single<Long> requestBrandSetting(final String brandId, long expiredDate) {
        log("Test_Log", "start request brand setting using id " + brandId);
        return RequestBuilderHelper.buildBrandSettingRequest(brandId)
                .execute(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .map((h) -> checkBrandSettings(brandId, h))
                .map((h) -> returnExpiredDate(expiredDate, h));
    }

    private static BrandSettingsResponse checkBrandSettings(String brandId, BrandSettingsResponse h) throws Exception {
        log("Test_Log", "finish request brand setting using id " + brandId);

        // If the JSON cache cannot be set up, the failure is reported as a not-found activation
        // error. It is an activation failure, so the error dialog offers no retry.
        if (!setupJsonCache(h)) {
            log("Test_Log", "finish request brand setting but failed to set up json cache");
            throw new BrandActivationFailedException(BrandActivationResponse.getErrorMessage(YMKNetworkAPI.ResponseStatus.NOTFOUND, 0L, ""));
        }

        log("Test_Log", "finish request brand before save json cache " + brandId);
        // The freshly cached settings are saved to launch flags right away, before activation
        // completes.
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandSetting(getBrandSettingJson());
        log("Test_Log", "finish request brand after save json cache " + brandId);

        return h;
    }

    private static Long returnExpiredDate(long expiredDate, BrandSettingsResponse h) throws Exception {
        log("Test_Log", "finish request brand return expiredDate " + expiredDate);
        return expiredDate;
    }

    private static Single<BrandActivationResponse> requestBrandActivationNetwork(final String brandId) {
        // The device id and push token are sent with the request; the activation request below
        // always goes to the network, bypassing any cache.
        String deviceId = UMAUniqueID.getId(Globals.getInstance());
        String deviceToken = QuickLaunchPreferenceHelper.getDeviceToken();

        log("Test_Log", "start request brand activation from network");
        return handleActivationResponse(new NetworkRequests
                .BrandActivationRequest(brandId, deviceId, deviceToken).withCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).send());
    }

    private static void requestBrandActivationDelayed(final String brandId) {
        String deviceId = UMAUniqueID.getId(Globals.getInstance());
        String deviceToken = QuickLaunchPreferenceHelper.getDeviceToken();

        log("Test_Log", "start request brand activation delay one");
        // Fire-and-forget with the default cache strategy. The same status checks still write
        // expiry and blocking flags, but the result and any error are discarded.
        handleActivationResponse(new NetworkRequests
                .BrandActivationRequest(brandId, deviceId, deviceToken).send()).subscribe(RxSubscribers.ignoreResult());
    }

    private static Single<BrandActivationResponse> handleActivationResponse(Single<BrandActivationResponse> single) {
        return single.map(new Function<BrandActivationResponse, BrandActivationResponse>() {
            @Override
            public BrandActivationResponse apply(BrandActivationResponse response) throws Exception {
                log("Test_Log", "finish request brand activation, start check activation status");
                checkStatus(response);
                log("Test_Log", "finish request brand activation, start check activation error message");
                checkErrorMessage(response);
                log("Test_Log", "finish request brand activation success");

                return response;
            }

            private void checkStatus(BrandActivationResponse response) {
                // OK and EXPIRED store the server's expiry and clear blocking. NOTFOUND,
                // EXCEEDLIMITATION, and NOTALLOWED set blocking. Any other status throws
                // StatusErrorException, which is not an activation failure, so the error dialog
                // offers retry.
                switch (response.getStatus()) {
                    case OK:
                    case EXPIRED:
                        long date = response.getExpiredDate();
                        log("Test_Log", "setExpiredDate:" + date);
                        QuickLaunchPreferenceHelper.LaunchFlags.setExpiredDate(date);
                        log("Test_Log", "setBlockingActivation:false");
                        QuickLaunchPreferenceHelper.LaunchFlags.setBlockingActivation(false);
                        break;
                    case NOTFOUND:
                    case EXCEEDLIMITATION:
                    case NOTALLOWED:
                        log("Test_Log", "setBlockingActivation:true");
                        QuickLaunchPreferenceHelper.LaunchFlags.setBlockingActivation(true);
                        break;
                    default:
                        throw new YMKNetworkAPI.StatusErrorException();
                }
            }

            private void checkErrorMessage(BrandActivationResponse response) {
                // The message is derived from status, expiry, and the server's text. Any non-empty
                // result fails the chain, even after checkStatus has stored flags for OK or
                // EXPIRED.
                String message = BrandActivationResponse.getErrorMessage(response.getStatus(), response.getExpiredDate(), response.getMessage());
                if (!TextUtils.isEmpty(message)) {
                    throw new BrandActivationFailedException(message);
                }
            }
        }).map(response -> saveActivationSuccess(response));
    }

    /**
     * Reached only when both checks passed, so activation is recorded only for responses that
     * carry no error text.
     */
    private static BrandActivationResponse saveActivationSuccess(BrandActivationResponse response) throws Exception {
        setActivated(true);
        log("Test_Log", "finish request brand activation success, complete save activate data");
        return response;
    }

    public static Completable showConsultationDialog(final Activity activity,
                                                     final DownloadProgressDialog downloading,
                                                     final boolean allowOffline) {
        // All of the download and offline handling is done by DownloadFlow; this method only
        // constructs the flow.
        return new DownloadFlow(activity, downloading, allowOffline).createDownloadFlow();
    }

    private static Completable refreshNetworkCache() {
        // Forces a network fetch for the default request and discards the response, completing
        // once it arrives or failing with the request's error.
        return new NetworkRequests.DefaultRequest().withCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK).send().ignoreElement();
    }
}
