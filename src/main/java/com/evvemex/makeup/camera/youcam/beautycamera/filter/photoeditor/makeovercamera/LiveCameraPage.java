/*
 * Runs a live makeup camera screen inside a FragmentActivity and passes the host's lifecycle calls
 * on to a LiveCameraCtrl that start() builds. start() must run first. If the app has not finished
 * initializing, start() marks the page unavailable, and then most lifecycle methods return early.
 * Otherwise start() resets the shared StatusManager state, connects the controller to the GL
 * surface view, prepares app indexing and analytics, and requests camera permissions. onEnter()
 * may open a GPU benchmark activity before the camera starts. navigateBack(), reached through the
 * controller's callback, picks where the user goes when the camera closes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torletro.beautycircle.BeautyCircleSetup;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.RedirectHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex.AppIndexClient;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.BenchmarkResultEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKApplyBaseEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKClickFeatureRoomPromotionButtonEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuRequester;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraRedirectPageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.DownloadUseUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExceptionHandlerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.GpuBenchmarkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.internal.functions.Functions;

import java.util.Collections;

public class LiveCameraPage {
    private FragmentActivity activity;
    private View rootView;
    private BaseFragmentActivity.Support activitySupport;
    /**
     * Holds the helper built around the Runnable passed to setPendingAction; cancelPendingAction
     * disarms it.
     */
    private ExceptionHandlerActivity.UnexpectedTerminationHelper pendingAction;
    private LiveCameraCtrl liveCameraCtrl;
    private GPUImageCameraView cameraView;
    /**
     * Set by start() when initialization is incomplete; onResume, onEnter, onPause, onStop and
     * onDestroy then return at once.
     */
    private boolean unavailable;
    private AppIndexClient appIndexer;
    private AppIndexClient.AppIndexAction appIndexAction;

    /**
     * Given to the controller, which runs navigateBack() through it.
     */
    private final CameraCtrl.CameraCtrlListener cameraCallback = () -> navigateBack();

    public LiveCameraPage(FragmentActivity activity, View rootView) {
        this.activity = activity;
        this.activitySupport = new BaseFragmentActivity.Support(activity);
        this.rootView = rootView;
    }

    public void attachShoppingCartWidget(ShoppingCartWidget shoppingCartWidget) {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.setShoppingCartWidget(shoppingCartWidget);
        }
    }

    /**
     * Disarms any earlier helper before replacing it, so a replaced helper is not left armed.
     */
    private void setPendingAction(Runnable action) {
        cancelPendingAction();
        pendingAction = new ExceptionHandlerActivity.UnexpectedTerminationHelper(action);
    }

    private void cancelPendingAction() {
        if (pendingAction != null) {
            pendingAction.disarm();
        }
    }

    public void start() {
        // Both checks must pass. Otherwise start() returns here, liveCameraCtrl stays null, and
        // attachShoppingCartWidget and hideCameraView do nothing.
        unavailable = !(SplashActivity.isAppInitialized(activity) && SplashActivity.isStartupComplete(activity));
        if (unavailable) {
            return;
        }

        BeautyCircleSetup.ensureInitialized();

        // Fetches all makeup items in the background and ignores both the results and any errors.
        // The subscription goes into activitySupport's disposables.
        activitySupport.addDisposable(
                MakeupImageLoader.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                        .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer()));
        SkuRequester.restoreSkuList();

        // Runs before the controller is created, so any SKU type named in the intent is already
        // selected in SkuManager2 when the controller is built.
        applySkuFromIntent();

        ViewEngine.getInstance().release(-7L);

        // Resets the status first. The current image id is then set to -1, the tag to
        // "cameraView", and finally the id to -7, the same id released just above.
        StatusManager.getInstance().reset();

        StatusManager.getInstance().setCurrentImageId(-1L, null);
        StatusManager.getInstance().setCurrentTag("cameraView");
        StatusManager.getInstance().setCurrentImageId(-7L, null);

        // If the helper's action runs, it stops the camera, but only once the controller exists.
        setPendingAction(this::stopPreviewIfLive);

        cameraView = (GPUImageCameraView) rootView.findViewById(R.id.cameraGLSurfaceView);
        // The controller gets the window's decor view and this page's back callback. It starts
        // hidden and is initialized before it is registered as the surface holder's callback, so
        // it receives the GL view's surface events.
        liveCameraCtrl = new LiveCameraCtrl(
                activity, activitySupport, activity.getWindow().getDecorView(), cameraView,
                cameraCallback);
        liveCameraCtrl.setShowing(false);
        liveCameraCtrl.init();
        cameraView.getHolder().addCallback(liveCameraCtrl);

        appIndexer = AppIndexClient.getInstance();
        // Deep link to this page, built from the package name and a host string resource. The
        // action created from it is started in onResume and ended in onStop.
        String APP_INDEX_URL = "android-app://" + activity.getApplicationContext().getPackageName() + "/ymk/" + ColorUtils.getString(R.string.host_makeupcam) + "/?Type=Look_Live&SourceType=appindexing&SourceId=makeupcam";
        String APP_INDEX_CONTENT_DESC = "Face Makeup Camera  - Makeover Studio";
        appIndexAction = appIndexer.createAction(Uri.parse(APP_INDEX_URL), ColorUtils.getString(R.string.appindex_title_makeupcam), APP_INDEX_CONTENT_DESC);

        EventHelper.setOriginalLook(false);
        YMKLiveCamEvent.setLookApplied(false);

        YMKApplyBaseEvent.reset();
        YMKApplyBaseEvent.setSource(YMKApplyBaseEvent.Source.LIVE_CAM);
        YMKClickFeatureRoomPromotionButtonEvent.setPage(YMKClickFeatureRoomPromotionButtonEvent.Page.LIVE_CAM);

        reportQuickLaunch();

        // Grants go to CameraCtrl.onPermissionsGranted; denial is handled as set up in
        // createPermissionFlow.
        PermissionBuilder permission = createPermissionFlow().build();
        // A failed request is logged by RxSchedulers.IO.
        permission.request().subscribe(new PermissionBuilder.PermissionGrantedAction(permission) {
            @Override
            public void onGranted() {
                CameraCtrl.onPermissionsGranted(activity, permission);
            }
        }, RxSchedulers.IO);
    }

    private void stopPreviewIfLive() {
        if (liveCameraCtrl != null) {
            liveCameraCtrl.stopCamera();
        }
    }

    /**
     * Camera permissions are split into required and optional sets. On denial, a launch with the
     * FROM_DEEPLINK extra finishes the activity; any other launch falls back to LauncherActivity.
     */
    private PermissionBuilder.PermissionRequest createPermissionFlow() {
        PermissionBuilder.PermissionRequest pb =
                PermissionHelper.builder(
                        activity, R.string.permission_camera_fail)
                        .required(CameraCtrl.getRequiredPermissions())
                        .optional(CameraCtrl.getOptionalPermissions());

        if (activity.getIntent().getBooleanExtra("FROM_DEEPLINK", false)) {
            pb.finishActivityOnDeny();
        } else {
            pb.fallbackActivity(LauncherActivity.class);
        }
        return pb;
    }

    /**
     * Sends the CPU and GPU fps only when a benchmark has run and is still marked for reporting.
     * It then marks the result reported, so later calls to start() skip sending.
     */
    private static void reportQuickLaunch() {
        if (!QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()
                || !QuickLaunchPreferenceHelper.LaunchSettings.shouldReportBenchmark()) {
            return;
        }
        BenchmarkResultEvent.getInitialId()
                .setCpuFps(QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps())
                .setGpuFps(QuickLaunchPreferenceHelper.LaunchSettings.getGpuFps())
                .send();
        QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarkReported();
    }

    /**
     * Tries back targets in order: the finish flag in the intent, an explicit target class, then
     * ActivityNavigator. If none applies, it goes to the redirect intent or, when no template is
     * in use, to LauncherActivity, and then finishes. The pending action is disarmed first.
     */
    private void navigateBack() {
        cancelPendingAction();
        Intent intent = activity.getIntent();
        if (intent != null) {
            if (intent.getBooleanExtra(ColorUtils.getString(R.string.BACK_TARGET_FINISH), false)) {
                activity.finish();
                return;
            }

            // A class stored as a serializable extra is started in place of this screen, and this
            // activity then finishes.
            Class<?> targetClass = (Class<?>) intent.getSerializableExtra(ColorUtils.getString(R.string.BACK_TARGET_CLASS));
            if (null != targetClass) {
                Intent targetIntent = new Intent(activity.getApplicationContext(), targetClass);
                activity.startActivity(targetIntent);
                activity.finish();
                return;
            }

            // When the navigator handles the back step, this activity is left running.
            if (ActivityNavigator.navigateBack(activity)) {
                return;
            }
        }

        if (RedirectHelper.hasRedirect(activity)) {
            activity.startActivity(RedirectHelper.getRedirectIntent(activity));
        } else if (DownloadUseUtils.getUseTemplate(activity) == null) {
            Intent targetIntent = new Intent(activity.getApplicationContext(), LauncherActivity.class);
            activity.startActivity(targetIntent);
        }
        activity.finish();
    }

    private void applySkuFromIntent() {
        Intent intent = activity.getIntent();

        // Sets the feature keys to one key every time, even when there is no intent.
        SkuManager2.getInstance().setFeatureKeys(Collections.singleton(FeatureKeyProvider.getKey()));

        if(intent != null && intent.getStringExtra("SkuType") != null) {
            // Maps the deep-link type string to a BeautyMode and selects that mode's feature type.
            BeautyMode mode = BeautyMode.valueOfDeepLinkType(intent.getStringExtra("SkuType"));
            SkuManager2.getInstance().selectFeatureType(mode.getFeatureType().toString());
        }
    }

    /**
     * Starts the camera and the app-indexing action each time the host resumes.
     */
    public void onResume() {
        if (unavailable) {
            return;
        } else if (liveCameraCtrl == null) {
            return;
        }

        liveCameraCtrl.startCamera();

        if (appIndexer != null) {
            appIndexer.connect();
            appIndexer.startAction(appIndexAction);
        }
    }

    /**
     * Records the launch source even when the controller isn't ready; the resume steps below are
     * skipped in that case.
     */
    public void onEnter() {
        if (unavailable) {
            return;
        } else if (liveCameraCtrl == null) {
            return;
        }

        recordLiveCamSource();

        if (!liveCameraCtrl.isReady()) {
            return;
        }

        liveCameraCtrl.prepareResume();

        // The camera starts here only when no GPU benchmark has to run first
        if (!launchGpuBenchmark()) {
            liveCameraCtrl.startCamera();
        }

        // The status is reset again unless a share dialog or share flow is in progress, so those
        // flows keep their current state.
        if (!CameraRedirectPageUnit.hasSharePageDialog(activity)
                && !CameraCtrl.isShareFlow(activity.getIntent())) {
            StatusManager.getInstance().reset();
        }
    }

    /**
     * Returns true when it has started the benchmark activity with request code 999; the caller
     * then does not start the camera. Once a benchmark is done, it returns false and starts
     * nothing.
     */
    private boolean launchGpuBenchmark() {
        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()) {
            return false;
        }

        Intent intent =
                new Intent(activity.getApplicationContext(), GpuBenchmarkActivity.class)
                        .putExtra(
                                "TRIGGER_SOURCE",
                                GpuBenchmarkActivity.Source.CAMERA.ordinal());
        activity.startActivityForResult(intent, 999);
        return true;
    }

    private void recordLiveCamSource() {
        YMKLiveCamEvent.Source.setFromIntent(activity.getIntent());
    }

    public void onPause() {
        if (unavailable) {
            return;
        } else if (liveCameraCtrl == null) {
            return;
        }

        liveCameraCtrl.onPause();
    }

    /**
     * Ends the app-indexing action that onResume started and disconnects the client.
     */
    public void onStop() {
        if (unavailable) {
            return;
        } else if (liveCameraCtrl == null) {
            return;
        }

        liveCameraCtrl.onStop();

        if (appIndexer != null) {
            appIndexer.endAction(appIndexAction);
            appIndexer.disconnect();
        }
    }

    /**
     * Removes the surface callback before destroying the controller, then nulls it so that later
     * lifecycle calls return early.
     */
    public void onDestroy() {
        if (unavailable) {
            return;
        } else if (liveCameraCtrl == null) {
            return;
        }

        cameraView.getHolder().removeCallback(liveCameraCtrl);
        liveCameraCtrl.onDestroy();
        liveCameraCtrl = null;
    }

    /**
     * Does nothing if the controller is gone or already showing. Otherwise it stops the camera,
     * marks the controller showing, restarts the preview, and makes the root view visible.
     */
    private void revealCameraView() {
        if (liveCameraCtrl == null) {
            return;
        }

        if (liveCameraCtrl.isShowing()) {
            return;
        }

        liveCameraCtrl.stopCamera();
        liveCameraCtrl.setShowing(true);
        liveCameraCtrl.restartPreview();
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the live and sponsored flags onto the controller and whitelists the intent's SKU
     * guid. A sponsored intent applies its SKU; any other intent is passed to the controller's own
     * handler.
     */
    public void onNewIntent(Intent intent) {
        liveCameraCtrl.liveIntent = intent.getBooleanExtra("LiveCameraMode", false);
        liveCameraCtrl.sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        SkuUnit.addSkuToWhiteList(intent.getStringExtra("extra_sku_guid"));

        if (liveCameraCtrl.sponsoredMode) {
            String skuType = intent.getStringExtra("extra_sku_type");
            String skuGuid = intent.getStringExtra("extra_sku_guid");
            String skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
            String lookGuid = intent.getStringExtra("extra_look_guid");

            // Writes the sponsored extras onto the activity's own intent under the keys other code
            // reads, such as "SkuType" in applySkuFromIntent. The look guid goes under both "guid"
            // and "Guid", and the version is parsed from "38.0".
            activity
                    .getIntent()
                    .putExtra(
                            "SponsoredMode",
                            intent.getBooleanExtra("SponsoredMode", false))
                    .putExtra("version",
                            String.valueOf(TemplateConsts.parseVersion("38.0")))
                    .putExtra("SkuGuid", skuGuid)
                    .putExtra("SkuItemGuid", skuItemGuid)
                    .putExtra("SkuType", skuType)
                    .putExtra("guid", lookGuid)
                    .putExtra("Guid", lookGuid);

            liveCameraCtrl.prepareSponsoredMode();
            liveCameraCtrl.applySponsoredSku();
        } else {
            liveCameraCtrl.handleSkuIntent(intent);
        }

        revealCameraView();
    }

    /**
     * Does the reverse of revealCameraView. It stops the camera, marks the controller hidden, and
     * removes the root view from layout with GONE.
     */
    public void hideCameraView() {
        if (liveCameraCtrl == null) {
            return;
        }

        liveCameraCtrl.stopCamera();
        liveCameraCtrl.setShowing(false);

        rootView.setVisibility(View.GONE);
    }
}
