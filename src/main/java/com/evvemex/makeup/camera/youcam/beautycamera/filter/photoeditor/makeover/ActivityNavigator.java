package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneCallingEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.SkinCareActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.SkinCareDailyActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.VideoConsultationActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.BrandWallActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.IAPWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LiveCameraActivity;
import com.pf.common.utility.Log;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.WebViewerActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The app's router: opens the home page, the cameras, the photo picker, the brand wall and web
 * pages, and builds the intents for them.
 */
public final class ActivityNavigator {
    private static final String TAG = "ActivityNavigator";
    /** The extra that carries the photo picker's state. */
    public static final String EXTRA_PICKER_STATE = "LibraryPickerActivity_STATE";

    private ActivityNavigator() {
    }

    /** Brings the home page to the front, closing what is above it. */
    public static void navigateToHome(Context context) {
        context.startActivity(new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The live makeup camera, restoring the last product or look. */
    public static void openLiveCamera(Context context) {
        context.startActivity(new Intent(context, LiveCameraActivity.class).putExtra("LiveCameraMode", true)
                .addFlags(context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The makeup camera. */
    public static void openCamera(Activity activity) {
        openCamera(activity, new Intent());
    }

    /** The makeup camera with the given intent's extras (products, looks, sources). */
    public static void openCamera(Activity activity, Intent intent) {
        activity.startActivity(new Intent(intent).setClass(activity, CameraActivity.class));
    }

    public static void openSkinCareCamera(Activity activity) {
        activity.startActivity(new Intent(activity, SkinCareActivity.class));
    }

    /** The photo picker, which hands the picked photo on as the state says. */
    public static Intent createPhotoPickerIntent(Context context, LibraryPickerActivity.State state) {
        return new Intent(context, LibraryPickerActivity.class).putExtra(EXTRA_PICKER_STATE, state);
    }

    /** The brand wall, at the given page or (null) at its start page. */
    public static void openBrandWall(Context context, String url) {
        Intent intent = new Intent(context, BrandWallActivity.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("RedirectUrl", url);
        }
        context.startActivity(intent);
    }

    /** An in-app web page with a title. */
    public static void openWebView(Context context, String url, String title) {
        context.startActivity(new Intent(context, WebViewerActivity.class)
                .putExtra(WebViewerActivity.EXTRA_URL, url).putExtra(WebViewerActivity.EXTRA_TITLE, title));
    }

    /**
     * Opens a link: an app action URL by its screen, a web link in the app's web view or, with
     * external, in the browser.
     */
    public static void openUrl(Activity activity, String url, boolean external) {
        if (ActionUrlHelper.isActionUrl(url)) {
            try {
                ActionUrlHelper.startActivityByActionUrl(url, activity, activity.getIntent());
            } catch (Exception e) {
                Log.e(TAG, "openUrl " + url, e);
            }
        } else if (external) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            openWebView(activity, url, "");
        }
    }

    /**
     * Opens a store page (an app link through ActionUrlHelper, else the web store) with the page it
     * was opened from as "editMode" ("Edit": a collection tried there opens on a photo).
     */
    public static void openUrl(Activity activity, String url, String source) {
        Intent from = new Intent(activity.getIntent()).putExtra("editMode", source);
        if (ActionUrlHelper.isActionUrl(url)) {
            try {
                ActionUrlHelper.startActivityByActionUrl(url, activity, from);
            } catch (Exception e) {
                Log.e(TAG, "openUrl " + url, e);
            }
        } else {
            activity.startActivity(createWebStoreIntent(activity, url).putExtra("editMode", source));
        }
    }

    /**
     * Goes back to the intent that the activity's intent names under BACK_TARGET_INTENT, and
     * finishes the activity; false when there is none.
     */
    public static boolean navigateBack(Activity activity) {
        Intent intent = activity.getIntent();
        Intent target = intent == null ? null : intent.getParcelableExtra(activity.getString(R.string.BACK_TARGET_INTENT));
        if (target == null) {
            return false;
        }
        activity.startActivity(target);
        activity.finish();
        return true;
    }

    public static boolean hasBackTargetClass(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && intent.getSerializableExtra(activity.getString(R.string.BACK_TARGET_CLASS)) != null;
    }

    /** This app's page in the store app, or on the store's web site when no store app is there. */
    public static void openMarket(Context context) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (market.resolveActivity(context.getPackageManager()) == null) {
            market.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        context.startActivity(market);
    }

    /** The community post with the id, through its app link (as the looks toolbar builds it). */
    public static void openPost(Activity activity, String postId) {
        Intents.openUri(activity, Uri.parse(activity.getString(R.string.bc_appscheme) + "://" + activity.getString(R.string.bc_host_post) + "/" + postId));
    }

    /** The photo edit screen. */
    public static Intent createEditIntent(Activity activity) {
        return new Intent(activity, EditViewActivity.class);
    }

    /** The web store page at the given address. */
    public static Intent createWebStoreIntent(Activity activity, String url) {
        return new Intent(activity, IAPWebViewActivity.class).putExtra("RedirectUrl", url);
    }

    /** Whether the app runs as a brand consultation (consultation launch mode). */
    public static boolean isFromConsultation(Activity activity) {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
    }

    /**
     * The skin diary with the extras it reads: the acne record first, the selected score, the
     * camera side, the brand center key and the whole log. The opener finishes: the diary's back reopens it.
     */
    public static void openSkinCareDaily(Activity activity, boolean initAcne,
                                         SkinCareDaily.Score score,
                                         boolean frontFacing, String brandCenterKey, boolean queryWholeLog) {
        activity.startActivity(new Intent(activity, SkinCareDailyActivity.class)
                .putExtra("DIARY_INIT_ACNE", initAcne)
                .putExtra("SELECTED_SCORE", score.ordinal())
                .putExtra("CAMERA_FACING_BACK", frontFacing) // AcneCameraCtrl reads this extra as its frontFacing
                .putExtra("BRAND_CENTER_KEY", brandCenterKey)
                .putExtra("QUERY_WHOLE_LOG", queryWholeLog)
                .putExtra(activity.getString(R.string.BACK_TARGET_CLASS), activity.getClass()));
        activity.finish();
    }

    /**
     * The rest of a fresh-task editor start from a camera page (as SharePhotoDialog sets it): no
     * animation, and the editor does not finish back to the page.
     */
    public static Intent applyFlags(Intent intent) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .putExtra(Globals.getInstance().getString(R.string.BACK_TARGET_FINISH), false);
    }

    /**
     * Calls the adviser again (from the call history), as the brand wall starts a call: asks the
     * call service for a call id, then opens the meeting as the signed-in user with the adviser's
     * store as the brand; back from the meeting goes to backIntent. The adviser's name, avatar,
     * online state and fee are the call screen's, which the call service provides (outside code).
     */
    public static void startVideoCall(Activity activity, String baId, String baName, String storeId, String avatarUrl,
                                      String online, String feePerMin, String previousPage, Intent backIntent) {
        YMKOneToOneCallingEvent.previousPage = previousPage;
        com.torletro.beautycircle.utility.doserver.DoNetworkCall.getCallId().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Long userId = com.torletro.beautycircle.utility.AccountManager.getUserId();
                    MeetingInfo meetingInfo =
                            new MeetingInfo.Builder()
                                    .setCallId(response.getCallId()).setGuest(false).setBA(false).setUserId(userId == null ? -1L : userId)
                                    .setAccountToken(com.torletro.beautycircle.utility.AccountManager.getAccountToken())
                                    .setBrandId(storeId).setInitialState(0).build();
                    activity.startActivity(new Intent(activity, VideoConsultationActivity.class)
                            .putExtra("MEETING_INFO", meetingInfo).putExtra(activity.getString(R.string.BACK_TARGET_INTENT), backIntent));
                }, error -> VideoConsultationUtility.showServerError(activity));
    }

    /** Puts a string extra when it has a value. */
    public static void putExtra(Intent intent, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(key, value);
        }
    }
}
