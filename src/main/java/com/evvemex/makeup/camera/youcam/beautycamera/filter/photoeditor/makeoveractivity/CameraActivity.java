/*
 * Hosts the live camera screen: onCreate picks a layout and one camera controller from the launch
 * intent, then every later lifecycle, key, back and result callback is forwarded to that
 * controller. When the splash prerequisites are not met, or onCreate stops early on an unsupported
 * device, cameraCtrl stays null and each override just defers to the base class. The controller
 * leaves through cameraCtrlListener.goBackAndFinish, which picks the next screen from intent
 * extras, a pending redirect or the launcher. Intents that arrive later pass through the
 * permission request before the controller sees them.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torletro.beautycircle.BeautyCircleSetup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.RedirectHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex.AppIndexClient;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.BenchmarkResultEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKHairCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneConsultationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuRequester;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraPanelUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraRedirectPageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CameraFeatureUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.FeatureToggle;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.VideoConsultationRedirectActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraUiInterface;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LivePreviewCameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.MakeoverCameraController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.PipCameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.ShopCameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.internal.functions.Functions;

import java.util.Collections;

import w.dialogs.AlertDialog;

public class CameraActivity extends ExceptionHandlerActivity
{
    /**
     * Leaves the screen by the first rule that applies, in this order. If the intent has
     * BACK_TARGET_FINISH and this is not the task root, it only finishes. Otherwise a
     * BACK_TARGET_CLASS extra starts that class and finishes. Otherwise, if
     * ActivityNavigator.navigateBack succeeds, it returns without calling finish here. With a null
     * intent, or when none of these apply, it starts the pending redirect, or else the launcher if
     * no template is in use, and then finishes.
     */
    private final CameraCtrl.CameraCtrlListener cameraCtrlListener = new CameraCtrl.CameraCtrlListener() {
        @Override
        public void goBackAndFinish() {
            // Cleared first, so the controller's onTerminate is not run while this exit is under
            // way.
            CameraActivity.this.clearTerminationRunnable();
            final Intent intent = CameraActivity.this.getIntent();
            if (intent != null) {
                if (intent.getBooleanExtra(CameraActivity.this.getResources().getString(R.string.BACK_TARGET_FINISH), false) && !CameraActivity.this.isTaskRoot()) {
                    CameraActivity.this.finish();
                    return;
                }
                final Class clz = (Class)intent.getSerializableExtra(CameraActivity.this.getResources().getString(R.string.BACK_TARGET_CLASS));
                if (clz != null) {
                    CameraActivity.this.startActivity(new Intent(CameraActivity.this.getApplicationContext(), clz));
                    CameraActivity.this.finish();
                    return;
                }
                if (ActivityNavigator.navigateBack(CameraActivity.this)) {
                    return;
                }
            }
            if (RedirectHelper.hasRedirect(CameraActivity.this)) {
                CameraActivity.this.startActivity(RedirectHelper.getRedirectIntent(CameraActivity.this));
            }
            else if (DownloadUseUtils.getUseTemplate(CameraActivity.this) == null) {
                final Intent launcherIntent = new Intent(CameraActivity.this.getApplicationContext(), LauncherActivity.class);
                launcherIntent.putExtra("DISPLAY_RATE_US", PreferenceHelper.shouldDisplayRateUs());
                CameraActivity.this.startActivity(launcherIntent);
            }
            CameraActivity.this.finish();
        }
    };
    /**
     * Null until onCreate builds it, null for good when the bypass is set or onCreate returns at
     * an unsupported-device dialog, and set back to null in onDestroy; every lifecycle override
     * checks for this.
     */
    private CameraUiInterface cameraCtrl;
    private AppIndexClient.AppIndexAction appIndexAction;
    private AppIndexClient appIndexClient;
    // Set when the splash prerequisites are not met; the lifecycle then only defers to the base class.
    private boolean bypassCameraFlow;
    private CameraPanelUnit cameraPanel;
    private GPUImageCameraView m_cameraView;
    /**
     * Read from SKIP_CLEAR_SESSION_AND_BUFFER once in onCreate; when true, neither onCreate nor
     * onResume clears the status session.
     */
    private boolean skipClearSession;
    
    /**
     * Sends the benchmark result event only when a benchmark has finished and a report is still
     * due, then marks it as reported.
     */
    private static void flushQuickLaunch() {
        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone() && QuickLaunchPreferenceHelper.LaunchSettings.shouldReportBenchmark()) {
            BenchmarkResultEvent.getInitialId().setCpuFps(QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps()).setGpuFps(QuickLaunchPreferenceHelper.LaunchSettings.getGpuFps()).send();
            QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarkReported();
        }
    }
    
    /**
     * Does nothing when IGNORE_ON_NEW_INTENT is set or no controller exists; in that case the new
     * intent is not stored either.
     */
    private void handleNewIntent(final Intent intent) {
        if (!intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            if (this.cameraCtrl == null) {
                return;
            }
            // Stored before the controller is told, so getIntent() already returns the new intent
            // while onNewIntent runs.
            super.setIntent(intent);
            this.cameraCtrl.onNewIntent();
        }
    }
    
    /**
     * Returns true when it has started the benchmark; onResume then holds off starting the camera.
     * The request code matches the check in onActivityResult.
     */
    private boolean launchGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()) {
            return false;
        }
        this.startActivityForResult(new Intent(this.getApplicationContext(), GpuBenchmarkActivity.class).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        return true;
    }
    
    /**
     * Runs on each resume and records the source from the current intent under the hair cam event
     * or the live cam event, depending on the intent.
     */
    private void recordSourceEvent() {
        final Intent intent = this.getIntent();
        if (CameraCtrl.isHairCam(intent)) {
            YMKHairCamEvent.Source.setFromIntent(intent);
        }
        else {
            YMKLiveCamEvent.Source.setFromIntent(intent);
        }
    }
    
    /**
     * Used as the panel's icon click handler; the panel is built only at the end of onCreate,
     * after cameraCtrl is set.
     */
    private void reportOneToOneIcon() {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_ICON, this.cameraCtrl.getMode(), this.cameraCtrl.getTabCategory()).send();
    }
    
    /**
     * Logs the link click, then opens the consultation redirect screen on its tile page with a
     * live-cam consultation URI.
     */
    private void startOneToOneLink() {
        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ONE_TO_ONE_LINK, this.cameraCtrl.getMode(), this.cameraCtrl.getTabCategory()).send();
        final Uri uri = VideoConsultationUtility.getConsultationUri(YMKOneToOneConsultationEvent.Source.LIVE_CAM);
        VideoConsultationRedirectActivity.start(this, new VideoConsultationRedirectActivity.RedirectParams.Builder(uri, VideoConsultationRedirectActivity.RedirectPage.TILE).build());
    }
    
    /**
     * Feature keys are set every time. A SkuType extra takes priority and is mapped through
     * valueOfDeepLinkType. Without one, hair cam selects the hair dye feature type. Otherwise no
     * feature type is selected here.
     */
    private void applyDeepLinkSku() {
        final Intent intent = this.getIntent();
        SkuManager2.getInstance().setFeatureKeys(Collections.singleton(FeatureKeyProvider.getKey()));
        if (intent != null && intent.getStringExtra("SkuType") != null) {
            final BeautyMode mode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
            SkuManager2.getInstance().selectFeatureType(mode.getFeatureType().toString());
        }
        else if (CameraCtrl.isHairCam(intent)) {
            SkuManager2.getInstance().selectFeatureType(BeautyMode.HAIR_DYE.getFeatureType().toString());
        }
    }
    
    /**
     * Camera permissions are required and the rest are optional. On denial, a deep-link launch
     * finishes the activity, while any other launch falls back to LauncherActivity.
     */
    private PermissionBuilder.PermissionRequest createPermissionBuilder() {
        final PermissionBuilder.PermissionRequest request = PermissionHelper.builder(this, R.string.permission_camera_fail).required(CameraCtrl.getRequiredPermissions()).optional(CameraCtrl.getOptionalPermissions());
        if (this.getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            request.finishActivityOnDeny();
        }
        else {
            request.fallbackActivity(LauncherActivity.class);
        }
        return request;
    }
    
    /**
     * Only the message differs between deep-link and other launches. OK goes through
     * handleBackPress, which reaches the base class because cameraCtrl is still null at this
     * point.
     */
    private void showUnsupportedDialog() {
        if (this.getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            new AlertDialog.Builder(this).setDefaultStyle().setMessage(R.string.Message_Dialog_Feature_Unsupport_Device).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    CameraActivity.this.handleBackPress();
                }
            }).show();
        }
        else {
            new AlertDialog.Builder(this).setDefaultStyle().setMessage(R.string.Live_Hair_Unsupport_Device).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    CameraActivity.this.handleBackPress();
                }
            }).show();
        }
    }
    
    /**
     * Takes effect only when the intent asks for live preview and the controller really is a
     * LivePreviewCameraCtrl; otherwise both flags are ignored.
     */
    protected void applyCameraOptions(final boolean b, final boolean b2) {
        if (CameraCtrl.isLivePreview(this.getIntent())) {
            final CameraUiInterface ctrl = this.cameraCtrl;
            if (ctrl instanceof LivePreviewCameraCtrl) {
                ((LivePreviewCameraCtrl)ctrl).applyOptions(b, b2);
            }
        }
    }
    
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        super.overridePendingTransition(0, 0);
    }
    
    public boolean isCameraPanelShown() {
        final CameraPanelUnit panel = this.cameraPanel;
        return panel != null && panel.isShown();
    }
    
    /**
     * Checks the bypass flag first, because cameraCtrl is never built when the bypass is set.
     */
    public boolean isLooksCategory() {
        return !this.bypassCameraFlow && this.cameraCtrl.getLiveCategory() == LiveCategoryCtrl.LiveCategory.LOOKS;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (this.bypassCameraFlow) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        Log.verbose("CameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + intent);
        // Every non-bypass result also reaches the base class before the request-specific handling
        // below.
        super.onActivityResult(requestCode, resultCode, intent);
        // 999 is the GPU benchmark started by launchGpuBenchmark
        if (requestCode != 999) {
            // When this request succeeds, the check waits 2000 ms on the main thread and finishes
            // only if the permission check passes at that moment.
            if (requestCode == 48166 && resultCode == RESULT_OK) {
                Globals.postToMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionChecker.check(CameraActivity.this).pass()) {
                            CameraActivity.this.finish();
                        }
                    }
                }, 2000L);
            }
        }
        else if (resultCode != RESULT_OK) {
            this.cameraCtrlListener.goBackAndFinish();
        }
        else if (FeatureToggle.isEnabled()) {
            this.cameraCtrl.getCameraSettings().getBeautifier().setEnabled(true, true);
        }
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        if (this.bypassCameraFlow) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        final CameraUiInterface ctrl = this.cameraCtrl;
        if (ctrl == null) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        // The controller handles the key first; only when it returns false does the base class see
        // it. onKeyUp follows the same rule.
        return ctrl.onKeyDown(keyCode, keyEvent) || super.onKeyDown(keyCode, keyEvent);
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        if (this.bypassCameraFlow) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        final CameraUiInterface ctrl = this.cameraCtrl;
        if (ctrl == null) {
            return super.onKeyUp(keyCode, keyEvent);
        }
        return ctrl.onKeyUp(keyCode, keyEvent) || super.onKeyUp(keyCode, keyEvent);
    }
    
    @Override
    public void handleBackPress() {
        // A back press already handled by the base class ends here, before the bypass check.
        if (this.isBackPressHandled()) {
            return;
        }
        if (this.bypassCameraFlow) {
            super.handleBackPress();
            return;
        }
        final CameraUiInterface ctrl = this.cameraCtrl;
        if (ctrl == null) {
            super.handleBackPress();
            return;
        }
        // When the controller refuses, the press is consumed and nothing happens.
        if (ctrl.canGoBack()) {
            super.handleBackPress();
        }
    }
    
    @Override
    protected void onCreate(final Bundle bundle) {
        int bypass;
        // Both splash checks must pass; if either fails, the rest of the camera flow is skipped
        // for the life of this instance.
        if (SplashActivity.isAppInitialized(this) && SplashActivity.isStartupComplete(this)) {
            bypass = 0;
        }
        else {
            bypass = 1;
        }
        this.bypassCameraFlow = (bypass != 0);
        if (this.bypassCameraFlow) {
            // The saved state bundle is never passed to the base class, so nothing is restored
            // from it on recreation.
            super.onCreate(null);
            return;
        }
        BeautyCircleSetup.ensureInitialized();
        // Fetching starts before the layout exists. Both results and errors go to empty consumers,
        // and the subscription is handed to addDisposable.
        this.addDisposable(MakeupImageLoader.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All).subscribe(Functions.emptyConsumer(), Functions.emptyConsumer()));
        SkuRequester.restoreSkuList();
        super.onCreate(null);
        Log.debug("CameraActivity", "Create");
        this.skipClearSession = (this.getIntent() != null && this.getIntent().getBooleanExtra("SKIP_CLEAR_SESSION_AND_BUFFER", false));
        final boolean livePreview = CameraCtrl.isLivePreview(this.getIntent());
        final boolean aiTryLook = CameraCtrl.isAiTryLook(this.getIntent());
        final boolean liveCam = CameraCtrl.isLiveCam(this.getIntent());
        final boolean shopCam = CameraCtrl.isShopCam(this.getIntent());
        final boolean hairCam = CameraCtrl.isHairCam(this.getIntent());
        final boolean extendedCam = CameraCtrl.isExtendedCam(this.getIntent());
        // Layout choice follows this priority order. Example: an intent that is both shop cam and
        // hair cam gets the shop layout. A hair cam in consultation mode falls through to the
        // plain or color-picker layout.
        if (liveCam) {
            this.setContentView(R.layout.activity_live_camera);
        }
        else if (livePreview) {
            this.setContentView(R.layout.activity_live_preview_camera);
        }
        else if (aiTryLook) {
            this.setContentView(R.layout.activity_ai_ba_try_look_camera);
        }
        else if (shopCam) {
            // Shop cam is rejected on KitKat or older only when the intent requires a newer SDK.
            // The early return leaves cameraCtrl null.
            if (CameraCtrl.requiresNewerSdk(this.getIntent()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                this.showUnsupportedDialog();
                return;
            }
            this.setContentView(R.layout.activity_shop_camera);
        }
        else if (hairCam && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            // The launched flag is set before the SDK check, so it is recorded even on devices
            // that then get the unsupported dialog.
            PreferenceHelper.setHairCamLaunched(true);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                this.showUnsupportedDialog();
                return;
            }
            this.setContentView(R.layout.activity_hair_camera);
        }
        else {
            // Hair cam in consultation mode and extended cam are also refused on KitKat or older.
            if ((hairCam || extendedCam) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                this.showUnsupportedDialog();
                return;
            }
            if (CameraFeatureUtility.ColorPicker.isEnabled()) {
                this.setContentView(R.layout.activity_camera_color_picker);
            }
            else {
                this.setContentView(R.layout.activity_camera);
            }
        }
        this.applyDeepLinkSku();
        // Unless the intent asks to keep it, the view engine buffer and the status session are
        // reset and the camera view tag is set.
        if (!this.skipClearSession) {
            ViewEngine.getInstance().release(-7L);
            StatusManager.getInstance().clearSession();
            StatusManager.getInstance().setCurrentTag("cameraView");
        }
        // The base class runs this on termination; it guards against the controller being already
        // gone.
        super.setTerminationRunnable(new Runnable() {
            @Override
            public void run() {
                if (CameraActivity.this.cameraCtrl != null) {
                    CameraActivity.this.cameraCtrl.onTerminate();
                }
            }
        });
        this.m_cameraView = (GPUImageCameraView)this.findViewById(R.id.cameraGLSurfaceView);
        // Hair cam (in consultation mode too, on the plain layout) runs the live controller, whose
        // category control shows the hair colour category alone; the makeup camera and extended
        // cam run the full-screen/picture-in-picture controller with its category control and
        // panels. LiveCameraCtrl and PipCameraCtrl are built without ctrlDependency.
        if (liveCam || hairCam) {
            // The makeup camera intent and anything else not matched above go to PipCameraCtrl,
            // which is given only the listener's goBackAndFinish method reference instead of the
            // whole listener.
            this.cameraCtrl = new LiveCameraCtrl(this, this, this.getWindow().getDecorView(), this.m_cameraView, this.cameraCtrlListener);
        }
        else if (livePreview) {
            this.cameraCtrl = new LivePreviewCameraCtrl(this, this, this.billingHelper, this.getWindow().getDecorView(), this.m_cameraView, this.cameraCtrlListener);
        }
        else if (aiTryLook) {
            this.cameraCtrl = new MakeoverCameraController(this, this, this.billingHelper, this.getWindow().getDecorView(), this.m_cameraView, this.cameraCtrlListener);
        }
        else if (shopCam) {
            this.cameraCtrl = new ShopCameraCtrl(this, this, this.billingHelper, this.getWindow().getDecorView(), this.m_cameraView, this.cameraCtrlListener);
        }
        else {
            this.cameraCtrl = new PipCameraCtrl(this, this, this.getWindow().getDecorView(), this.m_cameraView, this.cameraCtrlListener::goBackAndFinish);
        }
        // init() runs before the beautifier is configured and before the controller is registered
        // as the surface callback.
        this.cameraCtrl.init();
        if (FeatureToggle.isEnabled()) {
            this.cameraCtrl.getCameraSettings().getBeautifier().setEnabled(true, true);
        }
        // The controller receives the camera surface's holder callbacks until onDestroy removes
        // it.
        this.m_cameraView.getHolder().addCallback(this.cameraCtrl);
        this.appIndexClient = AppIndexClient.getInstance();
        // The app-index deep link is built from the package name and the camera host string; it is
        // started in onStart and ended in onStop.
        this.appIndexAction = this.appIndexClient.createAction(Uri.parse("android-app://" + this.getApplicationContext().getPackageName() + "/ymk/" + this.getResources().getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam"), this.getResources().getString(R.string.appindex_title_makeupcam), "Face Makeup Camera  - Makeover Studio");
        ConsultationModeUnit.updatePreviewVisibility(this.findViewById(R.id.consultation_mode_preview_text));
        if (ConsultationModeUnit.getBrandSetting().isPortraitMode()) {
            // Consultation configs marked portrait-only lock the screen.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setApplied(false);
        YMKApplyBaseEvent.reset();
        // Source priority is consultation, then AI recommendation, then barcode mode, then live
        // cam. For example, consultation mode wins even when AI recommendation is enabled.
        YMKApplyBaseEvent.setSource(ConsultationModeUnit.isConsultationMode() ? YMKApplyBaseEvent.Source.SHADE_FINDER_CAM : (ConsultationModeUnit.AiRecommendHelper.isRecommendationEnabled() ? YMKApplyBaseEvent.Source.AI_TRANSFER : (ExclusiveModeUnit.isBarcodeMode() ? YMKApplyBaseEvent.Source.BARCODE_SCAN : YMKApplyBaseEvent.Source.LIVE_CAM)));
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        // Cam type is written only when the intent does not fix it, no preset exists and
        // consultation mode is off.
        if (!CameraCtrl.isCamTypeFixed(this.getIntent()) && !CameraCtrl.isCamTypePreset() && !ConsultationModeUnit.isConsultationMode()) {
            EventHelper.setCamType(hairCam ? EventHelper.CamType.HAIRCAM : EventHelper.CamType.MAKEUP);
        }
        flushQuickLaunch();
        final PermissionBuilder permissionBuilder = this.createPermissionBuilder().build();
        // The granted callback runs on RxSchedulers.DEFAULT.
        permissionBuilder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(permissionBuilder) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionsGranted(CameraActivity.this, permissionBuilder);
            }
        }, RxSchedulers.DEFAULT);
        final CameraActivity activity = this;
        // The panel is built last, so it exists only when onCreate got through every earlier step;
        // setPanelVisible and isCameraPanelShown treat a null panel as hidden.
        this.cameraPanel = new CameraPanelUnit.CameraPanelUnitBuilder(this, R.dimen.t278dp, R.id.cameraPanelContainer).setOnIconClick(() -> activity.reportOneToOneIcon()).setOnLinkClick(() -> activity.startOneToOneLink()).build();
    }
    
    @Override
    protected void onNewIntent(final Intent intent) {
        if (this.bypassCameraFlow) {
            super.onNewIntent(intent);
            return;
        }
        Log.debug("CameraActivity", "NewIntent");
        super.onNewIntent(intent);
        // Permissions are requested again for each new intent. The intent reaches handleNewIntent
        // only after they are granted, so on denial the controller never sees it.
        final PermissionBuilder permissionBuilder = this.createPermissionBuilder().build();
        permissionBuilder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(permissionBuilder) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionsGranted(CameraActivity.this, permissionBuilder);
                CameraActivity.this.handleNewIntent(intent);
            }
        }, RxSchedulers.DEFAULT);
    }
    
    @Override
    protected void onPause() {
        if (this.bypassCameraFlow) {
            super.onPause();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onPause();
            return;
        }
        Log.debug("CameraActivity", "Pause");
        // The controller pauses before the pending tag is set and the panel is hidden, and the
        // base class pauses last.
        this.cameraCtrl.onPause();
        Globals.getInstance().setPendingTag("cameraView");
        this.setPanelVisible(false);
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        if (this.bypassCameraFlow) {
            super.onResume();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onResume();
            return;
        }
        // Unlike onPause, the base class resumes first here. The source event and the cleared
        // pending tag are recorded even when the controller is not ready.
        super.onResume();
        this.recordSourceEvent();
        Log.debug("CameraActivity", "Resume");
        Globals.getInstance().setPendingTag((String)null);
        // A controller that is not ready skips the camera start, the session handling and the
        // panel below.
        if (!this.cameraCtrl.isReady()) {
            return;
        }
        this.cameraCtrl.prepareResume();
        if (!this.launchGpuBenchmark()) {
            this.cameraCtrl.startCamera();
        }
        StatusManager.getInstance().setCurrentTag("cameraView");
        // The session is kept when a share page dialog exists, when the intent allows events, or
        // when the launch asked to skip clearing.
        if (!CameraRedirectPageUnit.hasSharePageDialog(this) && !EventUnit.isEventAllowed(this.getIntent()) && !this.skipClearSession) {
            StatusManager.getInstance().clearSession();
        }
        ConsultationModeUnit.refresh(this);
        // Shown only outside consultation and exclusive modes; otherwise setPanelVisible hides it.
        this.setPanelVisible(true);
    }
    
    @Override
    protected void onStart() {
        if (this.bypassCameraFlow) {
            super.onStart();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onStart();
            return;
        }
        super.onStart();
        Log.debug("CameraActivity", "Start");
        this.cameraCtrl.onStart();
        // Connecting and starting the action here is paired with ending it and disconnecting in
        // onStop.
        if (this.appIndexClient != null) {
            this.appIndexClient.connect();
            this.appIndexClient.startAction(this.appIndexAction);
        }
    }
    
    @Override
    protected void onStop() {
        if (this.bypassCameraFlow) {
            super.onStop();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onStop();
            return;
        }
        Log.debug("CameraActivity", "Stop");
        this.cameraCtrl.onStop();
        if (this.appIndexClient != null) {
            this.appIndexClient.endAction(this.appIndexAction);
            this.appIndexClient.disconnect();
        }
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        if (this.bypassCameraFlow) {
            super.onDestroy();
            return;
        }
        if (this.cameraCtrl == null) {
            super.onDestroy();
            return;
        }
        Log.debug("CameraActivity", "Destroy");
        // The surface callback is removed before the controller is destroyed and cleared.
        this.m_cameraView.getHolder().removeCallback(this.cameraCtrl);
        this.cameraCtrl.onDestroy();
        this.cameraCtrl = null;
        super.onDestroy();
    }
    
    /**
     * Passing true shows the video consultation entry unless consultation mode or exclusive mode
     * is active. Passing false, or either mode being active, hides the panel.
     */
    public void setPanelVisible(final boolean b) {
        if (this.cameraPanel == null) {
            return;
        }
        if (b && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !ExclusiveModeUnit.isActive()) {
            VideoConsultationUtility.showEntry(this.cameraPanel);
        }
        else {
            this.cameraPanel.hide();
        }
    }
}
