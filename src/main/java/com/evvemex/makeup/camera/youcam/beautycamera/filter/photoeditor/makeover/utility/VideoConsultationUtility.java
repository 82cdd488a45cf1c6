package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionBuilder;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.VideoConsultationActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.reactivex.Single;
import w.dialogs.AlertDialog;

/**
 * The one-to-one video consultation's shared pieces: whether a consultation runs, the BA (beauty
 * adviser) record of the signed-in user, the entry checks (app version, age gate, service time,
 * call permissions), the consultation dialogs, and its log.
 */
public final class VideoConsultationUtility {
    private static final String TAG = "VideoConsultation";
    private static volatile boolean inConsultation;
    private static volatile DoNetworkBA.IsBAResult baInfo;

    /** The meeting session: the video service is outside code, so this session runs over its stand-in (no remote video). */
    private static final VideoConsultationUtility NOP = new VideoConsultationUtility();

    private VideoConsultationUtility() {
    }

    public static VideoConsultationUtility getInstance() {
        return NOP;
    }

    /** Whether a meeting session (the video service) is present: the real-time video stand-in is. */
    public static boolean isAvailable() {
        return true;
    }

    public void stopMeeting() {
        setVideoConsultation(false);
    }

    /** The SKUs the meeting offers: none without a session. */
    public List<String> getSkuIds() {
        return Collections.emptyList();
    }

    public boolean isButtonEnabled() {
        return false;
    }

    public boolean isAllFeaturesSupported() {
        return false;
    }

    public boolean isFeatureSupported(com.pf.ymk.model.SkuBeautyMode.FeatureType type) {
        return false;
    }

    /**
     * Opens the consultation screen (VideoConsultationActivity) for the meeting; fromDeepLink is its
     * FROM_DEEPLINK extra (no launcher fallback).
     */
    public static void startMeeting(Activity activity, MeetingInfo meetingInfo, boolean fromDeepLink) {
        activity.startActivity(new Intent(activity, VideoConsultationActivity.class)
                .putExtra("MEETING_INFO", meetingInfo).putExtra("FROM_DEEPLINK", fromDeepLink));
    }

    /** The products the meeting offers, by SKU id: none without a session. */
    public Map<String, QueryProductBySkuResponse> getProductMap() {
        return Collections.emptyMap();
    }

    public QueryProductBySkuResponse getProduct(String skuId) {
        return getProductMap().get(skuId);
    }

    public QueryProductBySkuResponse getProductBySku(String skuItemGuid) {
        return getProductMap().get(skuItemGuid);
    }

    public boolean isSkuActionEnabled() {
        return false;
    }

    /** Forgets the meeting's products; the no-op session keeps none, so there is nothing to drop. */
    public static void clearVideoConsultationProducts() {
    }

    /** The meeting's look-details, add-to-cart and no-button offers for a look: none without a session. */
    public Object getLookDetailsInfo(String lookId) {
        return null;
    }

    public Object getAddToCartInfo(String lookId) {
        return null;
    }

    public Object getNoButtonInfo(String lookId) {
        return null;
    }

    /** The consultation's log lines. */
    public static final class Logger {
        private Logger() {
        }

        public static void debug(String tag, String message) {
            com.pf.common.utility.Log.d(TAG, tag, ": ", message);
        }

        public static void info(String tag, String message) {
            com.pf.common.utility.Log.i(TAG, tag, ": ", message);
        }

        public static void warn(String tag, String message) {
            com.pf.common.utility.Log.w(TAG, tag, ": ", message);
        }

        public static void error(String tag, String message) {
            com.pf.common.utility.Log.e(TAG, tag, ": ", message);
        }
    }

    public static void log(String tag, String message) {
        Logger.debug(tag, message);
    }

    /** Whether a video consultation runs now (its camera and panels then serve the meeting). */
    public static boolean isVideoConsultation() {
        return inConsultation;
    }

    public static void setVideoConsultation(boolean on) {
        inConsultation = on;
    }

    /** Whether this app is older than the consultation server's minimum version. */
    public static boolean needsUpdate(CharSequence minimumVersion) {
        if (TextUtils.isEmpty(minimumVersion)) {
            return false;
        }
        String current;
        try {
            current = AppContext.get().getPackageManager().getPackageInfo(AppContext.get().getPackageName(), 0).versionName;
        } catch (Exception e) {
            return false;
        }
        return compareVersions(current, minimumVersion.toString()) < 0;
    }

    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "" : a).split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** Whether the server sets a minimum age, so a guest can't call and users must confirm theirs. */
    public static boolean needsLegalAgeConfirm() {
        DoNetworkManager.InitResponse config = DoNetworkManager.getInstance().config;
        return config != null && config.misc != null && config.misc.minAge > 0;
    }

    /**
     * Whether the time (ms since the epoch) lies in the service time: ranges "HH:mm-HH:mm" in UTC,
     * separated by commas; a range may pass midnight.
     */
    public static boolean isInServiceTime(String serviceTime, long now) {
        if (TextUtils.isEmpty(serviceTime)) {
            return false;
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(now);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        for (String range : serviceTime.split(",")) {
            String[] ends = range.trim().split("-");
            if (ends.length != 2) {
                continue;
            }
            int from = toMinutes(ends[0]);
            int to = toMinutes(ends[1]);
            if (from < 0 || to < 0) {
                continue;
            }
            if (from <= to ? minute >= from && minute < to : minute >= from || minute < to) {
                return true;
            }
        }
        return false;
    }

    private static int toMinutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        try {
            return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Asks the server whether the user is a BA. */
    public static ListenableFuture<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> isBA(long userId, boolean useCache) {
        return DoNetworkBA.isBA(userId, useCache).toFuture();
    }

    /** Loads the BA record of a BA id and keeps it as the user's. */
    public static Single<DoNetworkBA.Result<DoNetworkBA.IsBAResult>> loadBaInfo(long baId, boolean useCache) {
        return DoNetworkBA.isBA(baId, useCache).toSingle().doOnSuccess(r -> baInfo = r.getResult());
    }

    public static DoNetworkBA.IsBAResult getBaInfo() {
        return baInfo;
    }

    /** The user is no BA (or is signed out): forgets the BA record. */
    public static void clearBaInfo() {
        baInfo = null;
    }

    /** Fetches the consultation server's settings again, which hold the user's valid sessions. */
    public static void refreshSessions() {
        DoNetworkManager.fetch();
    }

    /** The permissions a call needs: camera and microphone. */
    public static PermissionBuilder.PermissionRequest permissionBuilder(Activity activity) {
        return PermissionHelper.builder(activity, R.string.permission_camera_fail)
                .permissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Tells the user to update the app; its button opens the app's store page. */
    public static void showUpdateDialog(Activity activity, DialogInterface.OnClickListener onClose) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_update_title)
                .setMessage(R.string.dialog_update_build_hint)
                .setPositiveButton(R.string.dialog_update_btn, (dialog, which) -> {
                    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                    if (store.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(store);
                    }
                    if (onClose != null) {
                        onClose.onClick(dialog, which);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static void showServerError(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.network_server_not_available), null);
    }

    public static void showNoNetworkDialog(Activity activity) {
        showNoNetworkDialog(activity, null);
    }

    public static void showNoNetworkDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, activity.getString(R.string.network_not_available), onOk);
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, activity.getString(R.string.more_error), onOk);
    }

    public static void showErrorDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        showMessageDialog(activity, message, onOk);
    }

    public static void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener onOk) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .setCancelable(false)
                .show();
    }
    /** The product lookup of the look; null when the lookup has none. */
    public static QueryProductByLookResponse findLook(List<QueryProductByLookResponse> looks, String lookGuid) {
        for (QueryProductByLookResponse look : looks) {
            if (TextUtils.equals(look.lookGuid, lookGuid)) {
                return look;
            }
        }
        return null;
    }

    /** The looks' products: the product service is outside code, so no look resolves (an empty answer). */
    public static ListenableFuture<List<QueryProductByLookResponse>> queryProductsByLooks(List<String> lookGuids) {
        return Futures.immediateFuture(Collections.<QueryProductByLookResponse>emptyList());
    }

    /** A page of past calls between the source (in the role) and the target, from the consultation server. */
    public static ListenableFuture<DoNetworkCall.CallHistoryResponse> listCallHistory(long sourceId, DoNetworkManager.UserRole role, long targetId,
                                                                                     Long cursor, boolean loadMore) {
        return DoNetworkCall.listCallHistory(sourceId, role, targetId, cursor).toFuture();
    }

    /** The live categories the meeting has downloaded for the adviser: none without a session. */
    public <T> java.util.Set<T> getReadyCategories() {
        return Collections.emptySet();
    }

    /** Each live category the meeting finishes downloading: none without a session. */
    @SuppressWarnings("rawtypes")
    public final io.reactivex.Observable downloadedCategories = io.reactivex.Observable.empty();

    /** Guests may call only through the meeting service: not in this build. */
    public static boolean isGuestCallEnabled() {
        return false;
    }

    /** Asks whether the caller is of legal age. */
    public static void showAgeConfirmDialog(Activity activity, Runnable onConfirm, Runnable onDecline) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.legal_age_prompt)
                .setMessage(R.string.video_consultation_age_confirm)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onConfirm.run())
                .setNegativeButton(R.string.dialog_Cancel, (dialog, which) -> onDecline.run())
                .setCancelable(false)
                .show();
    }

    /** The balance can't pay for a call (a null listener just closes the dialog). */
    public static void showInsufficientCreditDialog(Activity activity, DialogInterface.OnClickListener onCancel, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.video_consultation_insufficient_credit)
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onOk)
                .show();
    }

    /** The balance pays for fewer than 5 minutes: confirm calls anyway. */
    public static void showLowCreditDialog(Activity activity, DialogInterface.OnClickListener onCancel, DialogInterface.OnClickListener onConfirm,
                                           long balance, int pricePerMinute) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.video_consultation_low_credit, balance, pricePerMinute))
                .setNegativeButton(R.string.dialog_Cancel, onCancel)
                .setPositiveButton(R.string.dialog_Ok, onConfirm)
                .show();
    }

    /** Readies the consultation pages: fetches the server's settings (the user's sessions). */
    public static void initialize() {
        refreshSessions();
    }

    /** Shows the camera's one-to-one entry. */
    public static void showEntry(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraPanelUnit panel) {
        panel.show();
    }
    /** The brands with their own call card (a brand's poc key): none is known in this build, so every key reads DEFAULT. */
    public enum POCBrand {
        DEFAULT;

        public static POCBrand fromBrandId(String brandKey) {
            return DEFAULT;
        }

        /** The card's description background. */
        public int getColor() {
            return AppContext.get().getResources().getColor(R.color.receive_call_btn_background);
        }

        public String formatOneBrandHours(String serviceHours) {
            return serviceHours;
        }

        public String formatServiceHours(String serviceHours, String brandName) {
            return brandName + "\n" + serviceHours;
        }
    }
    /** The kinds of product panel a meeting offers. */
    public enum ProductType {
        ONLY_ONE_MAKEUP
    }

    /** The meeting's product panel kinds: none without a session. */
    public static final class ProductPanelTypeHelper {
        private final java.util.Set<ProductType> types = java.util.EnumSet.noneOf(ProductType.class);

        /** Whether the product query waits for the meeting's panel stream (productPanelReady). */
        public boolean isWaitingForPanel() {
            return !types.isEmpty();
        }

        public boolean hasType(ProductType type) {
            return types.contains(type);
        }

        public java.util.Set<ProductType> getTypes() {
            return types;
        }
    }

    public final ProductPanelTypeHelper productPanelTypeHelper = new ProductPanelTypeHelper();

    /** Emits when the meeting's product panel is ready: at once without a session. */
    public final io.reactivex.Observable<Boolean> productPanelReady = io.reactivex.Observable.just(true);

    /** Whether the products are queried per meeting (else per brand): per brand without a session. */
    public boolean isProductsPerMeeting() {
        return false;
    }

    /** The meeting's products: the meeting service is outside code, so none. */
    public Single<DoNetworkBrand.ProductObjects> queryMeetingProducts(MeetingInfo meetingInfo) {
        return Single.just(new DoNetworkBrand.ProductObjects());
    }

    /** The brand's products for the caller (isBa: the caller is the adviser): the product service is outside code, so none. */
    public Single<DoNetworkBrand.ProductObjects> queryBrandProducts(String brandId, boolean isBa) {
        return Single.just(new DoNetworkBrand.ProductObjects());
    }

    /** Whether a meeting offering one makeup category still shows its panel: no meeting settings without a session. */
    public boolean isSingleCategoryPanelEnabled() {
        return false;
    }

    /** The live categories the meeting provides: none without a session. */
    public <T> List<T> getProvidedCategories() {
        return Collections.emptyList();
    }

    /** The look's cached products: none without a session. */
    public QueryProductByLookResponse getLookProducts(String lookId) {
        return null;
    }

    /** A call's length as minutes and seconds, e.g. 125000 ms -> "02:05". */
    public static String formatCallDuration(long millis) {
        long seconds = millis / 1000L;
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L);
    }

    /** The app's deep link to the one-to-one consultation page, tagged with where the user came from. */
    public static Uri getConsultationUri(com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneConsultationEvent.Source source) {
        return new Uri.Builder().scheme("ymk").authority(AppContext.get().getString(R.string.host_consultation))
                .appendQueryParameter("SourceType", source.getValue()).build();
    }

    /** The call balance is kept by the consultation server: its balance page opens in the web viewer. */
    public static void openBalancePage(Activity activity) {
        Long userId = AccountManager.getUserId();
        if (DoNetworkManager.host() == null || userId == null) {
            showServerError(activity);
            return;
        }
        Intents.openWebView(activity, DoNetworkManager.host() + "/consult/balance?userId=" + userId, 0, 0L,
                activity.getString(R.string.video_consultation_balance), false);
    }
}
