package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;
import com.torletro.clgpuimage.GPUImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collection;
import java.util.Set;

/**
 * The plain camera controller (the video consultation's camera; the base of the shop,
 * live-preview and AI try-look controllers): opens the front camera on the GL view while the screen
 * is resumed and its surface exists, runs the shot countdown and the reset icon, and reads the
 * camera intent's flags.
 */
public class CameraCtrl extends CameraUiInterface {
    private static final String TAG = "CameraCtrl";
    /** The self-timer seconds that the camera offers. */
    public static final Set<Integer> TIMER_OPTIONS = ImmutableSet.of(3, 5, 10);
    private static LocationHelper locationHelper;

    protected final FragmentActivity activity;
    protected final BaseSupport support;
    protected final BaseFragmentActivity.BillingHelper billingHelper;
    protected final View rootView;
    protected final GPUImageCameraView cameraView;
    protected final CameraCtrlListener listener;
    protected final PatternTask currentPatternTask = new PatternTask();
    protected ShotAndCountdownTimer shotTimer;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private MakeupCamKernel kernel;
    private CameraPreview preview;
    private boolean featureEnabled = true;
    private boolean sessionEnabled = true;

    /** Told when the camera screen should be left. */
    public interface CameraCtrlListener {
        void goBackAndFinish();
    }

    public CameraCtrl(FragmentActivity activity, BaseSupport support, BaseFragmentActivity.BillingHelper billingHelper,
                      View rootView, GPUImageCameraView cameraView, CameraCtrlListener listener) {
        this.activity = activity;
        this.support = support;
        this.billingHelper = billingHelper;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.listener = listener;
    }

    public static Collection<String> getRequiredPermissions() {
        return CameraPreview.REQUIRED_PERMISSIONS;
    }

    /** Location, asked for but not required: it turns on GPS for the camera's events. */
    public static Collection<String> getOptionalPermissions() {
        return Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** After the camera permissions: turns on location updates if a location permission was granted. */
    public static synchronized void onPermissionsGranted(Activity activity, PermissionBuilder builder) {
        for (String permission : getOptionalPermissions()) {
            if (PermissionBuilder.hasPermission(activity, permission)) {
                if (locationHelper == null) {
                    locationHelper = new LocationHelper(activity, null);
                }
                locationHelper.setEnabled(true);
                return;
            }
        }
    }

    public static boolean isLiveCam(Intent intent) {
        return intent != null && intent.getBooleanExtra("LiveCameraMode", false);
    }

    public static boolean isShopCam(Intent intent) {
        return intent != null && intent.getBooleanExtra("ShopCameraMode", false);
    }

    public static boolean isHairCam(Intent intent) {
        return intent != null && (intent.getBooleanExtra("HairCamMode", false) || intent.getBooleanExtra("HairCamTab", false)
                || isComponent(intent, "HairCameraActivity"));
    }

    public static boolean isLivePreview(Intent intent) {
        return intent != null && intent.getBooleanExtra("LIVE_PREVIEW_MODE", false);
    }

    public static boolean isAiTryLook(Intent intent) {
        return isComponent(intent, "AiBaTryLookCameraActivity");
    }

    /** A deep link into the plain camera with a hair-dye SKU. */
    public static boolean isExtendedCam(Intent intent) {
        String type = intent != null ? intent.getStringExtra("SkuType") : null;
        return !TextUtils.isEmpty(type) && BeautyMode.valueOfDeepLinkType(type) == BeautyMode.HAIR_DYE;
    }

    /** Hair dye needs a newer renderer than the oldest supported system. */
    public static boolean requiresNewerSdk(Intent intent) {
        return isHairCam(intent) || isExtendedCam(intent);
    }

    /** A camera that comes back into a kept session keeps its event cam type. */
    public static boolean isCamTypeFixed(Intent intent) {
        return intent != null && intent.getBooleanExtra("SKIP_CLEAR_SESSION_AND_BUFFER", false);
    }

    /** A flow set its own event cam type before opening the camera (AI transfer, shade finder...). */
    public static boolean isCamTypePreset() {
        EventHelper.CamType type = EventHelper.getCamType();
        return type != EventHelper.CamType.MAKEUP && type != EventHelper.CamType.HAIRCAM;
    }

    /** The panels run inside the one-to-one video consultation. */
    public static boolean isVideoConsultation(Intent intent) {
        return isComponent(intent, "VideoConsultationActivity");
    }

    public static boolean isDeepLinkExternalEntry(Intent intent) {
        return intent != null && intent.getBooleanExtra("FROM_DEEPLINK", false);
    }

    public static boolean isLiveBroadcast(Intent intent) {
        return intent != null && intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);
    }

    /** Opened from the photo editor ("editMode" = "Edit") or for the live camera ("Live"). */
    public static boolean isEditMode(Intent intent) {
        return intent != null && "Edit".equals(intent.getStringExtra("editMode"));
    }

    public static boolean isCameraMode(Intent intent) {
        return intent != null && "Live".equals(intent.getStringExtra("editMode"));
    }

    /** The launch carries the bottom bar (no "WITHOUT_BOTTOM_CONTAINER" extra). */
    public static boolean showsBottomBar(Intent intent) {
        return intent == null || !intent.getBooleanExtra("WITHOUT_BOTTOM_CONTAINER", false);
    }

    /** The camera was opened for an event (the intent carries its EVENT_INFO). */
    public static boolean isShareFlow(Intent intent) {
        return EventUnit.getEventFromIntent(intent) != EventUnit.Event.EMPTY;
    }

    /** The AI look transfer camera. */
    public static boolean isAiTransfer(Intent intent) {
        return isComponent(intent, "AiCamActivity");
    }

    /** Shows the applied look's name on the camera screen (its "try look" name line). */
    public void setLookName(String name) {
        android.widget.TextView view = findView(R.id.tryLookName);
        if (view != null) {
            view.post(() -> view.setText(name));
        }
    }

    /** The camera is shared with a consultant (the video consultation). */
    public static boolean isSharedCamera(Intent intent) {
        return isVideoConsultation(intent);
    }

    /** A brand's own consultation device: its SKU brand tool is fixed. */
    public static boolean isPrivateMode(Intent intent) {
        return intent != null && ConsultationModeUnit.isBrandModeEnabled();
    }

    private static boolean isComponent(Intent intent, String simpleName) {
        return intent != null && intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + simpleName);
    }

    <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void init() {
        rememberIntentSku(activity.getIntent());
        kernel = new MakeupCamKernel(cameraView, null, GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER);
        preview = new CameraPreview(activity, kernel, this::onCameraStart, this::goBack);
        createShotTimer();
        View back = findView(R.id.cameraBackButton);
        if (back != null) {
            back.setOnClickListener(v -> goBack());
        }
        View reset = findView(R.id.cameraResetEffectIcon);
        if (reset != null) {
            reset.setOnClickListener(v -> setResetState(true, false));
        }
        View padded = findView(R.id.cameraUiContainer);
        if (padded != null) {
            resetPadding(padded, new Rect(padded.getPaddingLeft(), padded.getPaddingTop(), padded.getPaddingRight(), padded.getPaddingBottom()));
        }
    }

    void goBack() {
        if (listener != null) {
            listener.goBackAndFinish();
        }
    }

    @Override
    public void startCamera() {
        if (hasPermissions()) {
            preview.setResumed(true);
        }
    }

    @Override
    public void onPause() {
        if (shotTimer != null) {
            shotTimer.cancel();
        }
        preview.setResumed(false);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        stopCamera();
        synchronized (CameraCtrl.class) {
            if (locationHelper != null) {
                locationHelper.setEnabled(false);
            }
        }
    }

    @Override
    public void onNewIntent() {
        rememberIntentSku(activity.getIntent());
    }

    /** Opens the camera again on the sku, as a new intent with its deep-link type and guid would. */
    public void switchToSku(BeautyMode mode, String skuGuid, Bundle extras) {
        Intent intent = new Intent(activity.getIntent()).putExtra("SkuType", mode.getDeepLinkType()).putExtra("SkuGuid", skuGuid);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.setIntent(intent);
        onNewIntent();
    }

    /** The media views of this screen beyond the shared containers: the mode switch and the back button. */
    public List<View> getExtraMediaViews() {
        List<View> views = new ArrayList<>();
        for (int id : new int[]{R.id.cameraModeContainer, R.id.cameraBackButton}) {
            if (findView(id) != null) {
                views.add(findView(id));
            }
        }
        return views;
    }

    /** The reset icon laid over the preview. */
    public View getOverlayButton() {
        return findView(R.id.cameraResetEffectIcon);
    }

    /** The preview runs: the camera's views are laid out for it. */
    public void onCameraStart() {
        setResetVisible(false);
    }

    @Override
    public void stopCamera() {
        if (preview != null) {
            preview.close();
        }
    }

    /** Lays out the camera's UI inside the given padding. */
    void resetPadding(View view, Rect padding) {
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    /** Whether a seek bar's value range is usable for the given seek bar and method. */
    boolean isRangeValid(Range<Float> range, int seekBarId, int method) {
        return range != null && !range.isEmpty() && range.hasLowerBound() && range.hasUpperBound();
    }

    public void setResetVisible(boolean visible) {
        setResetState(true, visible);
    }

    /** Shows or hides the reset icon; with animate the change fades. */
    public void setResetState(boolean animate, boolean visible) {
        View reset = findView(R.id.cameraResetEffectIcon);
        if (reset == null) {
            return;
        }
        if (animate) {
            reset.animate().alpha(visible ? 1f : 0f).withEndAction(() -> reset.setVisibility(visible ? View.VISIBLE : View.INVISIBLE));
        } else {
            reset.setAlpha(visible ? 1f : 0f);
            reset.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean isPatternTaskReady() {
        return currentPatternTask.isReady();
    }

    public void createShotTimer() {
        shotTimer = new ShotAndCountdownTimer();
    }

    /** Whether the feature panels may change the effect, and whether the session takes the change. */
    public boolean isFeatureAvailable() {
        return featureEnabled;
    }

    public void setFeatureEnabled(boolean enabled) {
        featureEnabled = enabled;
    }

    public void setSessionEnabled(boolean enabled) {
        sessionEnabled = enabled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return onKeyDown(keyCode, event);
    }

    /** A running countdown is stopped by back, and the screen stays. */
    @Override
    public boolean onBackPressed() {
        return shotTimer != null && shotTimer.cancel();
    }

    @Override
    public boolean hasPermissions() {
        return CameraPreview.hasPermissions(activity);
    }

    @Override
    public MakeupCamKernel getCameraSettings() {
        return kernel;
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public boolean isStarted() {
        return preview != null && preview.isResumed();
    }

    @Override
    public boolean isPreviewing() {
        return preview != null && preview.isOpen();
    }

    /** The video consultation's camera serves a video call. */
    @Override
    public boolean isVideoMode() {
        return isVideoConsultation(activity.getIntent());
    }

    @Override
    public boolean isCameraReady() {
        return preview != null && preview.isSurfaceReady();
    }

    @Override
    public boolean isLiveCamEnabled() {
        return isLiveCam(activity.getIntent());
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        preview.setSurfaceReady(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        preview.setSurfaceReady(false);
    }

    /** The effect task of the selected pattern; ready when none runs. */
    protected static final class PatternTask {
        private ListenableFuture<?> future;

        public synchronized void set(ListenableFuture<?> future) {
            this.future = future;
        }

        public synchronized boolean isReady() {
            return future == null || future.isDone();
        }
    }

    /** The self-timer: counts seconds down on the main thread, then runs the shot. */
    class ShotAndCountdownTimer {
        private Runnable tick;
        private int remaining;

        void start(int seconds, Runnable shot) {
            cancel();
            remaining = seconds;
            tick = new Runnable() {
                @Override
                public void run() {
                    if (remaining <= 0) {
                        tick = null;
                        shot.run();
                        return;
                    }
                    remaining--;
                    uiHandler.postDelayed(this, 1000L);
                }
            };
            tick.run();
        }

        /** Stops a running countdown; true if one ran. */
        boolean cancel() {
            if (tick == null) {
                return false;
            }
            uiHandler.removeCallbacks(tick);
            tick = null;
            return true;
        }
    }
}
