/*
 * Runs a live camera session for a video consultation meeting, described by the MeetingInfo
 * parcelable in the launching intent. onCreate takes one of three paths. It falls back to a bare
 * activity when app startup has not finished. It sends the user home when the meeting cannot run.
 * Otherwise it attaches a CameraCtrl to the GL camera view, resets the shared StatusManager and
 * analytics state, and asks for camera permissions. The later lifecycle, key and back callbacks
 * forward to that CameraCtrl behind the fallbackMode check. cameraCallback picks the next screen
 * when the camera closes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torletro.beautycircle.BeautyCircleSetup;
import com.torletro.clrtc.util.DeviceCapability;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.RedirectHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex.AppIndexClient;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.BenchmarkResultEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraRedirectPageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.clrtc.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExceptionHandlerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.GpuBenchmarkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.pf.common.AppContext;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.camera.GPUImageCameraView;

import java.util.Collections;
import java.util.UUID;

import w.utility.WindowStyleUtility;

/**
 * Builds on ExceptionHandlerActivity, whose support field, termination runnable, handleBackPress
 * and base onCreate are used below.
 */
public class VideoConsultationActivity extends ExceptionHandlerActivity {

    /**
     * true when the splash or the setup has not completed; the activity then skips its camera setup
     */
    private boolean fallbackMode;

    /**
     * Assigned only on the full onCreate path. It stays null in the fallback and redirect paths,
     * and onDestroy sets it back to null after release.
     */
    private CameraCtrl cameraCtrl;
    private AppIndexClient appIndexClient;
    /**
     * Created once in onCreate. It is started on the shared client in onStart and ended in onStop,
     * so connect/startAction and endAction/disconnect come in pairs.
     */
    private AppIndexClient.AppIndexAction appIndexAction;
    private GPUImageCameraView cameraView;
    /**
     * Given to StatusManager.setKey before the reset in onCreate. StatusManager.release in
     * onDestroy runs on every path.
     */
    private final String statusManagerKey = "ONE_ON_ONE_STATUS_MANAGER_KEY";

    public VideoConsultationActivity() {
    }

    /**
     * Called after super.onCreate, so the activity is created before it navigates home and
     * finishes.
     */
    private void leaveWithRedirect() {
        ActivityNavigator.navigateToHome((Context) this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before any meeting or camera setup, so when the app was entered here without the
        // splash, nothing below is created. Every later callback branches on the same flag.
        fallbackMode = !SplashActivity.isAppInitialized(this) || !SplashActivity.isStartupComplete(this);

        if (fallbackMode) {
            // Each branch passes null rather than savedInstanceState to the base, so no saved
            // state is restored.
            super.onCreate(null);
            return;
        }

        final MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        // Meeting type 2 gets through even when VideoConsultationUtility reports no usable
        // instance. With isAvailable false, type 2 continues, while any other type or a null
        // MeetingInfo redirects home.
        if (!VideoConsultationUtility.isAvailable() && (meetingInfo == null || meetingInfo.type != 2)) {
            VideoConsultationUtility.Logger.warn("VideoConsultationActivity", "enter VideoConsultationActivity using NOP instance ");
            super.onCreate(null);
            leaveWithRedirect();
            return;
        }

        // Reached when the utility is available but the intent has no MeetingInfo.
        // meetingInfo.type is dereferenced further down, so null must leave here.
        if (meetingInfo == null) {
            VideoConsultationUtility.Logger.warn("VideoConsultationActivity", "enter VideoConsultationActivity, but MeetingInfo is null");
            super.onCreate(null);
            leaveWithRedirect();
            return;
        }

        BeautyCircleSetup.ensureInitialized();

        super.onCreate(null);

        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onCreate");

        WindowStyleUtility.setImmersive(getWindow());
        this.support.setImmersiveMode(true);
        setContentView(R.layout.activity_video_consultation);

        SkuManager2.getInstance().downloadSkus(Collections.singleton(FeatureKeyProvider.getFeatureKey()));

        // Status set after setKey applies under statusManagerKey. The image id is first cleared to
        // -1, then set to the same -12 value that was given to ViewEngine.setPage.
        ViewEngine.getInstance().setPage(-12L);
        StatusManager.setKey((Object) statusManagerKey);
        StatusManager.getInstance().reset();
        StatusManager.getInstance().setCurrentImageId(-1L, (UUID) null);
        StatusManager.getInstance().setCurrentTag("cameraView");
        StatusManager.getInstance().setCurrentImageId(-12L, (UUID) null);

        // The runnable reads the cameraCtrl field only when it runs, so it sees the controller
        // assigned below. It does nothing once onDestroy has nulled the field.
        // cameraCallback.onClosed clears it.
        Runnable terminationRunnable = new Runnable() {
            @Override
            public void run() {
                if (cameraCtrl != null) {
                    cameraCtrl.onReady();
                }
            }
        };
        setTerminationRunnable(terminationRunnable);

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        // The last argument is true only for meeting type 2, the type that bypasses the
        // availability check. CameraCtrl becomes the SurfaceHolder callback after initialize, and
        // onDestroy removes it before release.
        cameraCtrl = new CameraCtrl(VideoConsultationActivity.this, this, getWindow().getDecorView(),
                cameraView, cameraCallback, meetingInfo.type == 2);
        cameraCtrl.initialize();
        cameraView.getHolder().addCallback(cameraCtrl);

        appIndexClient = AppIndexClient.getInstance();
        appIndexAction = appIndexClient.createAction(
                Uri.parse("android-app://" + getApplicationContext().getPackageName()
                        + "/ymk/" + getResources().getString(R.string.host_makeupcam)),
                getResources().getString(R.string.appindex_title_makeupcam),
                "Face Makeup Camera  - Makeover Studio");

        // These event classes keep static state. The calls clear earlier values and mark later
        // apply and promotion events as coming from the live camera.
        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setEnabled(false);
        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);
        runQuickLaunch();

        // The result is observed on the main thread. Only the granted case is acted on, by handing
        // the builder to CameraCtrl.applyPermissions.
        final PermissionBuilder permissionBuilder = createPermissionRequest().build();
        permissionBuilder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(permissionBuilder) {
            @Override
            public void onGranted() {
                CameraCtrl.applyPermissions(VideoConsultationActivity.this, permissionBuilder);
            }
        }, RxSchedulers.MAIN_THREAD);

        // The flag is written into the current intent, so later getIntent() readers see it.
        // handleNewIntent replaces the intent, and the flag is then present only if the new intent
        // carries it.
        getIntent().putExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", true);
    }

    /**
     * Called from every onResume, so the recorded source follows the latest intent set by
     * handleNewIntent.
     */
    private void trackIntentSource() {
        YMKLiveCamEvent.Source.setFromIntent(getIntent());
    }

    /**
     * Acts only when quick launch is enabled and the launch came from a deep link. It sends one
     * BenchmarkResultEvent with the push and deep-link sources, then clears the flag so a later
     * launch does not report it again.
     */
    private static void runQuickLaunch() {
        if (QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
            if (QuickLaunchPreferenceHelper.LaunchFlags.isFromDeepLink()) {
                BenchmarkResultEvent.create()
                        .setPushSource(QuickLaunchPreferenceHelper.LaunchSettings.getPushSource())
                        .setDeeplinkSource(QuickLaunchPreferenceHelper.LaunchSettings.getBenchmarkSource())
                        .send();

                QuickLaunchPreferenceHelper.LaunchFlags.clearDeeplinkFlag();
            }
        }
    }

    /**
     * Builds the camera permission request; it is requested again on every new intent.
     */
    private PermissionBuilder.PermissionRequest createPermissionRequest() {
        PermissionBuilder.PermissionRequest request = PermissionHelper
                .builder(this, R.string.permission_camera_fail)
                .permissions(CameraCtrl.getPermissions())
                .rationale(CameraCtrl.getRationales());

        // With FROM_DEEPLINK true the request ignores the launcher. Otherwise LauncherActivity is
        // named as the fallback activity.
        if (getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            request.ignoreLauncher();
        } else {
            request.fallbackActivity(LauncherActivity.class);
        }
        return request;
    }

    @Override
    protected void onStart() {
        if (fallbackMode) {
            super.onStart();
            return;
        }

        super.onStart();

        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onStart");

        cameraCtrl.start();

        // appIndexClient is null on the redirect path, where onCreate returned before fetching it.
        if (appIndexClient != null) {
            appIndexClient.connect();
            appIndexClient.startAction(appIndexAction);
        }
    }

    @Override
    protected void onResume() {
        if (fallbackMode) {
            super.onResume();
            return;
        }

        super.onResume();

        trackIntentSource();

        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onResume");

        // The pending tag is cleared here and set in onPause, so it holds
        // "VIDEO_CONSULTATION_ACTIVITY" only while this screen is paused.
        Globals.getInstance().setPendingTag((String) null);

        // If CameraCtrl is not ready yet, the resume, preview and status steps are all skipped for
        // this onResume. The termination runnable is what calls onReady.
        if (!cameraCtrl.isReady()) {
            return;
        }

        cameraCtrl.resume();

        // When quick launch is disabled, the benchmark starts, the preview is not started, and the
        // result comes back with request code 999. When quick launch is enabled, the preview
        // starts at once.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl.startPreview();
        }

        StatusManager.getInstance().setCurrentTag("cameraView");
        // The status is reset only when there is no share page dialog and the intent's event is
        // not allowed. If either check fails, the current status is kept.
        if (!CameraRedirectPageUnit.hasSharePageDialog(this)) {
            if (!EventUnit.isEventAllowed(getIntent())) {
                StatusManager.getInstance().reset();
            }
        }
    }

    @Override
    protected void onPause() {
        if (fallbackMode) {
            super.onPause();
            return;
        }

        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onPause");

        // The camera is paused and the pending tag set before super.onPause, the reverse of
        // onResume, where the base runs first.
        cameraCtrl.pause();

        Globals.getInstance().setPendingTag("VIDEO_CONSULTATION_ACTIVITY");

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (fallbackMode) {
            super.onStop();
            return;
        }

        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onStop");

        // The camera stops and the index action ends before super.onStop, mirroring the order in
        // onStart.
        cameraCtrl.stop();

        if (appIndexClient != null) {
            appIndexClient.endAction(appIndexAction);
            appIndexClient.disconnect();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VideoConsultationUtility.Logger.debug("VideoConsultationActivity", "onDestroy");
        // These two run before the fallbackMode check, so they happen on every path, including the
        // fallback and redirect ones.
        StatusManager.release();
        MakeupDataFactory.reset();
        if (fallbackMode) {
            super.onDestroy();
            return;
        }

        // If stopMeeting throws, the finally block still detaches the surface callback and
        // releases CameraCtrl. The null checks cover the redirect path, where neither was created.
        try {
            if (VideoConsultationUtility.isAvailable()) {
                VideoConsultationUtility.getInstance().stopMeeting();
            }
        } finally {
            if (cameraView != null) {
                cameraView.getHolder().removeCallback(cameraCtrl);
            }

            if (cameraCtrl != null) {
                cameraCtrl.release();
                cameraCtrl = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fallbackMode) {
            return super.onKeyDown(keyCode, event);
        }

        if (super.onKeyDown(keyCode, event)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (fallbackMode) {
            return super.onKeyUp(keyCode, event);
        }

        // CameraCtrl sees each key-up first. The base class gets the key only when handleKey
        // returns false.
        return cameraCtrl.handleKey(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void handleBackPress() {
        if (fallbackMode) {
            super.handleBackPress();
            return;
        }

        // When CameraCtrl refuses to exit, the back press is consumed and the activity stays.
        if (cameraCtrl.canExit()) {
            super.handleBackPress();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        Log.d("VideoConsultationActivity", "NewIntent");

        // The base always receives the new intent, even in fallback mode.
        super.onNewIntent(intent);

        if (fallbackMode) {
            return;
        }

        // The new intent is applied only after permission is granted: applyPermissions runs first,
        // then handleNewIntent. If permission is denied, the old intent and camera state stay.
        final PermissionBuilder permissionBuilder = createPermissionRequest().build();
        permissionBuilder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(permissionBuilder) {
            @Override
            public void onGranted() {
                CameraCtrl.applyPermissions(VideoConsultationActivity.this, permissionBuilder);
                handleNewIntent(intent);
            }
        }, RxSchedulers.MAIN_THREAD);
    }

    private void handleNewIntent(Intent intent) {
        // With IGNORE_ON_NEW_INTENT true, getIntent() keeps its old value and the camera is not
        // refreshed.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return;
        }

        setIntent(intent);
        cameraCtrl.refresh();
    }

    static {
        // Runs once per process when the class is loaded, before any instance exists, so it uses
        // the application context.
        DeviceCapability.init(AppContext.getContext(), R.raw.devices_list); // load the device capability list
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (fallbackMode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        Log.v("VideoConsultationActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On RESULT_OK the check waits 2000 ms. The activity finishes only if the permission
            // check passes at that moment; otherwise it stays open.
            case 48166: {
                if (resultCode == RESULT_OK) {
                    Globals.postToMainThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.check(VideoConsultationActivity.this).pass()) {
                                finish();
                            }
                        }
                    }, 2000L);
                }
            }
            break;

            // 999 is the benchmark request code from launchBenchmarkIfNeeded. Any result other
            // than RESULT_OK is handled as a camera close, through the same navigation as
            // onClosed.
            case 999: {
                if (resultCode != RESULT_OK) {
                    cameraCallback.onClosed();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Returns true only when it started GpuBenchmarkActivity, passing the CAMERA source as its
     * ordinal.
     */
    private boolean launchBenchmarkIfNeeded() {
        if (QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
            return false;
        }

        startActivityForResult(new Intent(getApplicationContext(), GpuBenchmarkActivity.class)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal()), 999);
        return true;
    }

    /**
     * The termination runnable is cleared first. Then the checks run in order: BACK_TARGET_FINISH
     * true just finishes; a BACK_TARGET_CLASS starts that class and finishes; a successful
     * navigateBack returns without finishing. A null intent skips straight to the redirect check.
     */
    private final CameraCtrl.CameraCallback cameraCallback = new CameraCtrl.CameraCallback() {
        @Override
        public void onClosed() {
            clearTerminationRunnable();
            Intent intent = getIntent();
            if (intent != null) {
                boolean finish = intent.getBooleanExtra(getResources().getString(R.string.BACK_TARGET_FINISH), false);
                if (finish) {
                    finish();
                    return;
                } else {
                    Class<?> classTarget = (Class<?>) intent.getSerializableExtra(getResources().getString(R.string.BACK_TARGET_CLASS));
                    if (classTarget != null) {
                        Intent intentNew = new Intent(getApplicationContext(), classTarget);
                        startActivity(intentNew);
                        finish();
                        return;
                    }
                    if (ActivityNavigator.navigateBack(VideoConsultationActivity.this)) {
                        return;
                    }
                }
            }


            // A pending redirect intent comes first, then LauncherActivity when there is no use
            // template. With a use template and no redirect, nothing new starts, but finish runs
            // in every case here.
            if (RedirectHelper.hasRedirect(VideoConsultationActivity.this)) {
                startActivity(RedirectHelper.getRedirectIntent(VideoConsultationActivity.this));
            } else if (DownloadUseUtils.getUseTemplate(VideoConsultationActivity.this) == null) {
                Intent intentNew = new Intent(getApplicationContext(), LauncherActivity.class);
                startActivity(intentNew);
            }
            finish();
        }
    };

}
