package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionEnd;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SessionStart;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VersionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.appinfo.AppVersionInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.HintInputTextDialog;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.annotation.JsonModel;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.DebugTrace;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableSource;
import io.reactivex.schedulers.Schedulers;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import w.dialogs.AlertDialog;

public class ConsultationModeUnit {

    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    static {
        // The shared format reads and writes UTC whatever the device zone is, so stored strings
        // match across devices.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final List<BrandSetting> sSettingsCache = new ArrayList<>();

    private static boolean sAutoActivation = true;

    private static boolean sLocationFetched;

    public static final class ConsultationSession {
        public static void start() {
            // A start time of 0 means no session is open. Repeated starts send one SessionStart
            // until end() resets the time.
            if (SessionStart.getStartTime() == 0L) {
                SessionStart.setStartTime(System.currentTimeMillis());
                SessionStart.setStartNanoTime(System.nanoTime());
                new SessionStart().send();
            }
        }

        public static void end() {
            // Only an open session is ended. The reset to 0 makes a second end() do nothing.
            if (SessionStart.getStartTime() > 0L) {
                new SessionEnd().send();
                SessionStart.setStartTime(0L);
                SessionStart.setStartNanoTime(0L);
            }
        }
    }

    // Ends the consultation session when no face has been seen for the configured idle time.
    public static class NoFaceIdleHelper {
        private boolean running;
        /**
         * Read once, when the singleton is created. Later brand changes do not alter the idle
         * time. A value of 0 turns the helper off; see canStart.
         */
        private final int idleSeconds = ConsultationModeUnit.getBrandSetting().getNoFaceIdleSeconds();
        private final Runnable timeoutTask;

        private NoFaceIdleHelper() {
            // One fixed Runnable, so removeCallbacks can find and cancel the exact task that was
            // posted.
            timeoutTask = () -> onTimeout();
        }

        private void onTimeout() {
            ConsultationSession.end();
            running = false;
        }

        public static NoFaceIdleHelper getInstance() {
            return Holder.INSTANCE;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean canStart() {
            return idleSeconds != 0 && !isRunning();
        }

        public void start() {
            new DebugTrace.Builder().setMessage("NoFaceIdleHelper.start()").withThreadInfo().withStackTrace().log();
            // Stopping first means a restart resets the countdown and never leaves two timeouts
            // pending.
            stop();
            running = true;
            // 30 idle seconds post the timeout 30000 ms later.
            Globals.postDelayed(timeoutTask, TimeUnit.SECONDS.toMillis(idleSeconds));
        }

        public void stop() {
            running = false;
            Globals.removeCallbacks(timeoutTask);
        }

        /**
         * Created once, when getInstance is first called, through class initialization.
         */
        private static final class Holder {
            private static final NoFaceIdleHelper INSTANCE = new NoFaceIdleHelper();
        }
    }

    private static final class ItemInfo {
        private final String guid;
        private final String itemType;

        /**
         * optString gives "" for missing keys, so these fields are never null.
         */
        private ItemInfo(JSONObject object) {
            guid = object.optString("guid");
            itemType = object.optString("itemType");
        }

        private boolean isCollage() {
            // An exact, case-sensitive match on "Collages".
            return TextUtils.equals("Collages", itemType);
        }
    }

    @JsonModel
    public static final class ShadeFinderMapping {
        private final Map<String, Object> shadeFinderMapping = Collections.emptyMap();

        private ShadeFinderMapping() {}
    }

    @JsonModel
    public static final class LocalizedText {
        private final String lang;
        private final String text;

        private LocalizedText() {
            lang = "";
            text = "";
        }
    }

    @JsonModel
    public static final class TypedGuidList {
        private final String type;
        private final List<String> guidList;

        public TypedGuidList() {
            type = "";
            guidList = Collections.emptyList();
        }

        public String getType() {
            return type;
        }

        public List<String> getGuidList() {
            // A read-only view. Callers cannot change the parsed list.
            return Collections.unmodifiableList(guidList);
        }
    }

    private static final class GuidInfo {
        private final String guid;

        private GuidInfo(JSONObject object) {
            guid = object.optString("guid");
        }

        public String getGuid() {
            return guid;
        }
    }

    public static class LookButtonSetting {
        private final String guid;
        private final String lookButtonType;
        private final String lookButtonLink;
        private final String promotionButtonThumbnail;
        private final String promotionButtonLink;

        LookButtonSetting(JSONObject object) {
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

    public static final class ConsultationConfig {
        private final boolean allowDownload;
        private final boolean allowUpdate;
        private final boolean testBed;
        private final boolean blockingActivation;

        private ConsultationConfig(Builder builder) {
            allowDownload = builder.allowDownload;
            allowUpdate = builder.allowUpdate;
            testBed = builder.testBed;
            blockingActivation = builder.blockingActivation;
        }

        private boolean isAllowDownload() {
            return allowDownload;
        }

        private boolean isAllowUpdate() {
            return allowUpdate;
        }

        private Server getServer() {
            // The testBed flag alone picks the server.
            return testBed ? Server.TEST_BED : Server.PRODUCTION;
        }

        private boolean isBlockingActivation() {
            return blockingActivation;
        }

        /**
         * Flags left unset stay false.
         */
        public static final class Builder {
            private boolean allowDownload;
            private boolean allowUpdate;
            private boolean testBed;
            private boolean blockingActivation;

            public Builder setAllowDownload(boolean allowDownload) {
                this.allowDownload = allowDownload;
                return this;
            }

            public Builder setAllowUpdate(boolean allowUpdate) {
                this.allowUpdate = allowUpdate;
                return this;
            }

            public Builder setTestBed(boolean testBed) {
                this.testBed = testBed;
                return this;
            }

            public Builder setBlockingActivation(boolean blockingActivation) {
                this.blockingActivation = blockingActivation;
                return this;
            }

            public ConsultationConfig build() {
                return new ConsultationConfig(this);
            }
        }
    }

    private static final class BrandActivationData {
        private final String key;
        private final long timestamp;

        private BrandActivationData(String key, long timestamp) {
            this.key = key;
            this.timestamp = timestamp;
        }
    }

    public static void setFromDeepLink(boolean b) {
        log("Test_Log", "setFromDeepLink " + b, new NotAnError());
        QuickLaunchPreferenceHelper.LaunchFlags.setFromDeepLink(b);
    }

    public static boolean isActivated() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isActivated();
    }

    /**
     * Each activation with true overwrites the activation time and so restarts the trial span.
     * Passing false leaves the time as it is.
     */
    private static void setActivated(boolean enable) {
        log("Test_Log", "setActivate " + enable);
        QuickLaunchPreferenceHelper.LaunchFlags.setActivated(enable);
        if (enable)
            QuickLaunchPreferenceHelper.LaunchFlags.setActivatedTime(System.currentTimeMillis());
    }

    public enum CameraMode {
        DEFAULT,
        SHADE_FINDER
    }

    /**
     * Kept only in memory, so it is DEFAULT again in a new process.
     */
    private static CameraMode sMode = CameraMode.DEFAULT;

    public static void setCameraMode(CameraMode mode) {
        sMode = mode;
    }

    public static boolean isShadeFinder() {
        return CameraMode.SHADE_FINDER == sMode;
    }

    public static boolean isBeautyCamera() {
        // Any camera type other than the default counts as beauty camera.
        return BrandSetting.DEFAULT_CAMERA_TYPE != getBrandSetting().getCameraType();
    }

    private static Location sLocation;

    private static JSONObject sShadeFinderConfig;

    // The stored marker is built from the app version.
    private static void storeBrandIdentity() {
        VersionUtils.Version version = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
        // The marker is minor and patch joined as text, with no separator: minor 12 and patch 3
        // give "123". The major number is left out, so a change in major alone does not change the
        // marker.
        QuickLaunchPreferenceHelper.LaunchFlags.setLastVersion(String.valueOf(version.minor) + version.patch);
    }

    private static boolean isBrandIdentityChanged() {
        VersionUtils.Version version = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
        String brandIdentity = String.valueOf(version.minor) + version.patch;
        String last = QuickLaunchPreferenceHelper.LaunchFlags.getLastVersion();
        // An empty stored marker, as on first run, counts as unchanged, not as a change.
        return !TextUtils.isEmpty(last) && StringUtils.isDifferent(brandIdentity, last);
    }

    private static boolean isExpiration() {
        // Trial days become milliseconds: 30 days is 2,592,000,000 ms. The trial has expired only
        // when the brand has an expiration and now is past the activation time plus that span.
        final long trialMillis = TimeUnit.DAYS.toMillis(getBrandSetting().getTrialDays());
        long firstActivateTime = QuickLaunchPreferenceHelper.LaunchFlags.getActivatedTime();
        return getBrandSetting().hasExpiration() && System.currentTimeMillis() > firstActivateTime + trialMillis;
    }

    public static boolean isFromDeepLink() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isFromDeepLink();
    }

    public static boolean isPreviewMode() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isPreviewMode();
    }

    public static void setPreviewMode(boolean b) {
        log("Test_Log", "setPreviewMode " + b, new NotAnError());
        QuickLaunchPreferenceHelper.LaunchFlags.setPreviewMode(b);
    }

    public static boolean isLookEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isLookEnabled();
    }

    public static boolean isLookLinkEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getLookLink());
    }

    public static boolean isCollageEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isCollageEnabled();
    }

    public static boolean isTrialEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isTrialFeatureEnabled();
    }

    public static boolean isLookLink() {
        String link = getBrandSetting().getLookLink();
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(link)) {
            Uri uri = Uri.parse(link);
            String host = uri.getHost();
            List<String> path = uri.getPathSegments();
            boolean limitedHost = Globals.getInstance().getString(R.string.action).equals(host)
                    && !CollectionUtils2.isEmpty(path);
            // && binds tighter than ||, so this is true when the host is the trylooks host, or
            // when the host is the action host and the first path segment matches a_trylooks in
            // any case. limitedHost checks that the path is non-empty first, so path.get(0) is
            // never read from an empty list.
            return Globals.getInstance().getString(R.string.host_trylooks).equals(host)
                    || limitedHost
                    && Globals.getInstance().getString(R.string.a_trylooks).equalsIgnoreCase(path.get(0));
        }
        return false;
    }

    public static boolean isPromotionEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(getBrandSetting().getPromotionLink());
    }

    public static boolean isPromotionShow() {
        return isPromotionEnabled() && !isDeeplinkFlagSet();
    }

    public static boolean isNoCap() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !getBrandSetting().isCapEnabled();
    }

    public static boolean isShoppingEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isShoppingEnabled();
    }

    public static boolean isSharingEnabled() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && getBrandSetting().isSharingEnabled();
    }

    public static boolean isSpecificBrand(String id) {
        final List<String> brandList = getBrandSetting().getBrandList();
        // An empty or missing brand list never matches.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !CollectionUtils2.isEmpty(brandList) && brandList.contains(id);
    }

    public static boolean isLimitedFeature() {
        // The feature set is limited in consultation mode whenever hair color is missing from the
        // live categories.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !getBrandSetting().getLiveCategories().contains(LiveCategoryCtrl.LiveCategory.HAIR_COLOR);
    }

    public static void setBrandName(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandName(value);
    }

    public static String getBrandName() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getBrandName();
    }

    public static void setStoreName(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setStoreName(value);
    }

    public static String getStoreName() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getStoreName();
    }

    public static void setCounterName(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setCounterName(value);
    }

    public static String getCounterName() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getCounterName();
    }

    public static void setBrandLogo(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setBrandLogo(value);
    }

    public static String getBrandLogo() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getBrandLogo();
    }

    public static void setCountryCode(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setCountryCode(value);
    }

    public static String getCountryCode() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getCountryCode();
    }

    public static void setLanguageCode(String value) {
        QuickLaunchPreferenceHelper.LaunchFlags.setLanguageCode(value);
    }

    public static String getLanguageCode() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getLanguageCode();
    }

    public static String getDefaultBrandId() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getBrandId();
    }

    public static long getTrialExpiredDate() {
        return QuickLaunchPreferenceHelper.LaunchFlags.getTrialExpiredTime();
    }

    public static void showInvalidDialog(Activity a, DialogInterface.OnClickListener onInvalidClicked) {
        if (ActivityChecker.isAlive(a)) {
            new AlertDialog.Builder(a)
                    .noTitle()
                    .setMessageRes(R.string.business_error_already_enabled)
                    .setPositiveButton(R.string.dialog_Ok, onInvalidClicked)
                    .show();
        }
    }

    /**
     * A single dialog instance is shared by all callers. isAdded stops it from being shown a
     * second time while it is already up.
     */
    private static final HintInputTextDialog sDialog = new HintInputTextDialog();

    public static void showBrandIdDialog(Activity activity, BaseFragmentActivity.Support support) {
        String def = ConsultationModeUnit.getDefaultBrandId();
        // Returns without showing anything when the permission check fails.
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            final FragmentManager fm = ((FragmentActivity) activity)
                    .getSupportFragmentManager();
            if (fm == null || fm.isDestroyed()) {
                return;
            }
            if (sDialog.isAdded()) {
                return;
            }
            sDialog.setHintRes(R.string.brand_id_enter_hint);
            sDialog.setText(def);
            sDialog.setMaxLength(Integer.MAX_VALUE);
            sDialog.setPositiveButtonText(R.string.dialog_Ok);
            sDialog.setNegativeButtonText(R.string.dialog_Cancel);
            sDialog.setListener(new HintInputTextDialog.HintInputListener() {
                @Override
                public boolean onButton2(View v, String editText) {
                    return true;
                }

                @Override
                public boolean onConfirm(View v, String editText) {
                    // All whitespace is removed, inside the text as well: " ab c " becomes "abc".
                    // An id equal to the current one closes the dialog with no request.
                    final String brand = editText.replaceAll("\\s+", "");
                    final String old = ConsultationModeUnit.getDefaultBrandId();
                    if (TextUtils.equals(brand, old)) {
                        return true;
                    }
                    // The request carries both the old and the new id. An unavailable result and a
                    // request error both lead to the same invalid dialog.
                    new NetworkRequests.ResourcePairRequest(old, brand)
                            .build()
                            .a(AndroidSchedulers.mainThread())
                            .subscribe(accountStatusResponse -> {
                                if (accountStatusResponse.isAvailable()) {
                                    ConsultationModeUnit.activateBrandDefault(activity, support, brand);
                                } else {
                                    showInvalidDialog(activity, null);
                                }
                            }, throwable -> {
                                showInvalidDialog(activity, null);
                            });

                    // Returns at once. The activation result arrives later, on the main thread.
                    return true;
                }

                @Override
                public boolean onOutsideClick(View v, String editText) {
                    return false;
                }
            });
            sDialog.setOnDismissListener((DialogInterface.OnDismissListener) null);
            final FragmentTransaction ft = fm.beginTransaction();
            // An earlier fragment with the same tag is removed, so two copies are not stacked.
            final Fragment prev = fm.findFragmentByTag("HintInputTextDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // Nothing is shown after the activity state has been saved. A fragment commit at that
            // point raises IllegalStateException.
            if (!fm.isStateSaved()) {
                ft.addToBackStack(null);
                sDialog.show(fm, "HintInputTextDialog");
            }
        }
    }

    public static AlertDialog showTrialDialog(Activity activity, DialogInterface.OnDismissListener onDismissListener) {
        // Throws unless this is the business version and the brand is on trial. Callers must check
        // both conditions before calling.
        if (!PackageUtils.isBusinessVersion() || !getBrandSetting().isTrial()) {
            throw new RuntimeException("Not a trial");
        }

        AlertDialog dialog = null;
        long dateTime = ConsultationModeUnit.getTrialExpiredDate();
        // The expiry date is formatted in the device's locale and time zone, not in the UTC format
        // above.
        final String date = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new Date(dateTime));
        final Calendar calendar = Calendar.getInstance();
        long nowTime = calendar.getTimeInMillis();
        // Once expired, the dialog cannot be cancelled or closed by touching outside it. Its only
        // way forward is the contact button.
        if (nowTime > dateTime) {
            dialog = new AlertDialog.Builder(activity)
                    .noTitle()
                    .setMessage(AppContext.get().getString(R.string.business_trial_expired, date))
                    .setPositiveButton(R.string.business_dialog_contact_us, (dialog1, which) -> {
                        Single.just(YMKNetworkAPI.getContactUsUrl()).b(Schedulers.io()).a(RxHangUpSingle.create(ActivityChecker.watch(activity))).a(AndroidSchedulers.mainThread()).a(RxSchedulers2.wrap(domain -> {
                            DomainResponse domainResponse = YMKInitDomainHandler.getDomainResponse();
                            // The contact URL is opened only when the domain response, its
                            // business info and a non-empty contact URL are all present. Otherwise
                            // the tap does nothing.
                            if (domainResponse != null && domainResponse.getBusinessInfo() != null
                                    && !TextUtils.isEmpty(domainResponse.getBusinessInfo().contactUrl)) {
                                ActivityNavigator.openUrl(activity, domainResponse.getBusinessInfo().contactUrl, false);
                            }
                        }));
                    })
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setOnDismissListener(onDismissListener)
                    .create();
        } else {
            // The notice before expiry is shown once. Later calls throw, so callers must catch
            // this or check the flag first.
            if (QuickLaunchPreferenceHelper.LaunchFlags.isTrialDialogShown()) {
                throw new RuntimeException("No need to show the dialog");
            }
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.business_trial_title)
                    .setMessage(AppContext.get().getString(R.string.business_trial_info, date))
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .setOnDismissListener(onDismissListener)
                    .create();

            // The shown flag is set only when the dialog really appears, so a dialog that is built
            // but never shown does not use up the one-time notice.
            dialog.setOnShowListener(dialogInterface -> {
                QuickLaunchPreferenceHelper.LaunchFlags.setTrialDialogShown();
            });
        }
        return dialog;
    }

    private static ConsultationConfig buildActivationConfig() {
        // Test bed: activation is not blocking, updates are allowed and the test server is used.
        // Production: activation is blocking, with no updates. Downloads are always off.
        final boolean isNetwork = YMKNetworkAPI.isTestBed();
        return new ConsultationConfig.Builder()
                .setBlockingActivation(!isNetwork)
                .setAllowDownload(false)
                .setAllowUpdate(isNetwork)
                .setTestBed(isNetwork)
                .build();
    }

    public static Completable enterConsultationMode(Activity activity) {
        Log.d("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        // An empty brand id sends the activation request with no explicit code.
        return enterConsultationModeWithBrand(activity, "");
    }

    public static Completable enterConsultationModeWithBrand(Activity activity, String brandId) {
        String code = brandId;
        Log.d("Test_Log", "start enterConsultationModeWithBuildInBrandID");
        // When already in consultation mode, this completes at once and sends no request.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            Log.d("Test_Log", "already in Consultation mode");
            //already activated!
            return Completable.complete();
        }
        Log.d("Test_Log", "start get supported country");
        return ConsultationModeUnit.requestBrandActivation(
                activity, code, buildActivationConfig())
                .c(data -> {
                    Log.d("Test_Log", "finish request brand, start clearAndSetConsultationData");
                    // The key and timestamp are stored before the Completable completes.
                    clearAndSetConsultationData(data.key, data.timestamp);
                })
                .g(throwable -> {
                    return Single.error(
                            throwable instanceof BrandActivationFailedException
                                    ? throwable
                                    : new BrandActivationFailedException(throwable));
                })
                .e();

    }

    private static void activateBrandDefault(
            Activity a,
            BaseFragmentActivity.Support support,
            String id) {

        activateBrandInternal(a, support, id, buildActivationConfig());
    }

    public static void activateBrandWithConfig(
            Activity a,
            BaseFragmentActivity.Support support,
            String id,
            ConsultationConfig config) {
        activateBrandInternal(a, support, id, config);
    }

    private static void activateBrandInternal(
            Activity a,
            BaseFragmentActivity.Support support,
            String id,
            ConsultationConfig config) {

        // An empty id or "generic" (any case) skips the network request and activates at once with
        // timestamp 0.
        if (TextUtils.isEmpty(id) || "generic".equalsIgnoreCase(id)) {
            activateBrand(a, support, id, 0L);
            return;
        }

        ConsultationLogger.reinitLogger();
        // The busy session is started before the request. The subscription is handed to support.
        final BusySession session = support.startBusy();
        support.addDisposable(requestBrandActivation(a, id, config)
                .b(Schedulers.io())
                .a(AndroidSchedulers.mainThread())
                .b(session::close)
                .subscribe(
                        data -> {
                            onBrandActivationResult(a, support, data);
                        },
                        (Throwable throwable) -> {
                            showErrorDialog(a, support, id, throwable);
                        }));
    }

    private static final class BrandActivationFailedException extends RuntimeException {
        private BrandActivationFailedException(String msg) {
            super(msg);
        }

        private BrandActivationFailedException(Throwable cause) {
            // The message comes from getActivationErrorMessage. The original failure is kept as
            // the cause.
            super(getActivationErrorMessage(), cause);
        }
    }

    public interface ActivationCallback {
        void onActivated();

        void onComplete();

        /**
         * A no-op callback for callers that need no notification.
         */
        ActivationCallback EMPTY = new ActivationCallback() {
            @Override
            public void onActivated() {
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private static final class DownloadCount {
        private final int index;
        private final List<CompletableSource> tasks;

        private DownloadCount(int index, List<CompletableSource> tasks) {
            this.index = index;
            // A null task list fails right here, at construction.
            this.tasks = Objects.requireNonNull(tasks);
        }
    }


    /**
     * Volatile, so a switch made on one thread is seen on others.
     */
    private static volatile int sMigration = 1;

    public static void logTimes(long currentTime, long serverTime, long latestTime) {
        // A one-way switch from 1 to 2, never set back here. The server side uses >= and the
        // device side uses >: with latest 1000, serverTime 1000 switches, but currentTime 1000
        // does not.
        if (serverTime >= latestTime || currentTime > latestTime) {
            sMigration = 2;
        }
        log("Test_Log", "serverTime: (" + serverTime + "), sunsetTime: " + latestTime + "(" + latestTime + "), current time:" + currentTime);
        log("Test_Log", "sMigration: " + sMigration);
    }

    private static boolean sDeepLinkReady;

    /**
     * A one-way flag kept only in memory, so it is cleared when the process restarts.
     */
    public static void setDeepLinkReady() {
        sDeepLinkReady = true;
    }

    public static boolean isDeepLinkReady() {
        return sDeepLinkReady;
    }


    public static void updatePreviewVisibility(View rootView) {
        boolean previewMode = false;
        // On test bed the preview label follows the preview flag. In production it shows once the
        // trial has expired.
        if (YMKNetworkAPI.isTestBed()) {
            previewMode = isPreviewMode();
        } else {
            previewMode = ConsultationModeUnit.isExpiration();
        }
        // The layout must contain this view. The label is visible only in consultation mode.
        final View view = rootView.findViewById(R.id.consultation_mode_preview_text);
        int visibility = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && previewMode
                ? View.VISIBLE
                : View.GONE;
        view.setVisibility(visibility);
    }

}
