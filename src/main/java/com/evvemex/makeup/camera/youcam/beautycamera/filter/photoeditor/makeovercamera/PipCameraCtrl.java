/*
 * Runs a live-makeup camera screen that can fill the screen or shrink into a picture-in-picture
 * panel. Lifecycle calls and preview-surface callbacks set three atomic flags (resumed, visible,
 * surfaceReady). Camera open, reopen, preview start and stop are posted to a private
 * HandlerThread, and openCamera goes ahead only when all three flags are true. After opening, the
 * preview size comes from stored benchmark data and frames go to the live makeup control of
 * MakeupCamKernel, while layout work goes back to a main-looper handler that also fills debug text
 * views. Category and tab choices replace the fragment in the panel container, and setUiMode
 * resizes the root view and its draggable ancestor using the preview rectangle that layoutPreview
 * publishes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableLiveView;
import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.DraggableView;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.OutputSizeFilter;
import com.torletro.clgpuimage.render.FrameRateListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKMakeupStayTimeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.LiveDemoConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.engine.EngineProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CloudBenchmark;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopEventUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.SkuItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.IntentExtras;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.GpuBenchmarkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraPanelFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeShadowPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.pip.CameraPanelUIControl;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.debug.DebugFlags;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.FocusController;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.TouchEventHandler;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import w.Resolution;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import android.util.Size;
import w.dialogs.AlertDialog;

/**
 * Holds the camera, the current panel and the layout mode for one screen; the static fields here
 * are shared by every instance in the process.
 */
public final class PipCameraCtrl extends CameraUiInterface {
    // Camera area padding computed for full screen mode
    @Nullable
    private static Rect fullScreenRect;
    // Identity
    public static final UUID instanceId = UUID.randomUUID();

    // Dialog
    private static final AtomicBoolean dialogShowing = new AtomicBoolean(false);

    /**
     * Static, so renderFpsListener schedules the low-fps hint at most once per process, however
     * many instances exist.
     */
    private static boolean performanceHintPending = true;

    /**
     * A single worker thread named CameraCtrl; camera open and stop in this class go through
     * CameraThread instead.
     */
    public static final ExecutorService cameraExecutor = Executors.newSingleThreadExecutor(ThreadFactories.named
            ("CameraCtrl"));
    /**
     * Endless iterator over the delays 0, 3, 5 and 10; the static block leaves it just past the
     * stored timer delay.
     */
    private static final Iterator<Integer> delayCycle;
    /**
     * Endless iterator of flash-mode name and icon pairs; defaultFlashPair and openCamera both
     * move it forward to a given mode, so its position is shared state.
     */
    static private final Iterator<Pair<String, Integer>> flashModeCycle;

    // Containers & Managers
    @NonNull
    private final FragmentActivity activity;
    @NonNull
    private final BaseSupport baseSupport;
    @NonNull
    private final View rootView;
    @NonNull
    private final GPUImageCameraView previewView;
    /**
     * May be null, in which case leaveCamera only sends the stay-time event.
     */
    @Nullable
    private final BackHandler backHandler;
    @NonNull
    private final AsyncTaskHelper asyncHelper;
    /**
     * Main-looper handler: posted runnables run as usual, and messages carrying a what code go to
     * MessageHandler, which fills the debug text views.
     */
    @NonNull
    private final Handler handler;
    /**
     * Enabled in startCamera only when quick launch is on, and disabled in every onPause.
     */
    @NonNull
    private final LocationHelper locationHelper;
    @NonNull
    private final LiveCategoryCtrl categoryCtrl;
    /**
     * Background thread where camera open, reopen, preview start and stop run, in the order they
     * are posted.
     */
    @NonNull
    private final CameraThread cameraThread;
    /**
     * Owns preview rendering and the live makeup control; getCameraSettings returns this same
     * object.
     */
    @NonNull
    private final MakeupCamKernel kernel;
    // Flags
    private boolean flashSupported;
    /**
     * Flipped by setFlashPair each time a flash pair is applied.
     */
    private boolean restartNeeded;
    private boolean hasMeteringAreas;
    /**
     * Set by configurePreviewSize when the chosen preview is 640x480 or its estimated fps is
     * negative; renderFpsListener reads it to decide on the performance hint.
     */
    private boolean lowResDevice;
    // Views
    private View cameraArea;
    @Nullable
    private View panelContainer;
    @Nullable
    private View categoryContainer;
    private FocusAreaView focusAreaView;
    // Current camera
    private Camera camera;
    /**
     * Id of the opened camera; configureOrientation and LiveMakeupCtrl.setCamera read it, so it is
     * assigned before either runs.
     */
    private int cameraId;
    // Preview
    @Nullable
    private OutputSizeFilter previewFilter;

    /**
     * Created in initViews; applyCameraParams gives it the camera and stopCamera takes it away
     * again.
     */
    private TouchEventHandler touchHandler;
    @Nullable
    private CameraZoomView zoomView;
    /**
     * setPanel sets this before its fragment transaction runs, so it can name a panel not yet on
     * screen; the first applyCategory in initViews sets it before onBackPressed can read it.
     */
    private LiveBaseFragment currentPanel;
    private View draggablePanelContainer;
    private boolean uiLocked;
    private View uiContainer;
    private LiveCategoryCtrl.TabCategory currentTab;
    private LiveCategoryCtrl.LiveCategory currentCategory;
    private GestureTouchListener touchListener;
    private FlingGestureListener flingListener;
    private BroadcastReceiver cameraButtonReceiver;
    @NonNull
    private Display display;
    private LiveMakeupBenchmark.Result benchmarkResult;
    /**
     * Written from the preview filter's output-size callback; true only when both output
     * dimensions are positive.
     */
    private volatile boolean outputValid;
    /**
     * Set by the first failed Camera.open that schedules a retry; later failures show the timeout
     * dialog instead.
     */
    private volatile boolean cameraOpenRetried;
    /**
     * Attached on the first preview frame and detached in stopCamera, so it only reports while a
     * camera is running.
     */
    private final FrameRateListener renderFpsListener = new FrameRateListener() {
        @Override
        public void onFrameRate(float fps) {
            // The fps reaches the debug text view only when debug info or the demo fps display is
            // on.
            if (TestConfigHelper.getInstance().isDebugInfoEnabled() || LiveDemoConfigHelper.getInstance().isFpsShown()) {
                sendFps(fps);
            }
            // For example, 8 fps on a device whose preview was 640x480 brings up the hint; at 10
            // fps or more, or on other devices, nothing happens.
            if (fps < 10 && lowResDevice && !dialogShowing.get()) {
                if (performanceHintPending) {
                    // Cleared before posting, so later slow frames cannot queue another hint.
                    performanceHintPending = false;
                    // showPerformanceHint builds an AlertDialog, so it is run through
                    // runOnMainThread.
                    Globals.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showPerformanceHint(true);
                        }
                    });
                }
            }
        }
    };

    // Opens the event panel once the event query of the launching intent is done
    private final Runnable panelEnterAction = new Runnable() {
        @Override
        public void run() {
            // Opens the event panel only with permissions granted, the menu panel showing and the
            // event panel enabled in user preferences.
            if (PermissionChecker.of(activity).pass() && currentPanel instanceof CameraPanelFragment
                    && UserPreferences.getInstance().isEventPanelEnabled()) {
                ((CameraPanelFragment) currentPanel).openEventPanel();
            }
        }
    };

    /**
     * Run once at the end of a successful openCamera and then replaced by a no-op, so a queued
     * action fires at most once.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    private Runnable pendingAction = Runnables.doNothing();
    /**
     * Completion of the stop posted in onPause; onDestroy waits on it before quitting
     * cameraThread.
     */
    @Nullable
    private Completable pendingStop;
    /**
     * Atomic because openCamera reads these on the camera thread while lifecycle and surface
     * callbacks write them.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean visible = new AtomicBoolean(false);
    /**
     * Set only in surfaceCreated while resumed and visible; cleared on pause and when the surface
     * is destroyed.
     */
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private long startTime = -1;
    private long lastPostTime = -1;
    // Previous UI Mode
    private UIMode appliedUiMode = UIMode.FULL_SCREEN;
    /**
     * Last mode and scale applied by applyUiMode. They start equal to uiMode and uiScale, so
     * calling applyUiMode with the defaults changes nothing.
     */
    private float appliedScale = 1f;
    /**
     * When set, the next startCamera closes the current base panel and clears the flag; if the
     * panel is not a CameraBasePanel, the flag stays set.
     */
    private boolean pendingPanelReturn;

    /**
     * Assignment order matters: rootView is set before the Handler is built, because
     * MessageHandler looks up its text views through findView while it is constructed, and before
     * LiveCategoryCtrl, which receives a view from findView.
     */
    public PipCameraCtrl(
            @NonNull final FragmentActivity activity,
            @NonNull final BaseSupport baseSupport,
            @Nullable final View parent,
            @NonNull GPUImageCameraView previewView,
            @Nullable final BackHandler backHandler) {
        this.activity = activity;
        this.baseSupport = baseSupport;
        this.rootView = parent;
        this.previewView = previewView;
        this.backHandler = backHandler;
        asyncHelper = baseSupport.getDialogLock();
        handler = new Handler(Looper.getMainLooper(), new MessageHandler());
        locationHelper = new LocationHelper(activity, null);
        categoryCtrl = new LiveCategoryCtrl(findView(R.id.liveCameraCategoryContainer), this, activity);
        cameraThread = new CameraThread(this);
        // apply is overridden so each two-argument apply result is bound to an
        // EffectResultListener for the requesting class, which refreshes the eye-shadow color
        // picker on success when that class is CameraPanelFragment.
        kernel = new MakeupCamKernel(previewView, EngineProvider.get(), GPUImage.ScaleType
                .CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> apply(
                    Class<?> owner,
                    ApplyEffectCtrl.ApplyEffectRequest request) {
                return FutureBinder.bind(super.apply(owner, request), new EffectResultListener(owner));
            }
        };
        // Debug, forced-face and test-item settings come from TestConfigHelper; a null item config
        // passes null as the test item.
        kernel.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugInfoEnabled());
        kernel.getLiveMakeupCtrl().setFaceEnabled(TestConfigHelper.getInstance().isForceFaceEnabled());
        TestConfigHelper.ItemConfig itemConfig = TestConfigHelper.getInstance().getItemConfig();
        kernel.getLiveMakeupCtrl().setTestItem(itemConfig != null ? itemConfig.getValue() : null);
    }

    /**
     * Searches inside rootView only, which is why draggable_panel_container is fetched through
     * activity.findViewById instead.
     */
    private <V extends View> V findView(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Sends the BACK stay-time event first, then hands control to the back handler if there is
     * one.
     */
    private void leaveCamera() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        if (backHandler != null) { backHandler.onBack(); }
    }

    /**
     * Re-reads the launch extras. Unless KEEP_CURRENT_SETTING is true, makeup data is reset and
     * the panel moves to the category built from SkuType, SkuGuid and subType. With the flag set,
     * the category changes only in consultation mode, and with a null bundle.
     */
    @Override
    public void onNewIntent() {
        Bundle activityExtras = activity.getIntent().getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String guid = "";
        boolean open = false;
        if (activityExtras != null) {
            open = activityExtras.getBoolean("KEEP_CURRENT_SETTING", false);
            String from = activityExtras.getString("SkuType", "");
            guid = activityExtras.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(from);
        }
        if (!open) {
            Bundle bundle = new Bundle();
            // The bundle tells the new panel that it was opened from onNewIntent.
            bundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);
            MakeupDataFactory.reset();
            if (currentPanel instanceof CameraBasePanel) {
                // A different beauty mode needs the open panel closed: the new category is shown
                // from the enter runnable set on that panel before triggerClose is called.
                if (currentPanel.getBeautyMode() != beautyMode) {
                    // Copied into final locals so the anonymous runnable can capture them.
                    final BeautyMode finalBeautyMode = beautyMode;
                    final String finalGuid = guid;
                    ((CameraBasePanel) currentPanel).setEnterRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showCategory(
                                    LiveCategoryCtrl.LiveCategory.fromMode(
                                            finalBeautyMode,
                                            activity.getIntent(),
                                            IntentExtras.getIntentStringOrDefault(activity, "subType", ""),
                                            finalGuid),
                                    bundle);
                            applyUiMode();
                        }
                    });
                    ((CameraBasePanel) currentPanel).triggerClose();
                } else {
                    // Same beauty mode: the panel stays and only refreshes its content.
                    currentPanel.refresh();
                    applyUiMode();
                }
            } else {
                showCategory(
                        LiveCategoryCtrl.LiveCategory.fromMode(
                                beautyMode,
                                activity.getIntent(),
                                IntentExtras.getIntentStringOrDefault(activity, "subType", ""),
                                guid),
                        bundle);
                // After the switch, only a CameraPanelFragment panel is refreshed.
                if (currentPanel instanceof CameraPanelFragment) {
                    currentPanel.refresh();
                }
                applyUiMode();
            }
        } else if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            // With KEEP_CURRENT_SETTING set, both the launch flag and ConsultationModeUnit must
            // report consultation mode before the category changes.
            if (ConsultationModeUnit.getInstance().isConsultationMode()) {
                showCategory(
                        LiveCategoryCtrl.LiveCategory.fromMode(
                                beautyMode,
                                activity.getIntent(),
                                IntentExtras.getIntentStringOrDefault(activity, "subType", ""),
                                guid),
                        null);
            }
        }
    }

    /**
     * Applies the category, records MAKEUP as the current tab when the category belongs to it,
     * then marks the category selected in the bar; categories of other tabs leave currentTab as it
     * was.
     */
    private void showCategory(LiveCategoryCtrl.LiveCategory category, Bundle bundle) {
        applyCategory(category, bundle);
        if (category.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
        categoryCtrl.selectCategory(category);
    }

    /**
     * Order matters: the fling listener must exist before initViews passes it to
     * GestureTouchListener, and initViews must create touchHandler, touchListener and
     * focusAreaView before bindListeners and the final setTouchEventHandler use them.
     */
    @Override
    public void init() {
        Log.d("CameraCtrl", "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        initFlingListener();
        initViews();
        bindListeners();
        registerCameraButton();

        Log.d("CameraCtrl", "setIntentFromCamera to false");
        // Clears the flags and image list that mark an intent as coming from a camera screen.
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setIntentFromLiveCamera(false);
        StatusManager.getInstance().setImageIdList(Collections.<String>emptyList());

        MakeupDataFactory.reset();
        // Runs after the makeup data reset so the stored face-reshaper and eye-enlarger
        // intensities are applied on a fresh state.
        applyBeautyParams();
        getCameraSettings().getLiveMakeupCtrl().setTouchEventHandler(touchHandler);
    }

    @Override
    public void onStart() {
        Log.d("CameraCtrl", "Start");
        // Refreshes quickLaunchEnabled before startCamera reads it.
        applyQuickLaunch();
        // panelEnterAction runs once the event query for the launch intent finishes.
        EventUnit.queryEventThen(activity.getIntent(), panelEnterAction);
        focusAreaView.onStart();
    }

    @Override
    public void startCamera() {
        Log.d("CameraCtrl", "Resume");

        // Fills the launch settings from the cloud benchmark on the first resume that has camera
        // permission; later calls only refresh CameraFeatures.
        ensureBenchmark(activity);

        // Clears a stale autofocus flag; while it is set, onKeyDown swallows the back key.
        LiveMakeupCtrl.setFocusMoving(false);

        // Both flags are set before any start, because openCamera and surfaceCreated require them.
        resumed.set(true);
        visible.set(true);

        getCameraSettings().getLiveMakeupCtrl().onResume();

        // If the surface already exists, the open is posted now. Otherwise the preview is hidden
        // and its visibility toggled, and the start comes from surfaceCreated, which sees the
        // flags set above.
        if (surfaceReady.get()) {
            cameraThread.postStartCamera();
        } else {
            setPreviewAlpha(false);
            previewView.setVisibility(View.INVISIBLE);
            previewView.setVisibility(View.VISIBLE);
        }
        if (quickLaunchEnabled) {
            locationHelper.setEnabled(true);
        }

        if (pendingPanelReturn) {
            if (currentPanel instanceof CameraBasePanel) {
                pendingPanelReturn = false;
                ((CameraBasePanel) currentPanel).triggerClose();
            }
        }

        // The screen is kept on while resumed and released again in onPause.
        previewView.setKeepScreenOn(true);
    }

    @Override
    public void onPause() {
        Log.d("CameraCtrl", "Pause");
        CameraUtils.restoreActivity(activity);

        locationHelper.setEnabled(false);
        // The stop runs on cameraThread after any open already queued there, and its Completable
        // is kept so onDestroy quits the thread only after the camera is released.
        pendingStop = cameraThread.postStopCamera(this);
        // With these flags cleared, any openCamera that runs later returns early.
        resumed.set(false);
        visible.set(false);
        surfaceReady.set(false);
        zoomView.setCamera(null);

        // The preview stays transparent until the preview callback shows it again after a frame
        // has been drawn.
        setPreviewAlpha(false);
        // Drops buffered frames before the makeup control pauses, so no old frame is processed
        // after resume.
        getCameraSettings().getLiveMakeupCtrl().clearFrames();
        getCameraSettings().getLiveMakeupCtrl().onPause();

        previewView.setKeepScreenOn(false);
    }

    @Override
    public void onStop() {
        Log.d("CameraCtrl", "Stop");
        focusAreaView.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("CameraCtrl", "Destroy");
        // When a stop was posted, the thread is quit from its completion callback; quitting at
        // once could drop the queued stop and leave the camera unreleased.
        if (pendingStop != null) {
            pendingStop.subscribe(new Action() {
                @Override
                public void run() {
                    cameraThread.quit();
                }
            });
        } else {
            cameraThread.quit();
        }
        // Pairs with the registration in init; skipping it would leak the receiver.
        activity.unregisterReceiver(cameraButtonReceiver);
        getCameraSettings().getLiveMakeupCtrl().onDestroy();
    }

    /**
     * Returns true for camera, enter and both volume keys, marking those key-ups handled; every
     * other key reports false.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume and camera key-downs are consumed. Back is consumed only while autofocus is
        // moving, the flag set by the back camera's focus-move callback, so a back press during a
        // focus sweep is ignored.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (LiveMakeupCtrl.isFocusMoving()) {
                    return true;
                } else {
                    return false;
                }
            default:
                // Pass all through
                return false;
        }
    }

    /**
     * If the panel does not handle back, the screen is left and true is returned. If the panel
     * does handle it, the result is true, except for a CameraBasePanel, where tryHandleBack
     * decides.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;
        if (!currentPanel.onBackPressed()) {
            leaveCamera();
            handled = true;
        } else {
            handled = true;
            if (currentPanel instanceof CameraBasePanel) {
                CameraBasePanel panel = (CameraBasePanel) currentPanel;
                handled = panel.tryHandleBack();
            }
        }
        return handled;
    }

    /**
     * A surface created while paused or hidden is not marked ready, so startCamera then takes its
     * toggle path and waits for the next surfaceCreated.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraCtrl", "surfaceCreated");
        if (resumed.get() && visible.get()) {
            surfaceReady.set(true);
            cameraThread.postStartCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("CameraCtrl", "surfaceChanged");
    }

    /**
     * Stops the camera on cameraThread without keeping the Completable, unlike onPause, and hides
     * the preview until frames arrive again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("CameraCtrl", "surfaceDestroyed");
        surfaceReady.set(false);
        cameraThread.postStopCamera(this);
        setPreviewAlpha(false);
    }

    private void setPreviewAlpha(boolean show) {
        if (show) {
            previewView.setAlpha(1f);
        } else {
            previewView.setAlpha(0f);
        }
    }

    /**
     * Flings are passed to whichever panel is current; they are ignored before one is set.
     */
    private void initFlingListener() {
        flingListener = new FlingGestureListener() {
            @Override
            public void onFling(FlingGestureListener.Direction direction) {
                if (currentPanel != null) {
                    currentPanel.onFling(direction);
                }
            }
        };
    }

    /**
     * Looks up the views, wires the category bar and the capture button, and shows the start
     * category taken from the launch extras.
     */
    private void initViews() {
        focusAreaView = findView(R.id.focusAreaView);
        cameraArea = findView(R.id.CameraArea);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        zoomView = findView(R.id.cameraZoomView);
        // FocusController and focusAreaView are shared by tap-to-focus and the gesture listener
        // built next.
        touchHandler = new TouchEventHandler(new FocusController(activity), focusAreaView);
        touchListener = new GestureTouchListener(activity, touchHandler, zoomView, flingListener);
        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabCategorySelected(LiveCategoryCtrl.TabCategory tc) {
                switchTab(tc, true);
            }

            @Override
            public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                applyCategory(category, null);
            }
        });
        panelContainer = findView(R.id.cameraPanelContainer);
        // The media buttons area takes a picture through the shared kernel.
        findView(R.id.cameraMediaButtons).setOnClickListener(view -> LiveCameraCtrl.takePicture(activity, kernel));

        // With neither a known SkuType nor a SkuGuid the screen starts on NONE; otherwise the
        // category comes from the mode, the intent, subType and the guid.
        Bundle extras = activity.getIntent().getExtras();
        String skuType = "";
        String guid = "";
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        if (extras != null) {
            skuType = extras.getString("SkuType", "");
            guid = extras.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        }
        // Event and look guids are cleared each time the views are built, so values from an
        // earlier session do not carry over.
        ShopEventUtils.setEventGuid("");
        ConsultationLookHowToUnit.setLookGuid("");
        LiveCategoryCtrl.LiveCategory startCategory = beautyMode == BeautyMode.UNDEFINED && TextUtils.isEmpty(guid) ? LiveCategoryCtrl.LiveCategory.NONE :
                LiveCategoryCtrl.LiveCategory.fromMode(
                        beautyMode,
                        activity.getIntent(),
                        IntentExtras.getIntentStringOrDefault(activity, "subType", ""),
                        guid);

        // applyCategory shows the panel and selectCategory marks it in the bar; unlike
        // showCategory, currentTab is left null here.
        applyCategory(startCategory, null);
        categoryCtrl.selectCategory(startCategory);

        // The debug container that MessageHandler writes to is shown only in debug-info mode.
        if (TestConfigHelper.getInstance().isDebugInfoEnabled()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * currentTab is assigned only after the switch, so applyCategory inside compares the
     * category's tab with the previous tab. MAKEUP shows the menu panel without changing
     * currentCategory; any other tab value only updates currentTab.
     */
    private void switchTab(@NonNull LiveCategoryCtrl.TabCategory tab, boolean fromClick) {
        switch (tab) {
            case MAKEUP:
                setPanel(categoryCtrl.getMenuPanel());
                setLeaveExclusiveOnResume(false);
                break;
            case LOOKS:
                applyCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case EFFECTS:
                // The effect event is logged only for user clicks, not for tab changes made in
                // code.
                if (fromClick) {
                    new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory()).send();
                }
                applyCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            default:
                break;
        }
        currentTab = tab;
    }

    /**
     * Does nothing when both the tab and the category already match, so repeated selections do not
     * rebuild the panel. Otherwise it records the category, creates a fresh panel, hands it the
     * bundle (possibly null) and shows it.
     */
    private void applyCategory(LiveCategoryCtrl.LiveCategory category, @Nullable final Bundle arguments) {
        if (category.getTabCategory() == currentTab && category == currentCategory) {
            return;
        }
        currentCategory = category;
        final LiveBaseFragment panel = categoryCtrl.createPanel(currentCategory, false);
        panel.applyBundle(arguments);
        if (panel instanceof CameraBasePanel) {
            final CameraBasePanel basePanel = (CameraBasePanel) panel;
            // Each base panel gets resetCategory as its enter runnable, which brings back the
            // makeup menu.
            basePanel.setEnterRunnable(new Runnable() {
                @Override
                public void run() {
                    resetCategory();
                }
            });
        }
        setPanel(panel);
        // Panels other than the menu panel reset the leave-exclusive state.
        if (!(panel instanceof CameraPanelFragment)) {
            setLeaveExclusiveOnResume(false);
        }
        // For eye shadow, the panel container is invalidated 550 ms later on the main thread; the
        // null check is needed because panelContainer is nullable.
        if (currentCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (panelContainer != null) {
                        panelContainer.invalidate();
                    }
                }
            }, 550);
        }
    }

    /**
     * Setting NONE first means the next applyCategory for a real category is not skipped;
     * switchTab then shows the menu panel without counting as a click.
     */
    private void resetCategory() {
        currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        switchTab(LiveCategoryCtrl.TabCategory.MAKEUP, false);
    }

    /**
     * Registering for surface events is what drives camera start and stop through surfaceCreated
     * and surfaceDestroyed; touches on the focus overlay go to the gesture listener.
     */
    private void bindListeners() {
        previewView.getHolder().addCallback(this);
        focusAreaView.setOnTouchListener(touchListener);
        touchHandler.setListener(new TouchEventHandler.Listener() {
            @Override
            public void onTap(PointF point) {

            }

            @Override
            public void onFocusStart() {

            }

            @Override
            public void onFocusSucceeded() {

            }

            @Override
            public void onFocusFailed() {

            }
        });
    }

    /**
     * Registered in init and unregistered in onDestroy, so the two calls must stay paired for each
     * instance.
     */
    private void registerCameraButton() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        cameraButtonReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_CAMERA_BUTTON.equals(intent.getAction())) {

                }
            }
        };
        activity.registerReceiver(cameraButtonReceiver, intentFilter);
    }

    private void setRestartNeeded(boolean flag) {
        restartNeeded = flag;
    }

    /**
     * The starting facing comes from the stored preference; openCamera saves it back before
     * opening, then replaces it with the facing of the camera actually opened.
     */
    private boolean useBackCamera = PreferenceHelper.isBackCameraPreferred();

    static {
        // Static initialization runs in textual order, so this block fills both cycles before
        // defaultFlashMode below calls defaultFlashPair.
        Iterable<Integer> delays = Iterables.cycle(0, 3, 5, 10);
        // The loop below reads values until one equals the stored delay (compared as int); with 5
        // stored it reads 0, 3 and 5, and the next call returns 10.
        delayCycle = delays.iterator();
        // Advance the delay cycle to the stored delay
        while (delayCycle.next() != PreferenceHelper.getTimerDelay()) ;
        Iterable<Pair<String, Integer>> modes = Iterables
                .cycle(
                        Pair.create("auto", R.drawable.image_selector_camera_flash_auto),
                        Pair.create("on", R.drawable.image_selector_camera_flash),
                        Pair.create("off", R.drawable.image_selector_camera_flash_off),
                        Pair.create("torch", R.drawable.image_selector_camera_torch));
        // Cycle order is auto, on, off, torch, each paired with its icon resource.
        flashModeCycle = modes.iterator();
    }

    private static int defaultFlashIndex = -1;

    /**
     * Moves flashModeCycle forward until it reaches the pair whose name equals the stored flash
     * mode, then returns a new pair with that name and its icon. With "off" stored, the iterator
     * is left so that next() gives "torch".
     */
    private static Pair<String, Integer> defaultFlashPair() {
        String mode = PreferenceHelper.getFlashMode();
        Pair<String, Integer> pair;
        while (!mode.equals((pair = flashModeCycle.next()).first)) ;
        return Pair.create(mode, pair.second);
    }

    /**
     * Must stay below the static block, because it needs flashModeCycle to be assigned.
     */
    private static final Pair<String, Integer> defaultFlashMode = defaultFlashPair();
    /**
     * Static, so the chosen flash mode is shared by all instances and survives reopening the
     * camera.
     */
    private static Pair<String, Integer> currentFlashMode = defaultFlashMode;
    /**
     * True when the stored timer delay is nonzero; applyQuickLaunch passes it to
     * touchHandler.setFlashEnabled.
     */
    private boolean flashEnabled = PreferenceHelper.getTimerDelay() != 0;

    /**
     * Records the pair, saves its mode name to preferences and flips restartNeeded.
     */
    private void setFlashPair(Pair<String, Integer> flashPair) {
        currentFlashMode = flashPair;
        PreferenceHelper.setFlashMode(currentFlashMode.first);
        boolean wasFlashSupported = flashSupported;
        setRestartNeeded(!restartNeeded);
    }

    /**
     * Posted to the main handler and wrapped by PermissionChecker. Both buttons clear the
     * focus-moving flag, so back is no longer swallowed, and queue a camera reopen on
     * cameraThread.
     */
    @SuppressWarnings("unchecked")
    private void showTimeoutDialog() {
        handler.post(PermissionChecker.wrap(PermissionChecker.of(activity), new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setDefaultStyle()
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                LiveMakeupCtrl.setFocusMoving(false);
                                cameraThread.postReopenCamera();
                            }
                        })
                        .setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                LiveMakeupCtrl.setFocusMoving(false);
                                cameraThread.postReopenCamera();
                            }
                        })
                        .setMessage(R.string.camera_take_picture_time_out)
                        .show();
            }
        }));
    }

    /**
     * Runs on cameraThread through postReopenCamera. Hiding the preview is sent to the UI thread,
     * while stop, frame clearing and open run here in order; openCamera still returns early unless
     * resumed, visible and surfaceReady are all set.
     */
    private void reopenCamera() {
        Log.d("CameraCtrl", "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewAlpha(false);
            }
        });
        stopCamera();
        if (getCameraSettings().getLiveMakeupCtrl() != null) {
            getCameraSettings().getLiveMakeupCtrl().clearFrames();
        }
        openCamera();
    }

    /**
     * Shows the hint only when the device is low-performance or ok is true, and only if the
     * do-not-ask box was never ticked. getAndSet makes a second call return while dialogShowing is
     * set; ticking the box stores the preference that blocks future hints.
     */
    private synchronized void showPerformanceHint(boolean ok) {
        boolean pass = PreferenceHelper.getBoolean(
                "HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false);
        if ((CameraFeatures.isLowPerformance() || ok) && !pass) {
            if (dialogShowing.getAndSet(true)) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .enableCheckBox()
                    .setMessage(R.string.camera_live_makeup_warning_message)
                    .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                    .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            if (isChecked) {
                                PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                            }
                        }
                    })
                    .show();
        }
    }

    @Override
    public boolean hasPermissions() {
        // Checks the same two permissions that requiredPermissions lists.
        return PermissionBuilder.hasPermissions(activity, requiredPermissions());
    }

    /**
     * Builds a new list on each call, holding camera and external-storage write.
     */
    public static Collection<String> requiredPermissions() {
        Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    /**
     * Acts only when the request included fine location and it is now granted; any exception from
     * the check is swallowed.
     */
    public static void handlePermissionResult(
            Context context,
            PermissionBuilder permissionBuilder) {
        if (permissionBuilder.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                if (PermissionBuilder.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    QuickLaunchPreferenceHelper.setLocationGranted(true);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Called from onStart, so the quick-launch setting is re-read each time before startCamera
     * decides whether to enable location.
     */
    private void applyQuickLaunch() {
        touchHandler.setFlashEnabled(flashEnabled);
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    }

    /**
     * Returns true only when it fills the launch settings from a cloud benchmark result during
     * this call. If the benchmark is already done or camera permission is missing, it refreshes
     * CameraFeatures and returns false; with no cloud result it returns false without refreshing.
     */
    public static boolean ensureBenchmark(Context context) {
        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone() ||
                !PermissionBuilder.hasPermission(context, Manifest.permission.CAMERA)) {
            CameraFeatures.refresh();
            return false;
        }
        CloudBenchmark.BenchmarkResult benchmarkResult = CloudBenchmark.getResult();
        if (benchmarkResult == null) {
            return false;
        }
        QuickLaunchPreferenceHelper.LaunchSettings.setBenchmarkSource(benchmarkResult.source);
        CloudBenchmark.DeviceModel deviceModel = benchmarkResult.model;
        // expected is the preview pixel count; for a 1280x720 model it is 921600.
        Size previewSize = new Size(deviceModel.res_width, deviceModel.res_height);
        float expected = previewSize.getWidth() * previewSize.getHeight();
        // The first argument picks the estimate: 1 gives cpuResult and 0 gives gpuResult, both
        // from the model's fps and pixel count.
        final LiveMakeupBenchmark.Result cpuResult = CameraUtils
                .estimateBenchmark(1, deviceModel.fps, expected);
        final LiveMakeupBenchmark.Result gpuResult = CameraUtils
                .estimateBenchmark(0, deviceModel.fps, expected);

        GpuBenchmarkActivity.Params.Builder builder = new GpuBenchmarkActivity.Params.Builder();
        GpuBenchmarkActivity.Params params = builder
                .setPreviewSize(previewSize)
                .setCpuFps(deviceModel.cpu_fps)
                .setGpuFps(deviceModel.fps)
                .setCpuScore(CameraUtils.toScore(cpuResult))
                .setGpuScore(CameraUtils.toScore(gpuResult))
                .build();
        // The CPU estimate becomes the front-camera setting and the GPU estimate the back-camera
        // setting.
        QuickLaunchPreferenceHelper.LaunchSettings.setFrontCameraSetting(CameraUtils.toSettingString(cpuResult));
        QuickLaunchPreferenceHelper.LaunchSettings.setBackCameraSetting(CameraUtils.toSettingString(gpuResult));
        saveBenchmarkParams(params);
        QuickLaunchPreferenceHelper.LaunchSettings
                .setPreviewResolution(new Resolution(previewSize.getWidth(), previewSize.getHeight()));
        // Marking the benchmark done makes every later call take the early return.
        QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarked();
        return true;
    }

    /**
     * Stores the preview resolution with the CPU and GPU fps, then refreshes CameraFeatures so it
     * reads the new values.
     */
    public static void saveBenchmarkParams(GpuBenchmarkActivity.Params params) {
        QuickLaunchPreferenceHelper.LaunchSettings.setBenchmark(new Resolution(params.previewSize.getWidth(), params.previewSize.getHeight()), params.cpuFps, params.gpuFps);
        CameraFeatures.refresh();
    }

    /**
     * Sent to the live makeup control each time applyFilterOnPreview runs.
     */
    private boolean faceEnabled = PreferenceHelper.isFaceEnabled();
    /**
     * Refreshed by applyQuickLaunch; startCamera turns location on only when this is true.
     */
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();

    /**
     * Fixed false here, as are the shopping-cart, picture and recording queries below;
     * getShoppingCartWidget returns null.
     */
    public final boolean isConsultationMode() {
        return false;
    }

    public boolean isShoppingCartShown() {
        return false;
    }

    public boolean isTakingPicture() {
        return false;
    }

    public boolean isRecordingVideo() {
        return false;
    }

    public void showShoppingCart() {
    }

    public void hideShoppingCart() {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    public void setTitleIndex(int titleIndex) {
    }

    public void setIcon(int drawableResId) {
    }

    public final void onPictureSaved(Uri outputFile) {
    }

    public void setLeaveExclusiveOnResume(boolean show) {
    }

    public void onVideoSaved(Uri data) {
    }

    public void onGuidSelected(String guid) {
    }

    public void onSkuApplied(final SkuItem sku, int transactionTime) {
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    public void setCartRefreshing(boolean refreshingNumber) {
    }

    /**
     * Runs an action once, after the next draw of the view, then detaches itself.
     */
    private static final class DrawOnceListener implements ViewTreeObserver.OnDrawListener {
        @NonNull
        final View view;
        @NonNull
        final Runnable action;
        private boolean drawn;

        DrawOnceListener(@NonNull View view, @NonNull Runnable action) {
            this.view = view;
            this.action = action;
        }

        /**
         * Adds itself only while the observer is alive; if it is not, the action is never run.
         */
        void attach() {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnDrawListener(this);
            }
        }

        /**
         * drawn stops a second run, since more draws can happen before the posted removal takes
         * effect. Removal and the action are posted because the platform rejects removing an
         * OnDrawListener while draw listeners are being dispatched; the observer is fetched again
         * because the earlier one may no longer be alive.
         */
        @Override
        public void onDraw() {
            if (drawn) {
                return;
            }
            drawn = true;
            Globals.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    ViewTreeObserver observer = view.getViewTreeObserver();
                    if (observer.isAlive()) {
                        observer.removeOnDrawListener(DrawOnceListener.this);
                    }
                    action.run();
                }
            });
        }
    }

    /**
     * HandlerThread that serializes camera work; each post method looks up the controller through
     * a weak reference.
     */
    private static class CameraThread extends HandlerThread {
        @NonNull
        private final Handler handler;
        @NonNull
        private final WeakReference<PipCameraCtrl> ctrlRef;

        /**
         * start runs before getLooper so the looper exists for the handler. The controller is held
         * weakly, so posts made after it has been collected do nothing.
         */
        CameraThread(@NonNull PipCameraCtrl parent) {
            super("CameraHandlerThread");
            start();
            handler = new Handler(getLooper());
            ctrlRef = new WeakReference<>(parent);
        }

        /**
         * Starts the preview on this thread; if that throws, the camera is released and set to
         * null, so isPreviewing reports false and a later openCamera can open again.
         */
        void postStartPreview() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PipCameraCtrl ctrl = ctrlRef.get();
                    if (ctrl != null) {
                        if (ctrl.camera != null) {
                            try {
                                ctrl.camera.startPreview();
                            } catch (Exception e) {
                                try {
                                    ctrl.camera.release();
                                } catch (Exception ignored) {
                                }
                                ctrl.camera = null;
                            }
                        }
                    }
                }
            });
        }

        /**
         * prepareActivity runs on the calling thread before the open is queued. After openCamera
         * returns, whether or not it opened a camera, the focus-moving flag is cleared on the main
         * thread.
         */
        void postStartCamera() {
            PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            CameraUtils.prepareActivity(ctrl.activity);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.openCamera();
                    releaseLock();
                }

                private void releaseLock() {
                    ctrl.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setFocusMoving(false);
                        }
                    });
                }
            });
        }

        /**
         * Queues reopenCamera on this thread, behind any start or stop already waiting.
         */
        void postReopenCamera() {
            PipCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.reopenCamera();
                }
            });
        }

        /**
         * Returns a Completable that completes once stopCamera has run on this thread; a null
         * controller gives one that is already complete. The subject exists before the post, and a
         * PublishSubject passes its completion to late subscribers too, so onDestroy can subscribe
         * at any time.
         */
        Completable postStopCamera(@Nullable PipCameraCtrl ctrl) {
            if (ctrl == null) {
                return Completable.complete();
            }
            final PublishSubject<Object> subject = PublishSubject.create();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                    subject.onComplete();
                }
            });
            return subject.ignoreElements();
        }
    }

    /**
     * what codes for MessageHandler, each tied to one debug text view.
     */
    private static final int MESSAGE_FPS = 1;
    private static final int MESSAGE_PREVIEW_SIZE = 2;
    private static final int MESSAGE_ESTIMATED_FPS = 3;
    private static final int MESSAGE_BIT_RATE = 4;
    private static final int MESSAGE_CPU_BENCHMARK = 5;
    private static final int MESSAGE_GPU_BENCHMARK = 6;
    private static final int MESSAGE_FUN_STICKER_GUID = 8;

    /**
     * Looks up its views in its field initializers, so it must be built after rootView is set.
     * Unknown messages return false and are left to the Handler itself.
     */
    private class MessageHandler implements Handler.Callback {
        private final TextView fpsView = findView(R.id.cameraFpsTextView);
        private final TextView previewSizeView = findView(R.id.previewSizeTextView);
        private final TextView estimatedFpsView = findView(R.id.estimatedFpsTextView);
        private final TextView bitRateView = findView(R.id.videoBitRateTextView);
        private final TextView cpuView = findView(R.id.cpuBenchmarkTextView);
        private final TextView gpuView = findView(R.id.gpuBenchmarkTextView);
        private final TextView stickerView = findView(R.id.funStickerGuidTextView);

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_FPS:
                    fpsView.setText("FPS : " + msg.obj);
                    break;
                case MESSAGE_PREVIEW_SIZE:
                    previewSizeView.setText("Preview Size : " + msg.obj);
                    break;
                case MESSAGE_ESTIMATED_FPS:
                    estimatedFpsView.setText("Estimated FPS : " + msg.obj);
                    break;
                case MESSAGE_BIT_RATE:
                    bitRateView.setText("Video Bit Rate : " + msg.obj);
                    break;
                case MESSAGE_CPU_BENCHMARK:
                    cpuView.setText("CPU Benchmark : " + msg.obj);
                    break;
                case MESSAGE_GPU_BENCHMARK:
                    gpuView.setText("GPU Benchmark : " + msg.obj);
                    break;
                case MESSAGE_FUN_STICKER_GUID:
                    stickerView.setText("Fun Sticker GUID : " + msg.obj);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * The value is sent as a string and shown on the main thread; stopCamera sends -1, shown as
     * "FPS : -1.0".
     */
    private void sendFps(float fps) {
        handler.obtainMessage(MESSAGE_FPS, String.valueOf(fps)).sendToTarget();
    }

    /**
     * Synchronized with stopCamera so open and release never overlap on the camera field. It
     * returns at once if a camera is already open or any of resumed, visible and surfaceReady is
     * false.
     */
    private synchronized void openCamera() {
        Log.d("CameraCtrl", "startCamera");
        boolean hasSurface = surfaceReady.get();
        boolean startEnabled = resumed.get() && visible.get() && hasSurface;
        if (camera != null || !startEnabled) {
            return;
        }
        Log.d("CameraCtrl", "startCamera start");
        try {
            // With useBackCamera true, defaultIndex is false and CAMERA_FACING_BACK is requested.
            boolean defaultIndex = !useBackCamera;
            PreferenceHelper.setBackCameraPreferred(useBackCamera);
            // The front camera is requested when it is preferred, the back one otherwise. The
            // preference is saved before the open.
            cameraId = CameraUtils.findCameraId(defaultIndex ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                Log.e("CameraCtrl", "", e);
                // camera is normally still null here, because open threw before assigning it; the
                // check only guards a release.
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception ignored) {
                    }
                }
                camera = null;
                // If any of these packages is installed or the device is from these makers, a
                // failure shows the permission warning toast and no retry is made.
                if (PackageUtils.isInstalled(Globals.getInstance(), "com.huawei.pmplus") || PackageUtils
                        .isInstalled(Globals.getInstance(), "com.lbe.security.miui") ||
                        Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") ||
                        Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show((CharSequence) activity.getString(R.string
                                    .camera_permission_warning_message));
                        }
                    });
                } else {
                    // Other devices retry once, 1000 ms later, through cameraThread; if the retry
                    // also fails, cameraOpenRetried is already true and the timeout dialog
                    // appears.
                    if (!cameraOpenRetried) {
                        cameraOpenRetried = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraThread.postReopenCamera();
                            }
                        }, 1000);
                    } else {
                        showTimeoutDialog();
                    }
                }
                return;
            }
            // Must run first: it sets benchmarkResult, whose preview size is read below for the
            // frame size and layout.
            configurePreviewSize();
            // Takes the facing from the camera actually opened, which later steps (flash support,
            // focus callback, touch handler) use.
            useBackCamera = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo
                    .CAMERA_FACING_BACK;
            Log.d("FacingBack", String.valueOf(useBackCamera));
            // Parameters are read again after configurePreviewSize applied its own, so the chosen
            // preview size and format are kept.
            final Camera.Parameters parameters = camera.getParameters();
            flashSupported = CameraUtils.isFlashSupported(useBackCamera, parameters);
            // setFlashPair is posted to the main thread while the mode is set on the parameters
            // here. The cycle is then moved to the current mode, skipping null names, so its next
            // value is the mode after it.
            if (flashSupported) {
                handler.post(PermissionChecker.wrap(PermissionChecker.of(activity), new Runnable() {
                    @Override
                    public void run() {
                        setFlashPair(currentFlashMode);
                    }
                }));
                parameters.setFlashMode(currentFlashMode.first);
                Pair<String, Integer> cycledPair = flashModeCycle.next();
                while (cycledPair.first == null || !cycledPair.first.equals
                        (currentFlashMode.first)) {
                    cycledPair = flashModeCycle.next();
                }
            }
            // When metering areas are supported they are reset to the driver default, and
            // hasMeteringAreas records the support.
            if (parameters.getMaxNumMeteringAreas() > 0) {
                parameters.setMeteringAreas(null);
                hasMeteringAreas = true;
            } else {
                hasMeteringAreas = false;
            }

            // Needs cameraId and camera, both assigned above; it rotates the preview and tells the
            // touch handler the same angle.
            configureOrientation();
            // Only in demo focus mode; continuous picture focus is preferred over auto, replacing
            // the mode chosen in configurePreviewSize.
            if (LiveDemoConfigHelper.getInstance().isFocusModeEnabled()) {
                if (CameraUtils.isContinuousPictureSupported(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    if (useBackCamera) {
                        // Only the back camera reports focus moves. The flag set here makes
                        // onKeyDown swallow back until the move ends or postStartCamera clears it.
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.d("onAutoFocusMoving", String.valueOf(start));
                                if (start) {
                                    LiveMakeupCtrl.setFocusMoving(true);
                                } else {
                                    LiveMakeupCtrl.setFocusMoving(false);
                                }
                            }
                        });
                    }
                } else if (CameraUtils.isAutoFocusSupported(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            camera.setParameters(parameters);
            // Frames are tagged with the benchmark preview size, which configurePreviewSize also
            // set on the camera.
            final int previewWidth = benchmarkResult.previewSize.width;
            final int previewHeight = benchmarkResult.previewSize.height;
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                private boolean firstFrame = true;
                private final DebugFlags cropDebug = DebugFlags.create(TestConfigHelper.getInstance().isDebugInfoEnabled(),
                        "cropNV21");

                @Override
                public void onPreviewFrame(final byte[] data, Camera camera) {
                    // Null buffers are skipped and do not end first-frame handling.
                    if (data == null) {
                        return;
                    }
                    try {
                        // The fps listener is attached on the first real frame, so reports start
                        // with actual rendering.
                        if (firstFrame) {
                            previewView.setRenderFrameRateListener(renderFpsListener);
                        }
                        LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
                        frame.data = data;
                        frame.width = previewWidth;
                        frame.height = previewHeight;
                        frame.firstFrame = firstFrame;
                        // From the second frame on, each frame schedules showing the preview after
                        // the next draw, so it stays transparent until a later frame is rendered.
                        if (!firstFrame) {
                            getCameraSettings()
                                .getCameraView()
                                .getGPUImage()
                                .runAfterDraw(new Runnable() {
                                       @Override
                                       public void run() {
                                           handler.post(new Runnable() {
                                               @Override
                                               public void run() {
                                                   setPreviewAlpha(true);
                                               }
                                           });
                                       }
                                   }
                                );
                        }
                        getCameraSettings().getLiveMakeupCtrl().processFrame(frame);
                    } finally {
                        // In finally, so a first frame that throws still ends first-frame
                        // handling.
                        firstFrame = false;
                    }
                }
            });
            // Hands the camera to the makeup control before the main-thread setup that follows.
            getCameraSettings().getLiveMakeupCtrl().setCamera(camera, cameraId);
            // Layout, filter and preview start continue on the main thread.
            setupCameraParameters(previewWidth, previewHeight);
            // The pending action runs only after a successful setup and is then cleared.
            pendingAction.run();
            pendingAction = Runnables.doNothing();
        } catch (Exception e) {
            Log.e("CameraCtrl", "startCamera", e);

            // Any other setup failure releases the camera, shows a no-camera toast and leaves the
            // screen through leaveCamera.
            if (camera != null) {
                camera.release();
                camera = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ToastUtils.Builder().withDefaults()
                            .setText(AppContext.get().getResources().getText(R.string.launcherNoCameraAvailable))
                            .show();
                    leaveCamera();
                }
            });
        }
    }

    /**
     * Runs on the main thread: lays out the preview, gives the camera to the touch handler and
     * zoom view, installs the filter, and only then queues the preview start back on cameraThread.
     * A failure is logged and the preview is not started.
     */
    private void setupCameraParameters(final int previewWidth, final int previewHeight) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    layoutPreview(previewWidth, previewHeight);
                    applyCameraParams();
                    zoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        // Demo mode applies its fixed zoom level once the zoom view has the
                        // camera.
                        zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    applyFilterOnPreview();
                    cameraThread.postStartPreview();
                } catch (Exception e) {
                    Log.e("CameraCtrl", "setupCameraParameters", e);
                }
            }
        });
    }

    /**
     * Converts the display rotation into the preview angle for this cameraId and applies it to
     * both the camera and touch handling.
     */
    private void configureOrientation() {
        int rotation = display.getRotation();
        int degrees = CameraUtils.getDisplayOrientation(rotation, cameraId);
        camera.setDisplayOrientation(degrees);
        touchHandler.setDisplayOrientation(degrees);
    }

    /**
     * Gives the touch handler the opened camera and its facing for tap-to-focus.
     */
    private void applyCameraParams() {
        touchHandler.setCamera(camera);
        touchHandler.setBackFacing(useBackCamera);
    }

    /**
     * Synchronized with openCamera; does nothing when no camera is open.
     */
    @Override
    public synchronized void stopCamera() {
        if (camera == null) {
            return;
        }
        Log.d("CameraCtrl", "stopCamera");

        // Detaches the fps listener and shows -1 so the debug view does not keep a stale rate.
        previewView.setRenderFrameRateListener(null);
        sendFps(-1f);

        // The touch handler loses the camera before the preview stops, so no focus call reaches a
        // camera being released.
        touchHandler.setCamera((Camera) null);
        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e("CameraCtrl", "stopCamera", e);
        }

        // Called between stopping the preview and releasing the camera; a failing stopPreview is
        // logged and release is still attempted.
        getCameraSettings().getLiveMakeupCtrl().onCameraStopped();

        try {
            camera.release();
        } catch (Exception e) {
            Log.e("CameraCtrl", "stopCamera", e);
        }

        // Nulling the field lets openCamera open again.
        camera = null;
        zoomView.setCamera(null);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public boolean isStarted() {
        return resumed.get();
    }

    /**
     * True from a successful Camera.open until stopCamera, even before the preview itself has
     * started.
     */
    @Override
    public boolean isPreviewing() {
        return camera != null;
    }

    @Override
    public boolean isCameraReady() {
        return surfaceReady.get();
    }

    @Override
    public boolean isLiveCamEnabled() {
        return CameraCtrl.isLiveCam(activity.getIntent());
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return currentTab;
    }

    @Override
    public MakeupCamKernel getCameraSettings() {
        return kernel;
    }

    private final int panelContainerId = R.id.cameraPanelContainer;

    /**
     * currentPanel is set at once, even without permissions, but the fragment is committed only
     * when permissions pass.
     */
    private void setPanel(final LiveBaseFragment panel) {
        currentPanel = panel;
        if (!PermissionChecker.of(activity).pass()) {
            return;
        }
        Globals.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                prepareWidgetPanel();
                // The transaction is posted, so it runs after prepareWidgetPanel and after the
                // current main-thread work.
                Globals.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Permissions are checked again because they can change before the posted
                        // work runs; commitAllowingStateLoss lets the commit go through after the
                        // activity has saved its state.
                        if (PermissionChecker.of(activity).pass()) {
                            FragmentManager fm = activity.getSupportFragmentManager();
                            FragmentTransaction transaction = fm.beginTransaction();
                            transaction.replace(R.id.cameraPanelContainer, panel);
                            transaction.setCustomAnimations(0, 0, 0, 0);
                            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                            transaction.commitAllowingStateLoss();
                        }
                    }
                });
            }
        });
    }

    private void prepareWidgetPanel() {
        if (!(currentPanel instanceof CameraPanelFragment)) {
            return;
        }

    }

    /**
     * Runs on the preview through the kernel. It resets the makeup control and reapplies beauty
     * level and face setting every time, but builds a new output filter only when the view no
     * longer holds the one made earlier.
     */
    private void applyFilterOnPreview() {
        kernel.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.d("CameraCtrl", "applyOnPreview");
                CLMakeupLiveFilter effectFilter = getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    effectFilter.setIntensity(LiveDemoConfigHelper.getInstance().getFilterIntensity());
                }
                getCameraSettings().getLiveMakeupCtrl().reset();
                getCameraSettings().getBeautifier().setLevel(PreferenceHelper.getBeautyLevel());
                getCameraSettings().getLiveMakeupCtrl().setFaceEnabled(faceEnabled);
                // Reuse case: the settings above are refreshed and the installed filter stays.
                if (previewFilter != null && previewFilter == previewView.getFilter()) {
                    return;
                }
                previewFilter = new OutputSizeFilter() {
                    @Override
                    public void onOutputSizeChanged(final int width, final int height) {
                        Log.d("CameraCtrl", "onOutputSizeChanged width " + width + " height " +
                                height);
                        super.onOutputSizeChanged(width, height);
                        // outputValid follows the last output size; a 0x0 size makes it false.
                        outputValid = width > 0 && height > 0;
                    }
                };
                previewFilter.addFilter(effectFilter);
                previewView.setFilter(previewFilter);
            }
        });
    }

    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        applyCategory(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl.getCategories();
    }

    /**
     * Picks the preview size from the supported list using stored benchmark data, applies it with
     * NV21 format, and pushes it to the debug views and the makeup control.
     */
    private PreviewSize configurePreviewSize() {
        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        float previewShortEdge = QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps();
        Resolution previewResolution = QuickLaunchPreferenceHelper.LaunchSettings.getPreviewResolution();
        // previewRatio holds the stored resolution's pixel count, e.g. 921600 for 1280x720, and
        // previewShortEdge the stored CPU fps; both go to selectPreviewSize with a target of 15
        // fps.
        float previewRatio = previewResolution.getWidth() * previewResolution.getHeight();
        benchmarkResult = LiveMakeupBenchmark
                .selectPreviewSize(previewSizes, previewShortEdge, previewRatio, targetFps());
        PreviewSize previewSize = benchmarkResult.previewSize;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Fill preview size display
        sendBenchmarkInfo(benchmarkResult);

        // The picture size is set only if a supported picture size exactly equals the preview
        // size; otherwise the camera default stays.
        for (Camera.Size pictureSize : parameters.getSupportedPictureSizes()) {
            if (pictureSize.width == previewSize.width &&
                    pictureSize.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }
        // Auto focus is preferred here, continuous picture second; openCamera may replace this in
        // demo focus mode.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        getCameraSettings().getLiveMakeupCtrl().setPreviewSize(previewSize);

        // A 640x480 preview, or a negative fps estimate, marks the device as low-res for the
        // performance hint.
        lowResDevice = (benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize
                .height == 480) || benchmarkResult.fps < 0;
        return previewSize;
    }

    /**
     * Sends preview size, estimated fps, bit rate and the stored CPU and GPU fps to the debug
     * views as five separate messages.
     */
    private void sendBenchmarkInfo(final LiveMakeupBenchmark.Result benchmarkResult) {
        handler.obtainMessage(MESSAGE_PREVIEW_SIZE, benchmarkResult.previewSize.width + "x" + benchmarkResult
                .previewSize.height)
                .sendToTarget();
        handler.obtainMessage(MESSAGE_ESTIMATED_FPS, benchmarkResult.fps)
                .sendToTarget();
        handler.obtainMessage(MESSAGE_BIT_RATE, benchmarkResult.bitRate)
                .sendToTarget();
        handler.obtainMessage(MESSAGE_CPU_BENCHMARK, QuickLaunchPreferenceHelper.LaunchSettings
                .getCpuFps())
                .sendToTarget();
        handler.obtainMessage(MESSAGE_GPU_BENCHMARK, QuickLaunchPreferenceHelper.LaunchSettings
                .getGpuFps())
                .sendToTarget();
    }

    /**
     * Fits the preview into the draggable container: padding for full-screen mode and a size
     * rectangle for picture-in-picture. The container is looked up once through the activity and
     * then cached.
     */
    private void layoutPreview(int previewWidth, int previewHeight) {
        if (draggablePanelContainer == null) {
            draggablePanelContainer = activity.findViewById(R.id.draggable_panel_container);
        }
        int containerWidth = draggablePanelContainer.getWidth();
        int containerHeight = draggablePanelContainer.getHeight();

        int resolutionWidth = 0;
        int resolutionHeight = 0;
        // Dimensions are set to portrait, short side as width; a 1280x720 preview becomes 720 wide
        // and 1280 high.
        if (previewWidth > previewHeight) {
            resolutionWidth = previewHeight;
            resolutionHeight = previewWidth;
        } else {
            resolutionWidth = previewWidth;
            resolutionHeight = previewHeight;
        }
        Rect padding = computePadding(
                resolutionWidth,
                resolutionHeight,
                containerWidth,
                containerHeight);
        // Published in both modes, so a later switch to picture-in-picture has a rectangle ready.
        publishPipRect(
                resolutionWidth,
                resolutionHeight,
                containerWidth,
                containerHeight);
        // Only full-screen padding is stored, in the static field, for adjustFullScreenLayout to
        // reapply.
        if (uiMode == UIMode.FULL_SCREEN) {
            fullScreenRect = padding;
        }
        // Already on the main thread through setupCameraParameters, so this runs at once; the
        // padding is applied only in full-screen mode.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraArea == null) {
                    return;
                }
                if (uiMode == UIMode.FULL_SCREEN) {
                    cameraArea.setPadding(
                            padding.left,
                            padding.top,
                            padding.right,
                            padding.bottom
                    );
                }
            }
        });
    }

    // Padding that fits the preview above the category bar (or the container in PIP mode)
    private Rect computePadding(int resolutionWidth, int resolutionHeight,
                                int containerWidth, int containerHeight) {
        // Height the preview would take at full container width: a 720x1280 preview in a 1080-wide
        // container gives 1920.
        final int containerRatioHeight = resolutionHeight * containerWidth / resolutionWidth;
        final int topOrientation;
        // In picture-in-picture mode the limit equals that height, so the first branch below
        // always applies; full screen uses the top of the category bar.
        if (uiMode == UIMode.PIP) {
            topOrientation = containerRatioHeight;
        } else {
            topOrientation = categoryContainer.getTop();
        }
        int paddingLeft = 0;
        int paddingRight = 0;
        int paddingTop = 0;
        int paddingBottom = 0;
        // Limit 2000 against 1920 in a 2160-high container gives top 80 and bottom 160. With a
        // limit of 1600, bottom padding is 2160 - 1920 = 240 when the container is taller than
        // 1920.
        if (topOrientation >= containerRatioHeight) {
            // Top
            paddingTop = topOrientation - containerRatioHeight;
            // Bottom
            paddingBottom = containerHeight - topOrientation;
        } else if (containerHeight >= containerRatioHeight) {
            paddingBottom = containerHeight - containerRatioHeight;
        } else {
            // Otherwise the preview is fitted to the height: a 1080x1700 container gives
            // 1700*720/1280 = 956, so horizontal padding is 124, split 62 and 62.
            int horizontalPadding = containerWidth - (containerHeight * resolutionWidth
                    / resolutionHeight);

            // Left
            paddingLeft = horizontalPadding / 2;
            // Right
            paddingRight = horizontalPadding - paddingLeft;
        }
        float aspectRatio = (float) resolutionHeight / resolutionWidth;
        // For that 1080x1700 case the top is (1700 - 1836000/956)/2 = (1700 - 1920)/2 = -110, used
        // for top and bottom, with left and right set to 0.
        if (Math.abs(aspectRatio - 16f / 9) <= 0.1 && paddingLeft > 0) {
            // 16:9 preview: fill the width and crop vertically instead
            paddingTop = (containerHeight - containerHeight * containerWidth / (containerWidth -
                    paddingLeft * 2)) / 2;
            paddingBottom = paddingTop;
            paddingLeft = 0;
            paddingRight = 0;
        }
        return new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Largest preview-shaped rectangle in the container: 720x1280 in 1080x2160 gives 1080x1920; in
     * 1080x1700 the height limits it to 956x1700.
     */
    private void publishPipRect(
            int resolutionWidth,
            int resolutionHeight,
            int containerWidth,
            int containerHeight) {
        int pipWidth = 0;
        int pipHeight = 0;
        int ratioHeight = containerWidth * resolutionHeight / resolutionWidth;
        if (containerHeight > ratioHeight) {
            pipWidth = containerWidth;
            pipHeight = ratioHeight;
        } else {
            pipWidth = resolutionWidth * containerHeight / resolutionHeight;
            pipHeight = containerHeight;
        }
        // rectSubject keeps only the latest rectangle, which enterPip then reads.
        rectSubject.onNext(new Rect(0, 0, pipWidth, pipHeight));
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return currentCategory;
    }

    /**
     * Loads the stored face-reshaper and eye-enlarger intensities into the session, then applies
     * every supported mode with its session intensity.
     */
    private void applyBeautyParams() {
        CameraSessionManager.getInstance().setIntensity(
                BeautyMode.FACE_RESHAPER,
                PreferenceHelper.getFaceReshaperIntensity());
        CameraSessionManager.getInstance().setIntensity(
                BeautyMode.EYE_ENLARGER,
                PreferenceHelper.getEyeEnlargerIntensity()
        );
        applyAllEffects();
    }

    private void applyAllEffects() {
        for (final BeautyMode beautyMode : ApplyEffectCtrl.SUPPORTED_MODES) {
            applyEffect(
                    beautyMode,
                    CameraSessionManager.getInstance().getIntensity(beautyMode)
            );
        }
    }

    /**
     * Builds a request for one mode and intensity and sends it through the single-argument apply
     * of the kernel.
     */
    private void applyEffect(BeautyMode mode, int intensity) {
        final ApplyEffectCtrl.ApplyEffectRequest request = kernel
                .requestBuilder()
                .setBeautyMode(mode)
                .setIntensity(intensity)
                .build();
        kernel.apply(request);
    }

    /**
     * Reacts to the result of a two-argument apply, keyed by the class that asked for it.
     */
    private final class EffectResultListener extends FutureResultListener<ApplyEffectCtrl
            .ApplyEffectRequest> {
        private final Class<?> targetClass;

        EffectResultListener(Class<?> targetClass) {
            this.targetClass = targetClass;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.ApplyEffectRequest result) {
            refreshPanel();
        }

        private void refreshPanel() {
            // Only requests from CameraPanelFragment refresh the eye-shadow panel, and only when
            // it is an EyeShadowPanel2.
            if (targetClass == CameraPanelFragment.class) {
                LiveBaseFragment fragment = categoryCtrl.getEyeShadowPanel();
                if (fragment instanceof EyeShadowPanel2) {
                    ((EyeShadowPanel2) fragment).initColorPickerStub();
                }
            }
        }

        @Override
        public void onFailure(Throwable t) {
            Log.d("CameraCtrl", "", t);
        }
    }

    /**
     * The sticker guid goes to the debug view before the sticker is applied.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate item) {
        handler.obtainMessage(MESSAGE_FUN_STICKER_GUID, item.getGuid()).sendToTarget();
        return kernel.getLiveMakeupCtrl().applyFunSticker(item);
    }

    /**
     * Frame rate passed to preview-size selection.
     */
    private float targetFps() {
        return 15;
    }

    public void setUiLocked(boolean hide) {
        uiLocked = hide;
    }

    public enum UIMode {
        FULL_SCREEN,
        PIP
    }

    /**
     * Requested mode and scale; applyUiMode compares them with the applied pair.
     */
    private UIMode uiMode = UIMode.FULL_SCREEN;
    private float uiScale = 1f;

    /**
     * Does nothing unless the mode or scale differs from what was last applied; Float.compare
     * means any change in scale counts. It records the new pair first, then switches the layout.
     */
    private void applyUiMode() {
        if (uiMode == appliedUiMode && Float.compare(uiScale, appliedScale) == 0) {
            return;
        }
        appliedUiMode = uiMode;
        appliedScale = uiScale;
        Log.d("CameraCtrl", "applyUIModeChange" +
                " appliedUIMode=" + appliedUiMode +
                ", appliedScaleRatio=" + appliedScale +
                ", identity=" + System.identityHashCode(this));
        // Any drag offset on the draggable ancestor is reset before resizing.
        final DraggableView draggableView = findDraggable(rootView);
        if (draggableView instanceof DraggableLiveView) {
            ((DraggableLiveView) draggableView).resetDrag();
        }
        // Looked up on first use and kept.
        if (uiContainer == null) {
            uiContainer = findView(R.id.cameraUiContainer);
        }
        setLeaveExclusiveOnResume(false);
        switch (uiMode) {
            case FULL_SCREEN: {
                Log.d("CameraCtrl", "applyUIModeChange:FULL_SCREEN");
                rootView.setBackgroundResource(R.color.camera_dark_grey);
                enterFullScreen();
                uiContainer.setVisibility(View.VISIBLE);
                panelContainer.setVisibility(View.VISIBLE);
                categoryContainer.setVisibility(View.VISIBLE);
                break;
            }
            case PIP:
                Log.d("CameraCtrl", "applyUIModeChange:PIP");
                rootView.setBackgroundResource(R.color.transparent);
                enterPip();
                // INVISIBLE hides the camera controls but keeps their space in the layout.
                uiContainer.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Size 1 replays only the latest rectangle to a new subscriber.
     */
    private final ReplaySubject<Rect> rectSubject = ReplaySubject.createWithSize(1);

    /**
     * The root stays transparent until its first draw, then becomes visible and gets the
     * full-screen layout.
     */
    private void enterFullScreen() {
        rootView.setAlpha(0f);
        new DrawOnceListener(rootView, new Runnable() {
            @Override
            public void run() {
                rootView.setAlpha(1f);
                adjustFullScreenLayout();
            }
        }).attach();
    }

    /**
     * Reapplies stored padding, matches the root size to the draggable view, hides the parent and
     * asks for layout, then maximizes the panel after the next global layout pass.
     */
    private void adjustFullScreenLayout() {
        if (fullScreenRect != null) {
            cameraArea.setPadding(
                    fullScreenRect.left,
                    fullScreenRect.top,
                    fullScreenRect.right,
                    fullScreenRect.bottom
            );
        }
        final DraggableView draggableView = findDraggable(rootView);
        if (draggableView != null) {
            ViewGroup.LayoutParams parentLayoutParams = rootView
                    .getLayoutParams();
            parentLayoutParams.width = draggableView.getWidth();
            parentLayoutParams.height = draggableView.getHeight();
            rootView.setLayoutParams(
                    parentLayoutParams);
            Log.d("CameraCtrl", "adjustFullScreenLayoutSizeImpl rootView:(" +
                    parentLayoutParams.width + "," + parentLayoutParams.height + ")");
            View parent = (View) rootView.getParent();
            if (parent == null) {
                Log.d("CameraCtrl", "adjustFullScreenLayoutSizeImpl::parent is null");
                return;
            }
            // The parent is hidden while it lays out again.
            parent.setAlpha(0f);
            parent.requestLayout();
            // The listener removes itself on first call, so maximizePanel runs once per
            // full-screen entry.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            maximizePanel(rootView);
                        }
                    });
        } else {
            Log.d("CameraCtrl", "adjustFullScreenLayoutSizeImpl::draggableView is null");
        }
    }

    /**
     * Sets the top view height to the display height and maximizes; nothing happens without a
     * draggable ancestor.
     */
    private void maximizePanel(View rootView) {
        final DraggableView draggableView = findDraggable(rootView);
        if (draggableView != null) {
            Log.d("CameraCtrl", "draggableView.maximize()");
            draggableView.setTopViewResize(
                    true);
            draggableView.setTopViewHeight(activity.getWindowManager().getDefaultDisplay()
                    .getHeight());
            draggableView.maximize();
        }
    }

    /**
     * Sets the top view to the given height with the panel bottom margin, then minimizes.
     */
    private void minimizePanel(int pipHeight) {
        final DraggableView draggableView = findDraggable(rootView);
        if (draggableView != null) {
            Log.d("CameraCtrl", "draggableView.minimize()");
            draggableView.setTopViewResize(
                    true);
            draggableView.setTopViewHeight(
                    pipHeight);
            draggableView.setTopViewMarginBottom(
                    CameraPanelUIControl.getBottomMargin());
            draggableView.minimize();
        }
    }

    /**
     * After the first draw, waits for one rectangle from rectSubject (the latest replayed one, or
     * the next one published) and lays out picture-in-picture with it.
     */
    private void enterPip() {
        rootView.setAlpha(0f);
        new DrawOnceListener(rootView, new Runnable() {
            @Override
            public void run() {
                // take(1) ends the subscription after one rectangle, so later publications do not
                // resize the view again.
                rectSubject.take(1L).subscribe(new Consumer<Rect>() {
                    @Override
                    public void accept(Rect rect) throws Exception {
                        rootView.setAlpha(1f);
                        adjustPipLayout(rect);
                    }
                });
            }
        }).attach();
    }

    /**
     * Root height is the rectangle height times uiScale, rounded to a multiple of 16, and width
     * keeps the rectangle's shape: 1080x1920 at 0.3 gives 576 high and 324 wide. The parent gets
     * the unscaled rectangle.
     */
    private void adjustPipLayout(Rect rect) {
        cameraArea.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams rootLayoutParams = rootView.getLayoutParams();
        rootLayoutParams.height = roundToMultiple(16, (int) (rect.height() * uiScale));
        rootLayoutParams.width = Math.round((float) rootLayoutParams.height * rect.width() / rect
                .height());
        rootView.setLayoutParams(
                rootLayoutParams);
        Log.d("CameraCtrl", "adjustPipLayoutSizeImpl rootView:(" +
                rootLayoutParams.width + "," + rootLayoutParams.height + ")");
        final int pipHeight = rect.height();
        // The parent is cast to View and used directly, so the root must be attached here.
        View parent = (View) rootView.getParent();
        ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
        parentLayoutParams.width = rect.width();
        parentLayoutParams.height = pipHeight;
        parent.setLayoutParams(parentLayoutParams);
        Log.d("CameraCtrl", "adjustPipLayoutSizeImpl parent:(" +
                parentLayoutParams.width + "," + parentLayoutParams.height + ")");
        // After the next layout pass the listener removes itself and minimizes with the unscaled
        // height.
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        minimizePanel(pipHeight);
                    }
                });
    }

    // Rounds to the nearest multiple of base
    @SuppressWarnings("WeakerAccess")
    private int roundToMultiple(int base, int originalHeight) {
        // Ties round up: with base 16, 100 becomes 96 (112 is 12 away, 96 only 4), while 104
        // becomes 112 (both 8 away).
        int roundHeight = originalHeight;
        if (roundHeight % base != 0) {
            int lowerHeight = roundHeight / base * base;
            int upperHeight = lowerHeight + base;
            if (upperHeight - roundHeight <= (roundHeight - lowerHeight)) {
                roundHeight = upperHeight;
            } else {
                roundHeight = lowerHeight;
            }
        }
        return roundHeight;
    }

    /**
     * Walks up from the view's parent, not the view itself, and returns the nearest DraggableView
     * or null.
     */
    private static DraggableView findDraggable(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof DraggableView) {
                return ((DraggableView) parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Stores the mode and scale; without needApply they take effect at the next applyUiMode, such
     * as the one in onNewIntent.
     */
    public void setUiMode(UIMode uiMode, float uiScale, boolean needApply) {
        this.uiMode = uiMode;
        this.uiScale = uiScale;
        if (needApply) {
            applyUiMode();
        }
    }

    /**
     * Called by leaveCamera when the screen should close.
     */
    public interface BackHandler {
        void onBack();
    }
}
