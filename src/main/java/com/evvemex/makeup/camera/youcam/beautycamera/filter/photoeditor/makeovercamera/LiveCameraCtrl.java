/*
 * Runs a live makeup camera screen. It asks CameraUtils for the front-facing camera, opens it
 * through the android.hardware.Camera API, crops each preview frame to the view's aspect and hands
 * it to the makeup kernel, and hosts the category panels that pick looks and products. The
 * lifecycle callbacks set three atomic flags (screenOn, resumed, surfaceReady), and
 * PreviewRestarter opens the camera on the kernel's camera executor only when all three hold.
 * configurePreview then lays out the view on the UI thread and keeps the preview transparent until
 * a frame and a layout pass (or five seconds) arrive. Live-broadcast intents and local broadcasts
 * go through handleSkuIntent, an RxJava chain that fetches a look, downloads products, applies
 * them and then rewrites the activity intent so applySkuIntent opens the matching panel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.LivePreferences;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.CLMakeupLiveLeftRightFlipFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.MakeupFilterGroup;
import com.torletro.clgpuimage.Rotation;
import com.torletro.clgpuimage.render.FrameRateListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.MakeupCamFpsEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKMakeupStayTimeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTryoutEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.LiveDemoConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.engine.EngineProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CloudBenchmark;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.EventUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopEventUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.IntentUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ModelSyncHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PerfectColorProductHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.GpuBenchmarkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraPanelFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraPatternPalettePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.EyeShadowPanel2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.ResetEffectHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLookHowToUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CameraRedirectPageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.google.common.base.Function;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.PerfLogger;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.permission.PermissionHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.sharephoto.SharePhotoDialog;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.FocusController;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.TouchEventHandler;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EmptyTemplate;
import com.pf.ymk.template.FunStickerTemplate;
import com.pf.ymk.template.TemplateConsts;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import widget.InterceptableRelativeLayout;
import w.Resolution;
import w.dialogs.AlertDialog;
import w.dialogs.DialogCallback;

import ycl.socket.msg.HostMessage;

/**
 * Implements CameraUiInterface for the live camera. Many of that interface's UI callbacks (titles,
 * progress, hints, URIs) are empty here; the work lies in the camera lifecycle, the SKU intent
 * chain and panel switching.
 */
public class LiveCameraCtrl extends CameraUiInterface {
    /**
     * Created once when the class loads, so every instance in the process shares the same value.
     */
    public static final UUID instanceId = UUID.randomUUID();

    /**
     * Process-wide. Once the low-frame-rate hint has been shown, no later instance offers it
     * again.
     */
    private static volatile boolean hasShownPerfHint;
    /**
     * Cleared by the first frame-rate callback that qualifies. At most one hint is therefore
     * scheduled per process, even if many slow frames arrive before the dialog shows.
     */
    private static boolean allowPerfHint = true;
    /**
     * Last frame-rate index set through applyFpsIndex, shared across instances. The value -1 means
     * none has been set yet, and restoreSavedFps then picks maxIndex - minIndex.
     */
    private static int savedFpsIndex = -1;
    /**
     * Sentinel look whose guid "empty" matches the string fetchLookTask returns when the intent
     * names no look. lookOrEmpty maps that string to this look, and applyLookAndSkus treats it as
     * a reset with no look applied.
     */
    private static final YMKPrimitiveData.Look EMPTY_LOOK = new YMKPrimitiveData.Look("empty", "", "", 1.0f, new EmptyTemplate(), new EmptyTemplate(), YMKPrimitiveData.SourceType.DEFAULT, Boolean.valueOf(false));
    private final String logTag;
    final CameraCtrl.CameraCtrlListener cameraListener;
    FocusAreaView focusAreaView;
    private CameraZoomView zoomView;
    private View cameraAreaView;
    private Display display;
    private final GPUImageCameraView gpuCameraView;
    private FocusController cameraHelper;
    private TouchEventHandler touchEventHandler;
    private final Handler uiHandler;
    /**
     * Last requested panel state. animatePanel compares against it to choose between a plain
     * visibility change and an animation.
     */
    private PanelDisplayStatus panelStatus;
    private final BaseSupport baseSupport;
    private final LiveCategoryCtrl categoryCtrl;
    private final MakeupCamKernel kernel;
    private final PreviewRestarter previewRestarter;
    /**
     * Averages five rendered frame rates into a single analytics event. See FpsAverager for why it
     * fires at most once per controller.
     */
    private final FpsAverager fpsAverager = new FpsAverager(5);
    /**
     * These are the values of skuMode and appliedSkuMode: 0 means nothing applied, 1 means the
     * intent named only a product type, and 2 means it named a product guid.
     */
    private final int modeNone;
    private final int modeSkuType;
    private final int modeSkuGuid;
    boolean outputSizeValid;
    boolean liveIntent;
    boolean deepLinkIntent;
    boolean sponsoredMode;
    private boolean showing;
    private LiveMakeupBenchmark.Result previewBenchmark;
    private View rootView;
    private LiveBaseFragment currentPanel;
    private List<String> recentLookGuids;
    private List<String> recentSkuGuids;
    private BroadcastReceiver screenReceiver;
    private boolean isWideAspect;
    private boolean quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    /**
     * Checked by openCamera and by init before the SKU receiver is registered. It is volatile
     * because openCamera runs on the camera executor, not the UI thread.
     */
    private volatile boolean cameraAllowed = true;
    /**
     * Set by chooseCameraPreviewSize. It gates the low-frame-rate hint in renderFrameListener.
     */
    private boolean lowEndPreview;
    /**
     * Set once the launching intent has gone through handleSkuIntent (or prepareSponsoredMode), so
     * later resumes do not apply that intent again.
     */
    private AtomicBoolean intentHandled;
    private View panelContainer;
    private View shoppingCartContainer;
    private TextView shopCartCountView;
    private TextView tryLookMessageView;
    private TextView tryLookNameView;
    final FragmentActivity activity;
    private int panelContainerId;
    private Camera camera;
    private int cameraId;
    private LiveCategoryCtrl.LiveCategory currentCategory;
    private final LocationHelper locationHelper;
    private BroadcastReceiver skuChangeReceiver;
    /**
     * Pending product and look fields read from the latest SKU intent. triggerPanel copies them
     * into a new activity intent, and initSkuPrefs stores them on stop.
     */
    private int skuMode;
    private String skuGuid;
    /**
     * Values last applied, copied from the pending fields by copyPendingSkuInfo.
     * showSkuSwitchToast compares the next intent against them to pick its message.
     */
    private String lastSkuGuid;
    private String skuPatternGuid;
    private String lastSkuPatternGuid;
    private String skuItemGuid;
    private String skuType;
    private String historySkuList;
    private String skuSubPalette;
    private String lookGuid;
    private String lookDownloadUrl;
    private ShoppingCartWidget shoppingCartWidget;
    private final String[] prefKeys;
    private Disposable skuDisposable;
    /**
     * Shared empty list returned when no product guids need downloading, so later steps of the
     * chain receive an empty result list instead of running a download.
     */
    private final List<SkuResult<String>> emptySkuResults;
    private int appliedSkuMode;

    /**
     * Incremented before a look is applied and decremented when its future completes. A negative
     * value is only logged, never clamped.
     */
    private int applyingEffectCount;

    /**
     * Consumes every touch. initViews installs it on the category container so touches landing
     * there are not handled by views underneath.
     */
    private final View.OnTouchListener blockTouchListener;
    private final FrameRateListener renderFrameListener;
    /**
     * Gets a value from GPUImage's draw queue for each processed frame after the first.
     * configurePreview combines it with layoutSubject to decide when the preview becomes visible.
     */
    private final PublishSubject<Object> frameSubject;
    /**
     * Gets one value per updatePreviewLayout call, at the next layout of the GL view.
     */
    private final PublishSubject<Object> layoutSubject;
    /**
     * Subscription of the preview-reveal trigger. onPause disposes it so a reveal cannot fire
     * after pausing.
     */
    private Disposable renderDisposable;
    private Disposable fpsSampleDisposable = Disposables.disposed();
    private final View categoryContainer;
    private LiveCategoryCtrl.TabCategory currentTab = LiveCategoryCtrl.TabCategory.LOOKS;
    private PreviewType previewType;
    /**
     * Run once on AsyncTask's pool after a successful open, then replaced with a no-op.
     */
    private Runnable pendingStartTask;
    /**
     * When true, the next startCamera returns at once and clears the flag.
     */
    private boolean skipResume;

    /**
     * FLOATING_WINDOW makes updatePreviewLayout measure padding against the scaled preview height
     * instead of the category container's top.
     */
    private UIMode uiMode = UIMode.FULL_SCREEN;
    private final Runnable enterRunnable;
    /**
     * The camera opens only while all three flags hold. screenOn is set by startCamera and the
     * screen receiver, resumed by startCamera and onPause, and surfaceReady by surfaceCreated or a
     * screen-on broadcast.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private int lastRotation = -1;
    /**
     * Initial facing comes from preferences. openCamera overwrites it with the real facing of the
     * camera it opened.
     */
    private boolean isBackFacing = PreferenceHelper.isCameraFacingBack();
    private int currentRotation = 0;
    /**
     * Applied to the beautifier in applyPreviewSettings each time a preview starts.
     */
    private boolean beautyFlag = PreferenceHelper.isBeautyEnabled();
    /**
     * cameraSessionHolder keeps a busy session from setupGpuAndViews until the first frame is
     * revealed (or onDestroy). viewSessionHolder keeps the back-dialog session while a SKU intent
     * is processed.
     */
    private final BusySession.SessionHolder cameraSessionHolder = new BusySession.SessionHolder();
    private final BusySession.SessionHolder viewSessionHolder = new BusySession.SessionHolder();

    /**
     * Builds listeners and the kernel but looks up only the category container. display,
     * cameraHelper, touchEventHandler and the other views stay null until init() runs, so init
     * must come before any lifecycle callback.
     */
    public LiveCameraCtrl(FragmentActivity act,
                          BaseSupport support, View root,
                          GPUImageCameraView glView, CameraCtrl.CameraCtrlListener listener) {
        logTag = "LiveCameraCtrl";
        modeNone = 0;
        modeSkuType = 1;
        modeSkuGuid = 2;
        skuDisposable = Disposables.disposed();
        emptySkuResults = new ArrayList<>();
        appliedSkuMode = 0;
        intentHandled = new AtomicBoolean(false);
        prefKeys = new String[]{"PREF_SKU_GUID", "PREF_SKU_PATTERN_GUID", "PREF_SKU_TYPE", "PREF_SKU_ITEM_GUID", "PREF_HISTORY_SKU_INFO", "PREF_LOOK_GUID", "PREF_LOOK_DOWNLOAD_URL"};
        blockTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        };
        renderFrameListener = new FrameRateListener() {
            // Frame rates reach the debug overlay only when debug mode or fps logging is on. The
            // averager and the hint check below run either way.
            private final boolean debugFps = TestConfigHelper.getInstance().isDebugEnabled() || LiveDemoConfigHelper.getInstance().isFpsLogEnabled();
            private final PublishSubject<Float> fpsSubject = PublishSubject.create();

            {
                // Instance initializer. sample(500 ms) forwards only the latest frame rate in each
                // half-second window to the overlay, however fast frames arrive. The subscription
                // is kept in fpsSampleDisposable for onDestroy.
                fpsSampleDisposable = fpsSubject.sample(500L, TimeUnit.MILLISECONDS)
                        .subscribe((Consumer<Float>) fps -> onFpsSampled(fps), RxSchedulers.ERROR_CONSUMER);
            }

            private void onFpsSampled(Float fps) throws Exception {
                postFps(fps);
            }

            @Override
            public void onFrameRate(float fps) {
                if (debugFps) {
                    fpsSubject.onNext(fps);
                }
                fpsAverager.addSample(fps);

                // The hint is offered only for a low-end preview below 10 fps. allowPerfHint is
                // cleared before posting to the main thread, so the slow frames that follow do not
                // queue more dialogs.
                if (fps < 10.0f && lowEndPreview && !hasShownPerfHint && allowPerfHint) {
                    allowPerfHint = false;
                    Globals.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            showPerfHint(true);
                        }
                    });
                }
            }
        };
        frameSubject = PublishSubject.create();
        layoutSubject = PublishSubject.create();
        renderDisposable = Disposables.disposed();
        previewType = PreviewType.PHOTO;
        pendingStartTask = Runnables.doNothing();
        // Run by EventUnit.queryEventThen from onStart, possibly later. It opens the event panel
        // only if permissions pass, a CameraPanelFragment is showing and the event panel is
        // enabled in user preferences.
        enterRunnable = new Runnable() {
            @Override
            public void run() {
                if (PermissionChecker.check(activity).pass() && currentPanel instanceof CameraPanelFragment && UserPreferences.getInstance().isEventPanelEnabled()) {
                    ((CameraPanelFragment) currentPanel).openEventPanel();
                }
            }
        };
        activity = act;
        baseSupport = support;
        rootView = root;
        gpuCameraView = glView;
        cameraListener = listener;
        panelContainerId = R.id.cameraPanelContainer;
        // Overlay messages are handled on the main looper by OverlayMessageHandler. Its
        // constructor looks up text views through findView, so rootView has to be assigned first,
        // as it is above.
        uiHandler = new Handler(Looper.getMainLooper(), new OverlayMessageHandler());
        locationHelper = new LocationHelper(act, null);
        categoryContainer = findView(R.id.liveCameraCategoryContainer);
        categoryCtrl = new LiveCategoryCtrl(categoryContainer, this, act);
        previewRestarter = new PreviewRestarter(this);
        // Kernel subclass. Every apply is bound to an ApplyCompleteListener for the request's
        // type, and createTask only runs request.execute() and returns the same request.
        kernel = new MakeupCamKernel(glView, EngineProvider.get(), GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> apply(Class<?> type, ApplyEffectCtrl.ApplyEffectRequest request) {
                return FutureBinder.bind(super.apply(type, request), new ApplyCompleteListener(type));
            }

            @Override
            public Callable<ApplyEffectCtrl.ApplyEffectRequest> createTask(final ApplyEffectCtrl.ApplyEffectRequest request) {
                return new Callable() {
                    @Override
                    public Object call() throws Exception {
                        return runEffect();
                    }

                    public ApplyEffectCtrl.ApplyEffectRequest runEffect() throws Exception {
                        request.execute();
                        return request;
                    }
                };
            }
        };
        kernel.getLiveMakeupCtrl().setDebugMode(TestConfigHelper.getInstance().isDebugEnabled());
        // A test detector mode wins unless it is -1. Otherwise consultation mode sets mode 0, and
        // other launches keep the kernel's default.
        if (TestConfigHelper.getInstance().getDetectorMode() != -1) {
            kernel.getLiveMakeupCtrl().setDetectorMode(TestConfigHelper.getInstance().getDetectorMode());
        } else if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            kernel.getLiveMakeupCtrl().setDetectorMode(0);
        }

        // A null test config passes null through, leaving the preview-size config unset.
        final TestConfigHelper.PreviewSizeConfig previewSizeConfig = TestConfigHelper.getInstance().getPreviewSizeConfig();
        kernel.getLiveMakeupCtrl().setPreviewSizeConfig(previewSizeConfig != null ? previewSizeConfig.toConfig() : null);
    }

    <V extends View> V findView(int id) {
        // Unchecked generic cast: a wrong pairing of id and expected view type fails with
        // ClassCastException at the caller's assignment, not here.
        return rootView.findViewById(id);
    }

    /**
     * The stay-time event is sent first, then the listener finishes the screen. With no listener,
     * only the event is sent.
     */
    private void goBack() {
        new YMKMakeupStayTimeEvent(YMKMakeupStayTimeEvent.Button.BACK).send();
        CameraCtrl.CameraCtrlListener listener = cameraListener;
        if (listener != null) {
            listener.goBackAndFinish();
        }
    }

    /**
     * Order matters here. cameraHelper must exist before bindViews builds the TouchEventHandler,
     * and bindViews must run before that handler is passed to the live makeup control. The SKU
     * receiver is registered only if the camera is allowed at this moment; a later
     * setCameraAllowed(true) does not register it.
     */
    @Override
    public void init() {
        Log.e(logTag, "Create");
        display = activity.getWindowManager().getDefaultDisplay();
        ModelSyncHelper.fetchModels();

        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            PerfectColorProductHelper.getInstance().fetchProducts();
        }

        cameraHelper = new FocusController(activity);
        Intent intent = activity.getIntent();
        // These two flags choose the aspect ratio that PreviewFrameCallback compares frames
        // against. liveIntent also gates handleSkuIntent.
        deepLinkIntent = CameraCtrl.isDeepLinkExternalEntry(intent);
        liveIntent = CameraCtrl.isLiveBroadcast(intent);

        bindViews();
        initViews();
        registerScreenReceiver();
        loadQuickLaunchSettings();
        CameraUtils.prepareActivity(activity);
        Log.d(logTag, "setIntentFromCamera to false");
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setIntentFromLiveCamera(false);
        StatusManager.getInstance().setSelectedSkuGuids((Collection) Collections.emptyList());
        MakeupDataFactory.reset();
        applyCameraFilter();
        initEffectsFromPrefs();
        ConsultationModeUnit.AiRecommendHelper.prepareRecommendations(CameraSessionManager.getInstance()).subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
        getCameraSettings().getLiveMakeupCtrl().setTouchEventHandler(touchEventHandler);
        getCameraSettings().getBeautifier().setFeatures(false, false, false, false);
        setupGpuAndViews();
        if (isCameraAllowed()) {
            registerSkuReceiver();
        }
        loadSkuLists();
        // Hidden at the end of init. onNewIntent and applySkuIntent make the container visible
        // again when a panel is entered from an intent.
        panelContainer.setVisibility(View.GONE);
    }

    /**
     * Also picks the first category from the launching intent's SkuType, SkuGuid and subType
     * extras. An intent without extras uses BeautyMode.UNDEFINED and an empty guid.
     */
    private void bindViews() {
        cameraAreaView = findView(R.id.CameraArea);
        focusAreaView = (FocusAreaView) findView(R.id.focusAreaView);
        zoomView = (CameraZoomView) findView(R.id.cameraZoomView);
        shoppingCartContainer = findView(R.id.shoppingCartContainer);
        shopCartCountView = (TextView) findView(R.id.shopCartCount);

        categoryCtrl.setListener(new LiveCategoryCtrl.CategoryListener() {
            @Override
            public void onTabCategorySelected(LiveCategoryCtrl.TabCategory category) {
                LiveCameraCtrl.this.onTabSelected(category);
            }

            @Override
            public void onCategorySelected(LiveCategoryCtrl.LiveCategory category) {
                showCategory(category, null);
            }
        });

        panelContainer = findView(R.id.cameraPanelContainer);
        touchEventHandler = new TouchEventHandler(cameraHelper, focusAreaView);

        // Show default category in entering camera
        Bundle bundle = activity.getIntent().getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        if (bundle != null) {
            String skuType = bundle.getString("SkuType", "");
            skuGuid = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        }

        // Clears any event guid and look-how-to guid left over from an earlier camera session
        // before the first panel is chosen.
        ShopEventUtils.setEventGuid("");
        ConsultationLookHowToUnit.setLookGuid("");

        // The category is computed twice from identical inputs: once to show its panel and once to
        // highlight it in the category bar.
        showCategory(LiveCategoryCtrl.LiveCategory.fromMode(beautyMode, activity.getIntent(), IntentUtils.getStringExtra(activity, "subType", ""), skuGuid), null);
        categoryCtrl.updateCategorySelection(LiveCategoryCtrl.LiveCategory.fromMode(beautyMode, activity.getIntent(), IntentUtils.getStringExtra(activity, "subType", ""), skuGuid));

        if (TestConfigHelper.getInstance().isDebugEnabled()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocks the calling thread in blockingGet until the default original look loads. On success,
     * a MultiRequest runs a reset of the live filter first and then the look, and reports the look
     * through getLook. Failures are dropped.
     */
    public void resetToOriginalLook() {
        final YMKPrimitiveData.Look look = PanelDataCenter.getLook("default_original_looks").blockingGet();
        FutureBinder.bind(CameraPanelFragment.applyLook(getCameraSettings().requestBuilder(), look), new FutureResultListener() {
            @Override
            public void onSuccess(Object result) {
                applyResult((ApplyEffectCtrl.ApplyEffectRequest) result);
            }

            public void applyResult(final ApplyEffectCtrl.ApplyEffectRequest request) {
                ApplyEffectCtrl.ApplyEffectRequest resetRequest = ResetEffectHelper.createRequest(getCameraSettings().getLiveMakeupCtrl().getLiveFilter());
                kernel.apply(new ApplyEffectCtrl.MultiRequest(Arrays.asList(new ApplyEffectCtrl.ApplyEffectRequest[]{resetRequest, request})) {
                    @Override
                    public YMKPrimitiveData.Look getLook() {
                        return request.getLook();
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * The analytics events read getTabCategory() before currentTab is updated at the end of this
     * method, so they report the tab being left.
     */
    private void onTabSelected(LiveCategoryCtrl.TabCategory category) {
        switch (category) {
            case EFFECTS:
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.EFFECT, getMode(), getTabCategory()).send();
                showCategory(LiveCategoryCtrl.LiveCategory.EFFECTS, null);
                break;
            case LOOKS:
                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.LOOKS, getMode(), getTabCategory()).send();
                showCategory(LiveCategoryCtrl.LiveCategory.LOOKS, null);
                break;
            case MAKEUP:
                // Only a warning is logged here. The MAKEUP tab then selects category NONE and
                // forces the panel open.
                if (LiveCategoryCtrl.TabCategory.NONE == getTabCategory()) {
                    Log.w(logTag, "getTabCategory() is NONE", new IllegalStateException());
                }

                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.MAKEUP, getMode(), getTabCategory()).send();
                selectCategory(LiveCategoryCtrl.LiveCategory.NONE);
                panelStatus = PanelDisplayStatus.OPEN;
                animatePanel(panelStatus);
                showHint(false);
                setCancelable(false);
                break;
            case FAVORITE_LOOKS:
                showCategory(LiveCategoryCtrl.LiveCategory.FAVORITE_LOOKS, null);
                break;
            case PREMIUM:
                showCategory(LiveCategoryCtrl.LiveCategory.PREMIUM_LOOKS, null);
                break;
            case HAIR:
                showCategory(LiveCategoryCtrl.LiveCategory.HAIR, null);
                break;
            default:
                break;
        }

        currentTab = category;
    }

    private void showCategory(LiveCategoryCtrl.LiveCategory newCategory, Bundle bundle) {
        // If it was showing a category in the same tab, just re-use it
        if (newCategory.getTabCategory() == currentTab && newCategory == currentCategory) {
            currentPanel.applyBundle(bundle);
            return;
        }
        currentCategory = newCategory;
        LiveBaseFragment newPanel = categoryCtrl.createPanel(currentCategory, false);
        newPanel.applyBundle(bundle);
        if (newPanel instanceof CameraBasePanel) {
            ((CameraBasePanel) newPanel).setEnterRunnable(new Runnable() {
                @Override
                public void run() {
                    // Clear overlay, and back to makeup tab
                    clearPanelOverlay();
                    resetToMakeup();
                }
            });
        }
        // The overlay is switched on before the panel is shown, so touches on the category
        // container are intercepted from the start. The panel's enter runnable clears it.
        maybeShowPanelOverlay();
        showPanel(newPanel);
        // Status is set to OPEN before animatePanel runs, so animatePanel takes its no-animation
        // branch and only makes the panel visible (outside demo mode).
        panelStatus = PanelDisplayStatus.OPEN;
        animatePanel(panelStatus);

        // The eye shadow panel gets one extra invalidate of the container 550 ms later.
        if (currentCategory == LiveCategoryCtrl.LiveCategory.EYE_SHADOW) {
            Globals.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != panelContainer) {
                        panelContainer.invalidate();
                    }
                }
            }, 550L);
        }
    }

    /**
     * A NONE status is only recorded. A status equal to the stored one changes visibility without
     * animating. Any other status loads the slide animator and targets the panel view in the
     * container; if no view is attached, the animation is skipped but the status is still stored.
     */
    private void animatePanel(PanelDisplayStatus pStatus) {
        if (pStatus == PanelDisplayStatus.NONE) {
            panelStatus = PanelDisplayStatus.NONE;
            return;
        }
        if (panelStatus == pStatus) {
            switch (pStatus) {
                case OPEN:
                    if (!LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        setPanelVisible(true);
                    }
                    break;
                default:
                    setPanelVisible(false);
                    break;
            }
            return;
        }

        Animator animator;
        switch (pStatus) {
            case OPEN: {
                AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        panelContainer.requestLayout();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                };

                setPanelVisible(true);
                panelStatus = PanelDisplayStatus.OPEN;
                animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_in_top);
                animator.addListener(listener);
                break;
            }
            default: {
                AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animation.removeListener(this);
                        panelContainer.requestLayout();
                        // The panel is hidden only after the slide-out ends, so it stays visible
                        // while it animates.
                        setPanelVisible(false);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                };

                panelStatus = PanelDisplayStatus.CLOSE;
                animator = AnimatorInflater.loadAnimator(activity, R.animator.panel_slide_fade_out_bottom);
                animator.addListener(listener);
                break;
            }
        }

        View panelView = currentPanelView();

        if (panelView != null) {
            animator.setTarget(panelView);
            animator.start();
        }
    }

    /**
     * Reads the fragment actually in the container. This can lag behind currentPanel until
     * showPanel's deferred transaction has run.
     */
    private View currentPanelView() {
        LiveBaseFragment panelFragment =
                (LiveBaseFragment) activity.getSupportFragmentManager().findFragmentById(panelContainerId);
        return panelFragment != null ? panelFragment.getPanelView() : null;
    }

    /**
     * Does nothing while the container holds no panel view, so visibility requested before the
     * fragment is attached is lost. showPanel requests it again after the transaction.
     */
    private void setPanelVisible(boolean visible) {
        View panelView = currentPanelView();
        if (panelView != null) {
            panelView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            panelContainer.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * currentPanel switches immediately, but the fragment is swapped only once the activity is
     * resumed and a main-thread post runs. The isAdded check stops the same fragment from being
     * added twice when posts pile up.
     */
    private void showPanel(final LiveBaseFragment panel) {
        if (PermissionChecker.check(activity).pass() && currentPanel != panel) {
            currentPanel = panel;

            YMKTryoutEvent.setFlags(false, false);
            baseSupport.runWhenResumed(new Runnable() {
                @Override
                public void run() {
                    applyPreviewTypeToPanel();
                    Globals.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (PermissionChecker.check(activity).pass() && !panel.isAdded()) {
                                // Replaces whatever the container holds, with no animations.
                                // commitAllowingStateLoss avoids the exception a plain commit
                                // throws after onSaveInstanceState.
                                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(panelContainerId, panel);
                                fragmentTransaction.setCustomAnimations(0, 0, 0, 0);
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                                fragmentTransaction.commitAllowingStateLoss();
                                // showCategory's animatePanel ran before this deferred transaction, on no
                                // panel: the panel is shown (or kept hidden) as asked once it is in place.
                                activity.getSupportFragmentManager().executePendingTransactions();
                                animatePanel(panelStatus);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Only CameraPanelFragment has a photo mode; other panels are left alone.
     */
    private void applyPreviewTypeToPanel() {
        if (!(currentPanel instanceof CameraPanelFragment)) return;
        ((CameraPanelFragment) currentPanel).setPhotoMode(previewType.isPhoto());
    }

    private void maybeShowPanelOverlay() {
        if (requiresPanelOverlay(currentCategory)) {
            setTouchIntercepted(true);
        }
    }

    private void clearPanelOverlay() {
        setTouchIntercepted(false);
    }

    /**
     * Applies the setter to the views ViewGroupFinder finds under rootView for categoryContainer.
     * The intercept flag changes only on views that are InterceptableRelativeLayout.
     */
    private void setTouchIntercepted(final boolean intercepted) {
        ViewGroupFinder.Setter setter = new ViewGroupFinder.Setter() {
            @Override
            public void set(View view) {
                if (view instanceof InterceptableRelativeLayout) {
                    ((InterceptableRelativeLayout) view).setIntercepted(intercepted);
                }
            }
        };

        ViewGroupFinder.find(rootView, new Object[]{categoryContainer}).apply(new ViewGroupFinder.Setter[]{setter});
    }

    /**
     * The overlay is needed for every category except EFFECTS and LOOKS, and never in consultation
     * mode.
     */
    private static boolean requiresPanelOverlay(LiveCategoryCtrl.LiveCategory category) {
        return !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
                && category != LiveCategoryCtrl.LiveCategory.EFFECTS
                && category != LiveCategoryCtrl.LiveCategory.LOOKS;
    }

    /**
     * Sets the category to NONE and then runs the MAKEUP tab path, which selects NONE, opens the
     * panel and records MAKEUP as the current tab.
     */
    private void resetToMakeup() {
        currentCategory = LiveCategoryCtrl.LiveCategory.NONE;
        onTabSelected(LiveCategoryCtrl.TabCategory.MAKEUP);
    }

    /**
     * The event query may finish later. enterRunnable checks permissions and the current panel
     * again at that time.
     */
    @Override
    public void onStart() {
        Log.e(logTag, "Start");
        EventUnit.queryEventThen(activity.getIntent(), enterRunnable);
    }

    /**
     * Loaded in init and written back in onStop by persistRecentLists. addRecentLook and
     * addRecentSkus append to these lists in place.
     */
    private void loadSkuLists() {
        recentLookGuids = QuickLaunchPreferenceHelper.getRecentLookGuids();
        recentSkuGuids = QuickLaunchPreferenceHelper.getRecentSkuGuids();
    }

    /**
     * Acts as the resume step. If the surface is not ready yet, the preview is made transparent
     * and its visibility toggled, and opening waits for surfaceCreated. That callback sees the
     * screenOn and resumed flags set here.
     */
    @Override
    public void startCamera() {
        Log.e(logTag, "Resume");
        if (skipResume) {
            skipResume = false;
            return;
        }

        LiveMakeupCtrl.setFocusMoving(false);
        // Both flags must be set before openCamera runs, because its readiness check reads them on
        // the camera executor.
        screenOn.set(true);
        resumed.set(true);

        // Update next render to true to pass frame through
        getCameraSettings().getLiveMakeupCtrl().onResume();

        if (surfaceReady.get()) {
            previewRestarter.openCamera();
        } else {
            setPreviewAlpha(false);
            gpuCameraView.setVisibility(View.INVISIBLE);
            gpuCameraView.setVisibility(View.VISIBLE);
        }

        if (quickLaunchEnabled) {
            locationHelper.setEnabled(true);
        }

        // Rotation is read on every resume so panels, the category bar and the zoom control follow
        // the device orientation.
        currentRotation = CommonAdapter.getDeviceRotation();

        applyRotation(currentRotation);

        // The launching intent is processed on the first resume only, and only while the camera is
        // allowed.
        if (!intentHandled.get() && isCameraAllowed()) {
            handleSkuIntent(activity.getIntent());
        }
        // The try-look banner shows only for a live intent that named a product type but no
        // product guid.
        setTryLookVisibility(!liveIntent || skuMode != modeSkuType ? View.GONE : View.VISIBLE);
    }

    /**
     * closeCamera is queued on the camera executor, so the camera can still be open while these
     * flags are cleared. Because surfaceReady is cleared, the next resume waits for a new
     * surfaceCreated or a screen-on broadcast.
     */
    @Override
    public void onPause() {
        Log.e(logTag, "Pause");
        locationHelper.setEnabled(false);
        previewRestarter.closeCamera();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        zoomView.setCamera(null);
        setPreviewAlpha(false);

        // Disable OnApplyOnPreview to reduce background CPU usage
        getCameraSettings().getLiveMakeupCtrl().onPause();

        // Free buffer after renderer has stopped access them.
        getCameraSettings().getLiveMakeupCtrl().clearFrames();
        renderDisposable.dispose();
    }

    /**
     * Does nothing unless the activity was launched as a live broadcast. Disposing the previous
     * chain first means a newer intent or broadcast cancels one that is still downloading.
     */
    void handleSkuIntent(Intent intent) {
        if (!liveIntent) return;

        intentHandled.set(true);
        skuDisposable.dispose();

        skuGuid = intent.getStringExtra("extra_sku_guid");
        skuPatternGuid = intent.getStringExtra("extra_sku_pattern_guid");
        skuType = intent.getStringExtra("extra_sku_type");
        skuItemGuid = intent.getStringExtra("extra_sku_item_guid");
        // Example: extra_sku_guid "abc" gives modeSkuGuid. A missing or empty guid gives
        // modeSkuType, even when extra_sku_type is missing too.
        skuMode = !TextUtils.isEmpty(skuGuid) ? modeSkuGuid : modeSkuType;
        skuSubPalette = intent.getStringExtra("extra_sku_sub_palette");

        final ArrayList skuGuids = new ArrayList<>();

        historySkuList = intent.getStringExtra("extra_history_sku_list");
        // History is optional JSON. Each of its makeups adds its sku guid, then the main sku guid
        // is appended if not already present. Repeats inside the history itself are kept.
        final HostMessage.Info info = historySkuList != null ? Model.fromJson(HostMessage.Info.class, historySkuList) : null;
        if (info != null && info.makeups != null) {
            for (HostMessage.Makeup makeup : info.makeups) {
                skuGuids.add(makeup.skuGuid);
            }
        }

        if (skuGuid != null && !skuGuids.contains(skuGuid)) {
            skuGuids.add(skuGuid);
        }

        // Chain order: resolve the look guid, load the look on the io scheduler, apply it and
        // download the products on the main thread, apply the history products, then open the
        // panel. doOnSubscribe shows the back dialog on the calling thread as soon as subscribe is
        // called. Success and error both end in triggerPanel, and doFinally closes the back-dialog
        // session either way.
        skuDisposable = fetchLookTask(intent)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) disposable -> onPreparing(disposable))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(viewSessionHolder::close)
                .observeOn(Schedulers.io())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<String, SingleSource>) guid -> lookOrEmpty(guid)))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<YMKPrimitiveData.Look, SingleSource>) look -> applyLookAndSkus(skuGuids, look)))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<List, SingleSource>) skuResults -> applySkusAndHistory(info, skuResults)))
                .subscribe((Consumer<List>) skuResults -> onSkuDone(skuResults),
                        (Consumer<Throwable>) throwable -> onSkuError(throwable));
    }

    /**
     * Runs at subscription. The dialog stays up until doFinally closes its session.
     */
    private void onPreparing(Disposable disposable) throws Exception {
        showBackDialog();
    }

    /**
     * The "empty" guid maps to EMPTY_LOOK; any other guid is loaded through PanelDataCenter.
     */
    private static SingleSource lookOrEmpty(String lookGuid) throws Exception {
        return !"empty".equals(lookGuid) ? Single.wrap(PanelDataCenter.getLook(lookGuid)) : Single.just(EMPTY_LOOK);
    }

    /**
     * In type mode the banner shows and the applied mode is recorded here, with a toast when
     * switching away from a guid-applied product. In guid mode the look is applied without the
     * banner, and triggerPanel records the mode later.
     */
    private SingleSource applyLookAndSkus(ArrayList skuGuids, YMKPrimitiveData.Look look) throws Exception {
        if (!"empty".equals(look.getGuid())) {
            addRecentLook(look.getGuid());
            handleLookChange(look, skuMode == modeSkuType);
            if (skuMode == modeSkuType) {
                if (appliedSkuMode == modeSkuGuid) {
                    ToastUtils.show((CharSequence) ColorUtils.getString(R.string.camera_live_switch_product_to_look));
                }
                copyPendingSkuInfo();
            }
        } else {
            MakeupDataFactory.reset();
            setTryLookVisibility(View.GONE);
        }

        // With no product guids, no download runs and emptySkuResults flows on.
        if (CollectionUtils2.isEmpty((Collection) skuGuids)) {
            return Single.just((Object) emptySkuResults);
        }
        return SkuManager2.getInstance()
                .downloadSkus((Collection) skuGuids)
                .toList();
    }

    /**
     * The history products are applied off the main thread while the unchanged results continue to
     * onSkuDone.
     */
    private SingleSource applySkusAndHistory(HostMessage.Info info, List skuResults) throws Exception {
        addRecentSkus(skuResults);
        applySkusAsync(info, skuResults);
        return Single.just((Object) skuResults);
    }

    private void onSkuDone(List skuResults) throws Exception {
        triggerPanel();
    }

    /**
     * Both outcomes open the panel; an error only logs its message.
     */
    private void onSkuError(Throwable error) throws Exception {
        Log.d(logTag, "error:" + error.getMessage());
        triggerPanel();
    }

    /**
     * Replaces the activity's intent with one built from the pending fields, so panels created
     * afterwards read the live SKU. It then opens the matching panel through applySkuIntent. In
     * guid mode it also reports a switch and records what was applied.
     */
    private void triggerPanel() {
        Log.d(logTag, "triggerPanel() skuType:" + skuType + ", skuGuid:" + skuGuid + ", skuItemGuid:" + skuItemGuid + "skuPatternGuid:" + skuPatternGuid + ", SkuSubPalette:" + skuSubPalette);
        Intent intent = new Intent();
        intent.putExtra("LiveCameraMode", true)
                .putExtra(ColorUtils.getString(R.string.BACK_TARGET_FINISH), true)
                .putExtra("version", String.valueOf(TemplateConsts.parseVersion("38.0")))
                .putExtra("SkuGuid", skuGuid)
                .putExtra("SkuType", skuType)
                .putExtra("SkuItemGuid", skuItemGuid)
                .putExtra("PatternGuid", skuPatternGuid)
                .putExtra("subPalette", skuSubPalette);
        // SkuSubitemGuid is added only for beauty modes that are not single color palette with
        // single texture.
        if (!SkuTemplateUtils.isSingleColorPaletteWithSingleTexture(SkuTemplateUtils.getBeautyMode(skuType))) {
            intent.putExtra("SkuSubitemGuid", skuPatternGuid);
        }
        activity.setIntent(intent);

        applySkuIntent(intent);

        // Example: the first guid intent, with appliedSkuMode 0, shows no toast. A second one,
        // with appliedSkuMode now 2, runs showSkuSwitchToast.
        if (skuMode == modeSkuGuid) {
            if (appliedSkuMode != modeNone) {
                showSkuSwitchToast();
            }
            copyPendingSkuInfo();
        }
    }

    /**
     * Same beauty mode: the current panel is refreshed in place. Different mode on a
     * CameraBasePanel: that panel is closed and the new one entered from its enter runnable, so
     * the new panel opens after the close finishes. Anything else enters at once.
     */
    @Override
    public void onNewIntent() {
        Bundle bundle = activity.getIntent().getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        if (bundle != null) {
            String skuType = bundle.getString("SkuType", "");
            skuGuid = bundle.getString("SkuGuid", "");
            beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
        }
        final Bundle newIntentBundle = new Bundle();
        newIntentBundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);

        // Made visible first because init hid the container.
        panelContainer.setVisibility(View.VISIBLE);
        if (currentPanel != null && currentPanel.getBeautyMode() == beautyMode) {
            currentPanel.refresh();
        } else if (currentPanel instanceof CameraBasePanel) {
            final BeautyMode beautyModeCopy = beautyMode;
            final String skuGuidCopy = skuGuid;
            ((CameraBasePanel) currentPanel).setEnterRunnable(() -> enterPanelFromFlow(beautyModeCopy, skuGuidCopy, newIntentBundle));
            ((CameraBasePanel) currentPanel).triggerClose();
        } else {
            enterPanel(beautyMode, skuGuid, newIntentBundle);
        }
    }

    private void enterPanelFromFlow(BeautyMode beautyMode, String skuGuid, Bundle newIntentBundle) {
        clearPanelOverlay();
        enterPanel(beautyMode, skuGuid, newIntentBundle);
    }

    /**
     * Only a MAKEUP category updates currentTab here; for other categories currentTab keeps its
     * previous value.
     */
    private void enterPanel(BeautyMode beautyMode, String skuGuid, Bundle newIntentBundle) {
        LiveCategoryCtrl.LiveCategory newCategory = LiveCategoryCtrl.LiveCategory.fromMode(beautyMode, activity.getIntent(), IntentUtils.getStringExtra(activity, "subType", ""), skuGuid);
        categoryCtrl.updateCategorySelection(newCategory);
        showCategory(newCategory, newIntentBundle);

        if (newCategory.getTabCategory() == LiveCategoryCtrl.TabCategory.MAKEUP) {
            currentTab = LiveCategoryCtrl.TabCategory.MAKEUP;
        }
    }

    /**
     * Called only in guid mode, where skuGuid is non-empty. The checks run in order: coming from
     * type mode, then a different product guid, then a different pattern. If none applies, no
     * toast shows.
     */
    private void showSkuSwitchToast() {
        int skuResId = LiveCategoryCtrl.LiveCategory.fromMode(SkuTemplateUtils.getBeautyMode(skuType), activity.getIntent(), IntentUtils.getStringExtra(activity, "subType", ""), skuGuid).getTextId();
        if (appliedSkuMode == modeSkuType) {
            ToastUtils.show((CharSequence) ColorUtils.getString(R.string.camera_live_switch_to_product, new Object[]{ColorUtils.getString(skuResId)}));
        } else if (lastSkuGuid != null && !skuGuid.equals(lastSkuGuid)) {
            ToastUtils.show((CharSequence) ColorUtils.getString(R.string.camera_live_switch_to_product, new Object[]{ColorUtils.getString(skuResId)}));
        } else if (lastSkuPatternGuid != null && !lastSkuPatternGuid.equals(skuPatternGuid)) {
            ToastUtils.show((CharSequence) ColorUtils.getString(R.string.camera_live_switch_pattern));
        }
    }

    /**
     * Keeps the list free of repeats, in first-seen order.
     */
    private void addRecentLook(String lookGuid) {
        if (!recentLookGuids.contains(lookGuid)) {
            recentLookGuids.add(lookGuid);
        }
    }

    /**
     * Records every requested guid, including those whose download failed.
     */
    private void addRecentSkus(List<SkuResult<String>> results) {
        if (CollectionUtils2.isEmpty((Collection) results)) return;

        for (int i = 0; i < results.size(); ++i) {
            if (!recentSkuGuids.contains(results.get(i).getValue())) {
                recentSkuGuids.add(results.get(i).getValue());
            }
        }
    }

    /**
     * Called after a look or product is applied so the next intent can be compared against it.
     */
    private void copyPendingSkuInfo() {
        appliedSkuMode = skuMode;
        lastSkuGuid = skuGuid;
        lastSkuPatternGuid = skuPatternGuid;
    }

    /**
     * Runs on the kernel's apply executor so the PanelDataCenter lookups stay off the main thread.
     * Nothing happens without history or results.
     */
    private void applySkusAsync(final HostMessage.Info info, final List<SkuResult<String>> results) {
        if (info == null || CollectionUtils2.isEmpty((Collection) results)) {
            return;
        }
        MakeupCamKernel.APPLY_EXECUTOR.execute(() -> applyUsedSkus(info, results));
    }

    /**
     * Applies each product from the history except the one of the current type, which the opened
     * panel handles.
     */
    private void applyUsedSkus(HostMessage.Info info, List results) {
        if (info.makeups == null)
            return;

        for (HostMessage.Makeup makeup : info.makeups) {
            // A makeup with a null type is not skipped here, even if its download failed.
            // Otherwise, the current type and products without a successful result are skipped.
            if (makeup.type != null && (makeup.type.equals(info.currentType) || !isSkuAvailable(makeup, results))) {
                continue;
            }

            BeautyMode beautyMode = SkuTemplateUtils.getBeautyMode(makeup.type);
            String colorGuid = makeup.patternGuid;
            String texGuid;
            // Modes that are single color palette with single texture use the pattern guid for
            // both color and texture; other modes take the texture from skuItemGuid.
            if (SkuTemplateUtils.isSingleColorPaletteWithSingleTexture(beautyMode)) {
                texGuid = makeup.patternGuid;
            } else {
                texGuid = makeup.skuItemGuid;
            }
            YMKPrimitiveData.PatternData skuItem = PanelDataCenter.getPattern(texGuid);
            // Past this check both guids are non-empty, except for SKIN_TONER. A SKIN_TONER
            // without a color guid reaches the intensity-only branch below.
            if (isMissingIds(beautyMode, colorGuid, texGuid)) {
                continue;
            }

            List effects = PanelDataCenter.getEffects(skuItem);

            // The beauty mode's default intensity seeds the base indices and is also the intensity
            // passed to the effects.
            int intensity = CameraSessionManager.getDefaultIntensity(beautyMode);
            final SkuUnit.ColorIndices baseIndices = new SkuUnit.ColorIndices.Builder().setIndex(intensity).build();
            if (!TextUtils.isEmpty(colorGuid) && !TextUtils.isEmpty(texGuid)) {
                TemplateConsts.EffectUtils.applyColors(effects, buildColorIndices(colorGuid, texGuid, baseIndices).getIndices(), intensity);
            } else {
                TemplateConsts.EffectUtils.applyIntensity(effects, intensity);
            }
            if (!effects.isEmpty()) {
                Log.d(logTag, "applyUsedSkus->  beautyMode:" + beautyMode + " ,skuGuid:" + makeup.skuGuid + " ,patternGuid:" + colorGuid + " ,paletteGuid:" + colorGuid + " ,intensity:" + ((YMKPrimitiveData.Effect) effects.get(0)).getIntensity());
            }
            ApplyEffectCtrl.ApplyEffectBuilder builder = getCameraSettings().requestBuilder()
                    .setBeautyMode(beautyMode)
                    .setPatternGuid(colorGuid)
                    .setPaletteGuid(texGuid)
                    .setEffects(effects);

            // The first effect is stored for its beauty mode before the request is applied.
            PanelDataCenter.putEffect(beautyMode, builder.getEffect(0));
            ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
            getCameraSettings().apply(request);
        }
    }

    /**
     * The main index is the first primary color index, else the first effect's intensity, else -1.
     * The left and right indices come from PanelDataCenter, falling back to baseIndices when it
     * returns -1. Example: no primaries and a first effect of intensity 40 give a main index of
     * 40.
     */
    public SkuUnit.ColorIndices buildColorIndices(String colorGuid, String texGuid, SkuUnit.ColorIndices baseIndices) {
        List<Integer> visibleIndices = PanelDataCenter.getPrimaryColorIndices(colorGuid, texGuid);
        int visibleMainIndex = !visibleIndices.isEmpty() ? visibleIndices.get(0) : -1;
        YMKPrimitiveData.PatternData skuItem = PanelDataCenter.getPattern(texGuid);
        if (visibleMainIndex == -1) {
            List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffects(skuItem);
            visibleMainIndex = !CollectionUtils2.isEmpty((Collection) effects) ? effects.get(0).getIntensity() : -1;
        }
        int visibleSubIndex = PanelDataCenter.getLeftColorIndex(colorGuid, texGuid);
        if (visibleSubIndex == -1) {
            visibleSubIndex = baseIndices.getLeftIndex();
        }
        int visibleOption = PanelDataCenter.getRightColorIndex(colorGuid, texGuid);
        if (visibleOption == -1) {
            visibleOption = baseIndices.getRightIndex();
        }
        return new SkuUnit.ColorIndices.Builder()
                .setIndex(visibleMainIndex)
                .setLeftIndex(visibleSubIndex)
                .setRightIndex(visibleOption)
                .build();
    }

    /**
     * SKIN_TONER needs only a texture guid; every other mode needs both guids.
     */
    private boolean isMissingIds(BeautyMode beautyMode, String colorGuid, String texGuid) {
        if (beautyMode == BeautyMode.SKIN_TONER) {
            return TextUtils.isEmpty(texGuid);
        } else {
            return TextUtils.isEmpty(colorGuid) || TextUtils.isEmpty(texGuid);
        }
    }

    /**
     * The first result with a matching guid decides; no match counts as unavailable.
     */
    private boolean isSkuAvailable(HostMessage.Makeup makeup, List<SkuResult<String>> skuResults) {
        for (int i = 0; i < skuResults.size(); ++i) {
            if (skuResults.get(i).getValue().equals(makeup.skuGuid)) {
                return skuResults.get(i).isSuccess();
            }
        }
        return false;
    }

    /**
     * Also stores lookGuid and lookDownloadUrl for initSkuPrefs. Returns "empty" when both are
     * empty, and the guid itself when the look is already available. Otherwise it downloads by url
     * when one is given, else by guid.
     */
    private Single<String> fetchLookTask(Intent intent) {
        lookGuid = intent.getStringExtra("extra_look_guid");
        lookDownloadUrl = intent.getStringExtra("extra_download_url");
        Log.d(logTag, "getDownloadLookTask(), lookGuid:" + lookGuid + " ,lookDownloadUrl:" + lookDownloadUrl);
        if (TextUtils.isEmpty(lookGuid) && TextUtils.isEmpty(lookDownloadUrl)) {
            return Single.just("empty");
        }

        if (PanelDataCenter.isLookAvailable(lookGuid)) {
            return Single.just(lookGuid);
        }
        return (TextUtils.isEmpty(lookDownloadUrl)
                ? DownloadMakeupHelper.downloadLook(lookGuid)
                : DownloadMakeupHelper.downloadLook(lookDownloadUrl, lookGuid));
    }

    /**
     * The beauty mode comes from the skuType field, not the bundle. The bundle only supplies
     * KEEP_CURRENT_SETTING, which the intent built by triggerPanel never sets, so calls from there
     * always get past the early return.
     */
    private void applySkuIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        boolean keepCurrentSetting;
        if (bundle != null) {
            beautyMode = BeautyMode.valueOfDeepLinkType(skuType);
            keepCurrentSetting = bundle.getBoolean("KEEP_CURRENT_SETTING", false);
        } else {
            keepCurrentSetting = false;
        }
        // Visibility is set before the keep-current check so it applies either way. No sku guid
        // hides the panel.
        panelContainer.setVisibility(TextUtils.isEmpty(skuGuid) ? View.GONE : View.VISIBLE);
        if (keepCurrentSetting) {
            return;
        }

        final Bundle newIntentBundle = new Bundle();
        newIntentBundle.putBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", true);

        if (currentPanel instanceof CameraBasePanel) {
            if (currentPanel.getBeautyMode() != beautyMode) {
                final String skuGuidCopy = skuGuid;
                final BeautyMode beautyModeCopy = beautyMode;
                ((CameraBasePanel) currentPanel).setEnterRunnable(() -> enterPanelFromSku(beautyModeCopy, skuGuidCopy, newIntentBundle));
                ((CameraBasePanel) currentPanel).triggerClose();
            } else if (currentPanel instanceof CameraPatternPalettePanel) {
                // For single-palette, single-texture modes, the palette is looked up by pattern
                // guid and the pattern by item guid; other modes swap the two.
                int patternPaletteIndex;
                int skuItemIndex;
                if (SkuTemplateUtils.isSingleColorPaletteWithSingleTexture(beautyMode)) {
                    patternPaletteIndex = ((CameraPatternPalettePanel) currentPanel).getPaletteIndex(skuPatternGuid);
                    skuItemIndex = ((CameraPatternPalettePanel) currentPanel).getPatternIndex(skuItemGuid);
                } else {
                    patternPaletteIndex = ((CameraPatternPalettePanel) currentPanel).getPaletteIndex(skuItemGuid);
                    skuItemIndex = ((CameraPatternPalettePanel) currentPanel).getPatternIndex(skuPatternGuid);
                }

                // If neither index is found, the panel is refreshed; otherwise whichever was found
                // is selected. A same-mode panel that is not a pattern palette panel is left
                // unchanged.
                if (patternPaletteIndex < 0 && skuItemIndex < 0) {
                    currentPanel.refresh();
                } else {
                    if (patternPaletteIndex >= 0) {
                        ((CameraPatternPalettePanel) currentPanel).selectPalette(patternPaletteIndex);
                    }
                    if (skuItemIndex >= 0) {
                        ((CameraPatternPalettePanel) currentPanel).selectPattern(skuItemIndex);
                    }
                }
            }
        } else {
            Log.d(logTag, "enterPanel() " + skuGuid);
            enterPanel(beautyMode, skuGuid, newIntentBundle);
        }
    }

    private void enterPanelFromSku(BeautyMode beautyMode, String skuGuid, Bundle newIntentBundle) {
        clearPanelOverlay();
        enterPanel(beautyMode, skuGuid, newIntentBundle);
    }

    /**
     * prefKeys and vals are parallel arrays of seven entries each. A new key needs its value at
     * the same position, or vals[i] goes out of bounds.
     */
    private void initSkuPrefs() {
        int len = prefKeys.length;
        String[] vals = new String[]{skuGuid, skuPatternGuid, skuType, skuItemGuid, historySkuList, lookGuid, lookDownloadUrl};
        for (int i = 0; i < len; ++i) {
            LivePreferences.getInstance().put(prefKeys[i], vals[i]);
        }
    }

    /**
     * On a CameraBasePanel, the banner waits until the panel has closed, and without permissions
     * it is not shown at all. Other panels show it at once.
     */
    private void showTryLookWhenReady(final String lookName) {
        if (currentPanel instanceof CameraBasePanel) {
            if (PermissionChecker.check(activity).pass()) {
                ((CameraBasePanel) currentPanel).setEnterRunnable(() -> showTryLookText(lookName));
                ((CameraBasePanel) currentPanel).triggerClose();
            }
        } else {
            updateTryLookText(lookName);
        }
    }

    private void showTryLookText(final String lookName) {
        updateTryLookText(lookName);
    }

    private void updateTryLookText(final String lookName) {
        tryLookNameView.setText(lookName);
        setTryLookVisibility(View.VISIBLE);
    }

    /**
     * Routed through runOnUiThread because callers include openCamera on the camera executor and
     * the Rx chain.
     */
    private void setTryLookVisibility(final int visibility) {
        if (null != activity) {
            activity.runOnUiThread(() -> applyTryLookVisibility(visibility));
        }
    }

    /**
     * The null checks cover calls made before initViews has found the views.
     */
    private void applyTryLookVisibility(int visibility) {
        if (null != tryLookMessageView) {
            tryLookMessageView.setVisibility(visibility);
        }
        if (null != tryLookNameView) {
            tryLookNameView.setVisibility(visibility);
        }
    }

    /**
     * The look is applied whether or not the banner is shown.
     */
    private void handleLookChange(final YMKPrimitiveData.Look look, boolean needPopLookInfo) {
        Log.d(logTag, "needPopLookInfo = " + needPopLookInfo);
        if (needPopLookInfo) {
            showTryLookWhenReady(look.getDisplayName());
        } else {
            setTryLookVisibility(View.GONE);
        }

        applyLook(look);
    }

    /**
     * The count is raised before the request is built and lowered in onComplete. The transform
     * applies the built request through the kernel; the returned future is not waited on.
     */
    private void applyLook(YMKPrimitiveData.Look look) {
        increaseApplyingEffectCount();
        FutureWatcher.of(CameraPanelFragment.applyLook(getCameraSettings().requestBuilder(), look))
                .transform((Function<ApplyEffectCtrl.ApplyEffectRequest, ListenableFuture>) request -> applyRequest(request))
                .addCallback(new FutureResultListener() {
                    @Override
                    public void onSuccess(Object result) {
                        handleFuture((ListenableFuture) result);
                    }

                    @Override
                    public void onComplete() {
                        reduceApplyingEffectCount();
                    }

                    public void handleFuture(ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> future) {
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                    }
                });
    }

    /**
     * requireNonNull fails fast if applyLook produced no request.
     */
    private ListenableFuture applyRequest(ApplyEffectCtrl.ApplyEffectRequest request) {
        return getCameraSettings().apply(Objects.requireNonNull(request));
    }

    /**
     * If the screen is off or the screen is paused, surfaceReady stays false even though the
     * surface exists. startCamera then toggles the view's visibility to get another callback.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(logTag, "surfaceCreated");
        if (screenOn.get() && resumed.get()) {
            surfaceReady.set(true);
            // Needed in case surfaceCreated was called later than resume.
            previewRestarter.openCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(logTag, "surfaceChanged");
    }

    /**
     * The camera is closed asynchronously and the preview hidden, so the next open starts out
     * transparent.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(logTag, "surfaceDestroyed");
        surfaceReady.set(false);
        previewRestarter.closeCamera();
        setPreviewAlpha(false);
    }

    /**
     * Alpha 0 hides the preview while the view keeps its layout and visibility.
     */
    private void setPreviewAlpha(boolean alpha) {
        if (alpha) {
            gpuCameraView.setAlpha(1.0f);
        } else {
            gpuCameraView.setAlpha(0.0f);
        }
    }

    /**
     * Both broadcast actions run the same handleSkuIntent. LocalBroadcastManager delivers them on
     * the main thread, and handleSkuIntent returns unless liveIntent is set.
     */
    private void registerSkuReceiver() {
        skuChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSkuIntent(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("live_event_message_change_sku");
        filter.addAction("live_event_message_change_look");
        LocalBroadcastManager.getInstance(activity).registerReceiver(skuChangeReceiver, filter);
    }

    /**
     * Saves the recent lists and the pending SKU fields; nothing is released until onDestroy.
     */
    @Override
    public void onStop() {
        Log.e(logTag, "Stop");
        persistRecentLists();
        initSkuPrefs();
    }

    /**
     * The screen receiver is unregistered unconditionally because init always registers it. The
     * SKU receiver is unregistered only if init registered it.
     */
    @Override
    public void onDestroy() {
        Log.e(logTag, "Destroy");
        activity.unregisterReceiver(screenReceiver);
        getCameraSettings().getLiveMakeupCtrl().release();
        cameraHelper.release();
        cameraSessionHolder.close();
        skuDisposable.dispose();
        fpsSampleDisposable.dispose();
        if (null != skuChangeReceiver) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(skuChangeReceiver);
            skuChangeReceiver = null;
        }
    }

    private void persistRecentLists() {
        QuickLaunchPreferenceHelper.setRecentLookGuids(recentLookGuids);
        QuickLaunchPreferenceHelper.setRecentSkuGuids(recentSkuGuids);
    }

    /**
     * Registers this object as the surface holder's callback, which drives surfaceCreated and
     * surfaceDestroyed. The shopping cart widget is built only when both of its views exist in the
     * layout.
     */
    private void initViews() {
        gpuCameraView.setKeepScreenOn(true);
        gpuCameraView.getHolder().addCallback(this);

        tryLookMessageView = (TextView) findView(R.id.tryLookMessage);
        tryLookNameView = (TextView) findView(R.id.tryLookName);

        categoryContainer.setOnTouchListener(blockTouchListener);
        activity.getWindowManager().getDefaultDisplay().getRotation();

        if (shoppingCartContainer != null && shopCartCountView != null) {
            shoppingCartWidget = new ShoppingCartWidget.Builder(activity, shoppingCartContainer)
                    .setCountView(shopCartCountView)
                    .setSourceType(ShoppingCartWidget.SourceType.SHOPCART_CAM)
                    .build();
        }
    }

    /**
     * SCREEN_ON marks both the screen and the surface ready but does not open the camera; opening
     * waits for the next startCamera or surfaceCreated. ACTION_CAMERA_BUTTON only reaches the log
     * line.
     */
    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        activity.registerReceiver(screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    screenOn.set(false);
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    screenOn.set(true);
                    surfaceReady.set(true);
                }
                Log.e("isScreenOn", String.valueOf(screenOn.get()));
            }
        }, intentFilter);
    }

    private void loadQuickLaunchSettings() {
        quickLaunchEnabled = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        initBenchmark();
    }

    /**
     * Runs only with permissions. A stored benchmark just refreshes CameraFeatures. Otherwise a
     * cloud result, when present, becomes a resolution, CPU and GPU fps and two estimated
     * settings, and is marked done. With no cloud result nothing is stored, so the next call tries
     * again. Example: a 1280x720 model gives an area of 921600.
     */
    @Override
    public void initBenchmark() {
        if (!hasPermissions()) return;

        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()) {
            CameraFeatures.refresh();
            return;
        }

        final CloudBenchmark.BenchmarkResult result = CloudBenchmark.getResult();
        if (result != null) {
            QuickLaunchPreferenceHelper.LaunchSettings.setBenchmarkSource(result.source);
            CloudBenchmark.DeviceModel deviceModel = result.model;
            final Resolution resolution = new Resolution(deviceModel.res_width, deviceModel.res_height);
            final float estimatedArea = resolution.getWidth() * resolution.getHeight();
            // Two estimates from the same fps and area. saveBenchmarkResult stores the first as
            // the front camera setting and the second as the back camera setting.
            final LiveMakeupBenchmark.Result lowResOption = CameraUtils.estimateBenchmark(1, deviceModel.fps, estimatedArea);
            final LiveMakeupBenchmark.Result highResOption = CameraUtils.estimateBenchmark(0, deviceModel.fps, estimatedArea);

            saveBenchmarkResult(new GpuBenchmarkActivity.Result.Builder()
                    .setResolution(resolution)
                    .setCpuFps(deviceModel.cpu_fps)
                    .setGpuFps(deviceModel.fps)
                    .setLowResOption(CameraUtils.toSettingString(lowResOption))
                    .setHighResOption(CameraUtils.toSettingString(highResOption))
                    .build());
            QuickLaunchPreferenceHelper.LaunchSettings.setPreviewResolution(resolution);
            QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarked();
        }
    }

    /**
     * Synchronized with stopCamera and run on the camera executor. It returns if the camera is
     * disallowed, already open, or any readiness flag is false. The order below matters:
     * chooseCameraPreviewSize sets previewBenchmark, which later sizes the preview callback, and
     * the parameters fetched after it already carry the preview size.
     */
    private synchronized void openCamera() {
        if (!cameraAllowed) return;
        boolean ready = surfaceReady.get() && screenOn.get() && resumed.get();
        if (camera != null || !ready) {
            return;
        }
        setTryLookVisibility(liveIntent && skuMode == modeSkuType ? View.VISIBLE : View.GONE);

        Log.e(logTag, "startCamera");
        try {
            PreferenceHelper.setCameraFacingBack(isBackFacing);
            // Asks for the front-facing camera id; the real facing of the camera that opens is
            // read back into isBackFacing below.
            cameraId = CameraUtils.findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
            try {
                camera = Camera.open(cameraId);
            } catch (Exception e) {
                // Opening failed. A partly opened camera is released, a permission warning toast
                // is posted, and goBack leaves the screen.
                if (camera != null) {
                    try {
                        camera.release();
                    } catch (Exception e1) {
                    }
                }
                camera = null;
                if (!PackageUtils.isInstalled(Globals.getInstance(), "com.huawei.pmplus")
                        && !PackageUtils.isInstalled(Globals.getInstance(), "com.lbe.security.miui")
                        && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                        && !"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showResource(R.string.camera_permission_warning_message);
                        }
                    });
                } else {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showResource(R.string.camera_permission_warning_message);
                        }
                    });
                }
                goBack();
                return;
            }

            isBackFacing = CameraUtils.getCameraFacing(cameraId) == Camera.CameraInfo.CAMERA_FACING_BACK;
            Log.d(logTag, "isCameraFacingBack=" + String.valueOf(isBackFacing));

            // Configure preview size
            updateAspectRatio(chooseCameraPreviewSize());

            // Configure camera parameters
            final Camera.Parameters parameters = camera.getParameters();

            applyDisplayOrientation();

            // Focus is overridden only when the demo config enables it. Continuous-picture is used
            // when supported, with a focus-moving callback for back cameras that feeds
            // LiveMakeupCtrl.setFocusMoving; otherwise auto focus is used.
            if (LiveDemoConfigHelper.getInstance().isFocusModeEnabled()) {
                if (CameraUtils.isContinuousPictureSupported(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                    if (isBackFacing) {
                        camera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
                            @Override
                            public void onAutoFocusMoving(boolean start, Camera camera) {
                                Log.e("onAutoFocusMoving", String.valueOf(start));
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
            // previewBenchmark's size, possibly replaced by the test size, becomes the preview
            // callback's target size.
            int previewWidth = previewBenchmark.previewSize.width, previewHeight = previewBenchmark.previewSize.height;
            camera.setPreviewCallback(new PreviewFrameCallback(previewWidth, previewHeight));
            getCameraSettings().getLiveMakeupCtrl().setCamera(camera, cameraId);
            configurePreview(previewWidth, previewHeight);
            // The averager starts collecting only now, after the camera is configured.
            fpsAverager.eventBuilder.setResolution(previewWidth, previewHeight).setFacing(isBackFacing);
            fpsAverager.start();
            // Start pending tasks
            AsyncTask.THREAD_POOL_EXECUTOR.execute(pendingStartTask);
            pendingStartTask = Runnables.doNothing();
            // The frame-rate index is restored on the UI thread; restoreSavedFps returns if the
            // camera has been closed in the meantime.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    restoreSavedFps();
                }
            });
        } catch (Exception e) {
            // Any failure after opening releases the camera, shows a long no-camera toast and
            // leaves the screen.
            Log.e(logTag, "startCamera", e);
            if (camera != null) {
                camera.release();
                camera = null;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ToastUtils.Builder().longDuration()
                            .setText(AppContext.get().getResources().getText(R.string.launcherNoCameraAvailable))
                            .show();
                    goBack();
                }
            });
        }
    }

    /**
     * Goes through the executor; openCamera returns early if a camera is already open.
     */
    public void restartPreview() {
        previewRestarter.openCamera();
    }

    /**
     * Synchronized with openCamera. The teardown stops frame-rate reporting (in debug the overlay
     * then shows -1.0), detaches touch handling, notifies the kernel, stops the preview, releases
     * the live control and finally releases the camera. stopPreview and release failures are
     * logged and do not stop the teardown.
     */
    @Override
    public synchronized void stopCamera() {
        if (camera == null) return;
        setTryLookVisibility(View.GONE);
        fpsAverager.reset();
        Log.e(logTag, "stopCamera");
        gpuCameraView.setRenderFrameRateListener(null);
        postFps(-1f);
        touchEventHandler.setCamera((Camera) null);

        kernel.getLiveMakeupCtrl().onCameraStopped();

        try {
            camera.stopPreview();
        } catch (Exception e) {
            Log.e(logTag, "stopCamera", e);
        }

        getCameraSettings().getLiveMakeupCtrl().release();

        try {
            camera.release();
        } catch (Exception e) {
            Log.e(logTag, "stopCamera", e);
        }

        camera = null;
        zoomView.setCamera(null);
    }

    /**
     * Skipped once it has been shown in this process, without permissions, when the do-not-ask
     * preference is set, or (unless forced) when CameraFeatures reports no low performance. The
     * checkbox writes the preference only when the user presses OK.
     */
    private void showPerfHint(boolean forced) {
        if (hasShownPerfHint || !PermissionChecker.check(activity).pass()) return;
        if (!CameraFeatures.isLowPerformance() && !forced) return;

        if (PreferenceHelper.getBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", false)) return;
        hasShownPerfHint = true;
        new AlertDialog.Builder(activity)
                .enableCheckBox()
                .setMessage(R.string.camera_live_makeup_warning_message)
                .setCheckBoxText(R.string.Message_Dialog_Do_not_ask_me_agian)
                .setPositiveButton(R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isCheck) {
                        if (isCheck) {
                            PreferenceHelper.putBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT", true);
                        }
                    }
                }).show();
    }

    /**
     * The shutter (of this camera and of the makeup camera, PipCameraCtrl): captures the preview frame with its makeup
     * and opens the post-capture preview (original and made-up).
     */
    static void takePicture(FragmentActivity activity, MakeupCamKernel kernel) {
        // The frame button is offered when collage is enabled or the intent is a share flow. It
        // opens the collage with the capture's unmodified original.
        kernel.getLiveMakeupCtrl().capture(result -> Globals.postToMainThread(() -> new SharePhotoDialog.Builder(activity,
                result.getOriginalImage(), result.getResultImage())
                .setFrame(ConsultationModeUnit.isCollageEnabled() || CameraCtrl.isShareFlow(activity.getIntent()), () -> openCollage(activity, result.getOriginalImage()))
                .build().show()), false, false);
    }

    /**
     * The preview's Frame (a brand with collages, or the camera of an event, whose collage page it opens): the capture's
     * original becomes the captured image (-7, as the preview's Makeup button registers it) and its capture session,
     * whose state the collage page takes as its before image.
     */
    private static void openCollage(FragmentActivity activity, Bitmap original) {
        PhotoSession before = new PhotoSession();
        before.setImage(original);
        StatusManager.getInstance().setCurrentImageId(-7L, null);
        StatusManager.getInstance().setSessionId(-7L);
        ViewEngine.getInstance().setSession(-7L, before);
        CameraRedirectPageUnit.showCollagePage(activity, dialog -> { });
    }

    /**
     * The busy session opened here is closed by the reveal trigger in configurePreview or by
     * onDestroy.
     */
    private void setupGpuAndViews() {
        gpuCameraView.getGPUImage().setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER);
        ViewGroupFinder.find(rootView,
                categoryContainer,
                Integer.valueOf(R.id.cameraMediaButtons),
                Integer.valueOf(R.id.cameraTopBarContainer),
                Integer.valueOf(R.id.resetEffectButton),
                Integer.valueOf(R.id.cameraBottomBarContainer),
                Integer.valueOf(R.id.unitSeekBar),
                Integer.valueOf(R.id.consultation_watermark)).show();

        View backButton = findView(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(view -> onBackClicked(view));
        // The shutter goes through the static takePicture, shared with the other camera.
        findView(R.id.cameraMediaButtons).setOnClickListener(view -> takePicture(activity, kernel));

        if (isCameraAllowed()) {
            cameraSessionHolder.setSession(baseSupport.openSession(0L, 0));
        }
    }

    private void onBackClicked(View view) {
        goBack();
    }

    void resetPadding(View view, Rect rect) {
        view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Example of the mapping: a rotation value of 1 gives 90 degrees, 3 gives 270, and any other
     * value gives 0, so 3 turns the zoom view to 270. Panels receive currentRotation while the
     * category bar receives the argument.
     */
    void applyRotation(int rotation) {
        float viewRotation = rotation != 1 ? rotation != 3 ? 0.0f : 270.0f : 90.0f;

        if (currentPanel != null) {
            currentPanel.onRotationChanged(currentRotation);
        }

        if (categoryCtrl != null) {
            categoryCtrl.onRotationChanged(rotation);
        }

        if (zoomView != null) {
            zoomView.setRotation(viewRotation);
        }
    }

    /**
     * Volume and camera keys are always reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed while the live makeup is still processing
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_CAMERA || (keyCode == KeyEvent.KEYCODE_BACK && LiveMakeupCtrl.isProcessing());
    }

    /**
     * Returns true when the current panel is not a CameraBasePanel, and passes a CameraBasePanel's
     * own result through. currentPanel must already be set, which showPanel does once permissions
     * pass.
     */
    @Override
    public boolean onBackPressed() {
        if (currentPanel.isExitRequested()) {
            goBack();
        }
        return !(currentPanel instanceof CameraBasePanel) || ((CameraBasePanel) currentPanel).onBackPressed();
    }

    /**
     * Returns a new mutable collection on each call.
     */
    public static Collection<String> requiredPermissions() {
        final Collection<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    @Override
    public boolean hasPermissions() {
        return PermissionHelper.hasPermissions(activity, requiredPermissions());
    }

    /**
     * The low option becomes the front camera setting and the high option the back, then
     * CameraFeatures is refreshed.
     */
    public static void saveBenchmarkResult(GpuBenchmarkActivity.Result result) {
        QuickLaunchPreferenceHelper.LaunchSettings.setBenchmark(result.resolution, result.cpuFps, result.gpuFps);
        QuickLaunchPreferenceHelper.LaunchSettings.setFrontCameraSetting(result.lowResOption);
        QuickLaunchPreferenceHelper.LaunchSettings.setBackCameraSetting(result.highResOption);
        CameraFeatures.refresh();
    }

    /**
     * Message code 1; only the debug overlay displays it.
     */
    private void postFps(float fps) {
        uiHandler.obtainMessage(1, Float.valueOf(fps)).sendToTarget();
    }

    public void setCameraAllowed(boolean cameraAllowed) {
        this.cameraAllowed = cameraAllowed;
    }

    public boolean isCameraAllowed() {
        return cameraAllowed;
    }

    /**
     * Frame-rate target passed to the preview-size benchmark: 20 for video-like previews, 15 for
     * photo.
     */
    private float getFpsLimit() {
        return previewType.isVideoLike() ? 20.0f : 15.0f;
    }

    /**
     * Posted to the UI thread from openCamera. The layout listener is added in updatePreviewLayout
     * before the reveal trigger subscribes, but it fires only on the later layout pass, so the
     * PublishSubject does not drop it. Starting the preview is handed back to the camera executor
     * last.
     */
    private void configurePreview(final int width, final int height) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updatePreviewLayout(width, height);
                    updateTouchHandler();
                    zoomView.setCamera(camera);
                    if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                        zoomView.setZoomLevel(LiveDemoConfigHelper.getInstance().getZoomLevel());
                    }
                    applyPreviewSettings();
                    startTimeoutTrigger();
                    toggleHoldRender();
                    previewRestarter.startPreview();
                } catch (Exception e) {
                    Log.e(logTag, "setupCameraParameters", e);
                }
            }

            // Shows the preview once a frame has arrived and the layout has changed or 5 seconds passed
            private void startTimeoutTrigger() {
                // combineLatest waits for one value from each side, and take(1) completes on the
                // first pair. doOnComplete then reveals the preview, closes the busy session and
                // restores the panel's normal UI. Errors are ignored.
                renderDisposable = Observable.combineLatest(frameSubject, timeoutSource(), new BiFunction<Object, Object, Object>() {
                    @Override
                    public Object apply(Object a, Object b) throws Exception {
                        return a;
                    }
                }).take(1L).observeOn(AndroidSchedulers.mainThread())
                        .doOnComplete(new Action() {
                            @Override
                            public void run() throws Exception {
                                setPreviewAlpha(true);
                                cameraSessionHolder.close();
                                if (!ExclusiveModeUnit.isActive() && currentPanel instanceof CameraBasePanel) {
                                    ((CameraBasePanel) currentPanel).showNormalUi();
                                }
                            }
                        })
                        .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
            }

            private ObservableSource<Object> timeoutSource() {
                // Whichever source emits first wins; the other is dropped.
                return Observable.ambArray(new ObservableSource[]{
                        Observable.timer(5L, TimeUnit.SECONDS),
                        layoutSubject});
            }

            // Ends with alpha at 0; the reveal trigger is what finally shows the preview.
            private void toggleHoldRender() {
                setPreviewAlpha(true);
                setPreviewAlpha(false);
            }
        });
    }

    /**
     * Orientation depends on the current display rotation and the camera id; camera must already
     * be open.
     */
    private void applyDisplayOrientation() {
        final int displayOrientation = CameraUtils.getDisplayOrientation(display.getRotation(), cameraId);
        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * Runs after openCamera so the handler gets the new camera and its facing.
     */
    void updateTouchHandler() {
        touchEventHandler.setCamera(camera);
        touchEventHandler.setBackFacing(isBackFacing);
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public boolean isStarted() {
        return resumed.get();
    }

    @Override
    public boolean isPreviewing() {
        return camera != null;
    }

    @Override
    public boolean isVideoMode() {
        return previewType.isVideoLike();
    }

    @Override
    public boolean isCameraReady() {
        return surfaceReady.get();
    }

    @Override
    public boolean isLiveCamEnabled() {
        return liveIntent;
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return currentTab;
    }

    @Override
    public MakeupCamKernel getCameraSettings() {
        return kernel;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return shoppingCartWidget;
    }

    public void setShoppingCartWidget(ShoppingCartWidget shoppingCartWidget) {
        this.shoppingCartWidget = shoppingCartWidget;
    }

    /** Whether the page shows this camera (LiveCameraPage reveals and hides it). */
    public boolean isShowing() {
        return showing;
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    /** A sponsored SKU replaces the pending SKU intent: it is not handled again on resume. */
    void prepareSponsoredMode() {
        intentHandled.set(true);
        skuDisposable.dispose();
    }

    /** Opens the panel of the sponsored SKU that LiveCameraPage copied onto the activity's intent. */
    void applySponsoredSku() {
        onNewIntent();
    }

    /**
     * Wraps the live filter in a group whose size callback sets outputSizeValid, true only for a
     * positive width and height. A non-zero test flip mode wins: 2 adds a portrait flip, 3 a
     * landscape flip, and other values add nothing. With mode 0, a back-only consultation device
     * gets the landscape flip.
     */
    private void applyCameraFilter() {
        final CLMakeupLiveFilter filter = getCameraSettings().getLiveMakeupCtrl().getLiveFilter();

        final MakeupFilterGroup output = new MakeupFilterGroup() {
            @Override
            public void onOutputSizeChanged(int width, int height) {
                Log.d("LiveCameraCtrl", "onOutputSizeChanged width " + width + " height " + height);
                super.onOutputSizeChanged(width, height);
                outputSizeValid = width > 0 && height > 0;
            }
        };
        output.addFilter(filter);
        int flip = TestConfigHelper.getInstance().getFlipMode();
        if (flip != 0) {
            switch (flip) {
                case 2: {
                    CLMakeupLiveLeftRightFlipFilter portraitFilter = new CLMakeupLiveLeftRightFlipFilter();
                    portraitFilter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_PORTRAIT_ORIENTATION);
                    output.addFilter(portraitFilter);
                    break;
                }
                case 3: {
                    CLMakeupLiveLeftRightFlipFilter landscapeFilter = new CLMakeupLiveLeftRightFlipFilter();
                    landscapeFilter.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
                    output.addFilter(landscapeFilter);
                    break;
                }
                default:
                    break;
            }
        } else if (isBackOnlyDevice()) {
            CLMakeupLiveLeftRightFlipFilter flipFilterLandscape = new CLMakeupLiveLeftRightFlipFilter();
            flipFilterLandscape.setFlipMode(CLMakeupLiveLeftRightFlipFilter.FLIP_MODE.FOR_LANDSCAPE_ORIENTATION);
            output.addFilter(flipFilterLandscape);
        }
        gpuCameraView.setFilter(output);
    }

    /**
     * True only with no front camera, a back camera and consultation mode. Any throwable from the
     * lookups yields false.
     */
    private static boolean isBackOnlyDevice() {
        try {
            return CameraUtils.findCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT) == null
                    && CameraUtils.findCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK) != null
                    && QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Queued on the kernel's preview runner, so the demo setting, effect refresh, stored settings
     * and beautifier flag apply to the live filter the new preview uses.
     */
    private void applyPreviewSettings() {
        kernel.runOnPreview(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "applyOnPreview");

                CLMakeupLiveFilter filter = getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
                if (LiveDemoConfigHelper.getInstance().isDemoMode()) {
                    filter.setDemoSetting(LiveDemoConfigHelper.getInstance().getFilterSetting());
                }

                getCameraSettings().getLiveMakeupCtrl().refreshEffects();
                getCameraSettings().getLiveMakeupCtrl().applySetting(PreferenceHelper.getLivePreviewSetting());
                getCameraSettings().getLiveMakeupCtrl().applySetting(PreferenceHelper.getLivePreviewOption());
                getCameraSettings().getBeautifier().setEnabled(beautyFlag, beautyFlag);
            }
        });
    }

    @Override
    public void selectCategory(LiveCategoryCtrl.LiveCategory category) {
        showCategory(category, null);
    }

    @Override
    public List<LiveCategoryCtrl.LiveCategory> getCategories() {
        return categoryCtrl.getCategories();
    }

    /**
     * Picks a size from the supported list through LiveMakeupBenchmark, using the stored CPU fps,
     * the stored GPU resolution's area and the fps limit. Test width and height replace it only
     * for a non-back camera and only when both are positive. Example: a 640x480 pick marks the
     * preview low-end, and so does a negative benchmark fps.
     */
    private Camera.Size chooseCameraPreviewSize() {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();

        final float cpuFps = QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps();
        final Resolution maxGpuSize = QuickLaunchPreferenceHelper.LaunchSettings.getPreviewResolution();

        previewBenchmark = LiveMakeupBenchmark.selectPreviewSize(supportedPreviewSizes, cpuFps, maxGpuSize.getWidth() * maxGpuSize.getHeight(), getFpsLimit());
        int forceWidth = TestConfigHelper.getInstance().getCameraPreviewWidth();
        int forceHeight = TestConfigHelper.getInstance().getCameraPreviewHeight();
        if (!isBackFacing && forceWidth > 0 && forceHeight > 0) {
            Log.d(logTag, "Use testing preview size. width=" + forceWidth + ", height=" + forceHeight);
            previewBenchmark.previewSize.width = forceWidth;
            previewBenchmark.previewSize.height = forceHeight;
        }
        Camera.Size previewSize = camera.new Size(previewBenchmark.previewSize.width, previewBenchmark.previewSize.height);
        kernel.getLiveMakeupCtrl().getLiveFilter().setInputSize(previewSize.width, previewSize.height);

        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);

        showBenchmarkMessages(previewBenchmark);

        // Match picture size
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            // The picture size is set only when a supported picture size equals the preview size
            // exactly; otherwise the camera keeps its default.
            if (size.width == previewSize.width && size.height == previewSize.height) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
            }
        }

        // Pick default focus mode
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Auto focus is preferred over continuous-picture here; openCamera may override this when
        // the demo focus setting is on.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);

        getCameraSettings().getLiveMakeupCtrl().setPreviewSize(previewSize);

        lowEndPreview = (previewBenchmark.previewSize.width == 640 && previewBenchmark.previewSize.height == 480) || previewBenchmark.fps < 0.0f;

        return previewSize;
    }

    /**
     * Codes 2 to 6 feed the debug overlay: the preview size as "WxH" text, estimated fps, bit
     * rate, and the stored CPU and GPU fps.
     */
    private void showBenchmarkMessages(LiveMakeupBenchmark.Result previewBenchmark) {
        uiHandler.obtainMessage(2, previewBenchmark.previewSize.width + "x" + previewBenchmark.previewSize.height).sendToTarget();
        uiHandler.obtainMessage(3, Float.valueOf(previewBenchmark.fps)).sendToTarget();
        uiHandler.obtainMessage(4, Integer.valueOf(previewBenchmark.bitRate)).sendToTarget();
        uiHandler.obtainMessage(5, Float.valueOf(QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps())).sendToTarget();
        uiHandler.obtainMessage(6, Float.valueOf(QuickLaunchPreferenceHelper.LaunchSettings.getGpuFps())).sendToTarget();
    }

    /**
     * Example: a 1280x720 preview in a 1080-wide parent normalizes to 720x1280, so scaledHeight =
     * 1280 * 1080 / 720 = 1920, using integer division. The padding reference is scaledHeight in a
     * floating window, else the category container's top.
     */
    private void updatePreviewLayout(final int width, final int height) {
        ViewGroup parent = (ViewGroup) cameraAreaView.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        int previewInnerHeight;
        int previewInnerWidth;

        // Normalize the camera preview size so that width is less than height.
        if (width > height) {
            previewInnerWidth = height;
            previewInnerHeight = width;
        } else {
            previewInnerWidth = width;
            previewInnerHeight = height;
        }
        // Preview height when scaled to the parent width
        final int scaledHeight = previewInnerHeight * parentWidth / previewInnerWidth;

        Rect padding = computePreviewPadding(previewInnerWidth, previewInnerHeight, parentWidth, parentHeight,
                uiMode == UIMode.FLOATING_WINDOW ? scaledHeight : categoryContainer.getTop(), scaledHeight);
        resetPadding(cameraAreaView, padding);
        // One-shot listener: it removes itself and emits layoutSubject at the next layout of the
        // GL view, feeding the reveal trigger.
        gpuCameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                layoutSubject.onNext(this);
            }
        });
        gpuCameraView.requestLayout();
    }

    @Override
    public LiveCategoryCtrl.LiveCategory getLiveCategory() {
        return currentCategory;
    }

    @Override
    public boolean isWideAspect() {
        return isWideAspect;
    }

    /**
     * Posted through the permission wrapper because openCamera calls it from the camera executor.
     * The preview is wide when width/height lies strictly inside the open range. A wide preview
     * gets the half-transparent panel color (isPanelFullyTransparent is false here) and a divider
     * alpha of 0.8; any other preview gets the opaque panel color.
     */
    private void updateAspectRatio(final Camera.Size size) {
        uiHandler.post(PermissionChecker.wrap(PermissionChecker.check(activity), new Runnable() {
            @Override
            public void run() {
                final Range<Float> wideRange = Range.open(1.6777778f, 1.8777778f);
                final float previewAspect = (float) size.width / size.height;
                isWideAspect = wideRange.contains(previewAspect);

                final int panelColorNarrow = ColorUtils.getColor(isPanelFullyTransparent() ? R.color.camera_panel_background_full_transparent : R.color.camera_panel_background_half_transparent);
                final int panelColorWide = ColorUtils.getColor(R.color.camera_panel_background);

                findView(R.id.liveCameraCategoryContainer).setBackgroundColor(!isWideAspect ? panelColorWide : panelColorNarrow);
                findView(R.id.liveCameraCategoryTopDivider).setAlpha(isWideAspect ? 0.8f : 1.0f);
            }
        }));
    }

    /**
     * Face reshaper and eye enlarger intensities are loaded from preferences before every
     * intensity mode is applied with its session value.
     */
    private void initEffectsFromPrefs() {
        CameraSessionManager.getInstance().setIntensity(BeautyMode.FACE_RESHAPER, PreferenceHelper.getFaceReshaperIntensity());
        CameraSessionManager.getInstance().setIntensity(BeautyMode.EYE_ENLARGER, PreferenceHelper.getEyeEnlargerIntensity());
        applyDefaultEffects();
    }

    private void applyDefaultEffects() {
        for (BeautyMode beautyMode : ApplyEffectCtrl.INTENSITY_MODES) {
            applyEffectIntensity(beautyMode, CameraSessionManager.getInstance().getIntensity(beautyMode));
        }
    }

    private void applyEffectIntensity(BeautyMode beautyMode, int intensity) {
        ApplyEffectCtrl.ApplyEffectRequest request = getCameraSettings().requestBuilder()
                .setBeautyMode(beautyMode)
                .setIntensity(intensity)
                .build();

        kernel.apply(request);
    }

    /**
     * Example: with no saved index (-1) and an fps control ranging from 2 to 6, index 4 is applied
     * and then saved for later instances.
     */
    private void restoreSavedFps() {
        if (camera == null) return;

        final LiveMakeupCtrl.FpsControl fpsControl = getCameraSettings().getLiveMakeupCtrl().getFpsControl();
        int index = savedFpsIndex;
        applyFpsIndex(index < 0 ? fpsControl.getMaxIndex() - fpsControl.getMinIndex() : index);
    }

    private void applyFpsIndex(int index) {
        getCameraSettings().getLiveMakeupCtrl().getFpsControl().setIndex(index);
        saveFpsIndex(index);
    }

    private static void saveFpsIndex(int fpsIndex) {
        savedFpsIndex = fpsIndex;
    }

    @Override
    public final void increaseApplyingEffectCount() {
        applyingEffectCount++;
    }

    /**
     * A negative count is logged with a stack trace but not clamped.
     */
    @Override
    public final void reduceApplyingEffectCount() {
        applyingEffectCount--;
        if (applyingEffectCount < 0) {
            Log.e(logTag, "reduceApplyingEffectCount", new IllegalStateException("count < 0"));
        }
    }

    /**
     * Message code 8 shows the sticker guid in the debug overlay.
     */
    @Override
    public ListenableFuture<FunStickerTemplate> applyFunSticker(FunStickerTemplate template) {
        uiHandler.obtainMessage(8, template.getGuid()).sendToTarget();
        return kernel.getLiveMakeupCtrl().applyFunSticker(template);
    }

    /**
     * Any earlier session is closed first, so only one back dialog exists. The dialog's callback
     * closes the session and, with permissions, runs the activity's back handling.
     */
    private void showBackDialog() {
        if (viewSessionHolder.hasSession()) {
            viewSessionHolder.close();
        }

        final ViewSession session = (ViewSession) baseSupport.openDefaultSession();
        viewSessionHolder.setSession(session);

        session.attachView(ViewGroupFinder.findView(activity, Integer.valueOf(R.id.cameraBackButton)));
        session.setVisible(true);

        session.showDialog((DialogCallback) () -> onBackDialogConfirmed(session));
    }

    private boolean onBackDialogConfirmed(ViewSession viewSession) {
        viewSession.close();
        if (PermissionChecker.check(activity).pass()) {
            activity.onBackPressed();
        }
        return false;
    }

    /**
     * This and the methods below are fixed answers or no-ops in this camera.
     */
    @Override
    public boolean isSpecialMode() {
        return false;
    }

    @Override
    public boolean isPanelFullyTransparent() {
        return false;
    }

    @Override
    public final boolean isApplyingEffect() {
        return false;
    }

    @Override
    public final void openUri(Uri uri) {
    }

    @Override
    public void setSku(SkuUnit unit, int skuIndex) {
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setCancelable(boolean cancelable) {
    }

    @Override
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void setSubtitle(String title) {
    }

    @Override
    public void setResultUri(Uri uri) {
    }

    @Override
    public void setProgress(int progress) {
    }

    @Override
    public void setSecondaryProgress(int progress) {
    }

    @Override
    public void showHint(boolean show) {
    }

    @Override
    public void setChecked(boolean checked) {
    }

    /**
     * Flags are checked outside the lock and again inside it. Once sampleSize samples are
     * gathered, their mean is sent and done is set, and no method clears done. Each averager
     * therefore publishes at most one event, and later reset or start calls do not change that.
     * Example: samples 28, 30, 30, 29 and 33 publish 30.0.
     */
    private static final class FpsAverager {
        volatile int generation;
        private int sampleCount;
        private int skipCount;
        private boolean collecting;
        private boolean done;
        private final Object lock = new Object();
        final MakeupCamFpsEvent.FpsEventBuilder eventBuilder = new MakeupCamFpsEvent.FpsEventBuilder();
        private final int sampleSize;
        private final float[] samples;

        FpsAverager(int sampleSize) {
            this.sampleSize = sampleSize;
            this.samples = new float[this.sampleSize];
        }

        /**
         * Stops collecting; a later start begins again from zero samples, dropping any partial
         * ones.
         */
        void reset() {
            if (done) return;
            synchronized (lock) {
                if (done) return;
                collecting = false;
                ++generation;
            }
        }

        private void start() {
            synchronized (lock) {
                sampleCount = 0;
                collecting = true;
            }
        }

        void addSample(float sample) {
            // The cheap unlocked check comes first and is repeated under the lock, because another
            // thread may change the state in between.
            if (done || !collecting || sampleCount == sampleSize) return;
            synchronized (lock) {
                if (done || !collecting || sampleCount == sampleSize) return;
                if (skipCount > 0) {
                    --skipCount;
                    return;
                }
                samples[sampleCount] = sample;
                sampleCount++;
                if (sampleCount == sampleSize) {
                    publish();
                }
            }
        }

        private void publish() {
            float sum = 0;
            for (float v : samples) {
                sum += v;
            }
            eventBuilder.setFps(sum / samples.length)
                    .send();
            done = true;
        }
    }

    public enum UIMode {
        FULL_SCREEN,
        FLOATING_WINDOW
    }

    /**
     * VIDEO and RANDOM_MAKEUP share the video hint and both count as video-like, which raises the
     * fps limit to 20.
     */
    private enum PreviewType {
        PHOTO(R.string.camera_hint_photo_mode),
        VIDEO(R.string.camera_hint_video_mode),
        RANDOM_MAKEUP(R.string.camera_hint_video_mode);

        final int hintResId;

        PreviewType(int hintResId) {
            this.hintResId = hintResId;
        }

        public boolean isPhoto() {
            return this == PHOTO;
        }

        public boolean isVideoLike() {
            return this == VIDEO || this == RANDOM_MAKEUP;
        }
    }

    /**
     * Holds the controller only weakly, and each call returns early once it has been collected.
     * Camera open, preview start and stop all run on MakeupCamKernel.CAMERA_EXECUTOR.
     */
    private static final class PreviewRestarter {
        private final Executor executor = MakeupCamKernel.CAMERA_EXECUTOR;
        private final Reference<LiveCameraCtrl> ctrlRef;

        PreviewRestarter(LiveCameraCtrl ctrl) {
            ctrlRef = new WeakReference<>(ctrl);
        }

        void startPreview() {
            executor.execute(() -> startPreviewNow());
        }

        /**
         * If startPreview throws, the camera is released and cleared, but the facing is still
         * passed to the kernel: 1 for front, 0 for back.
         */
        private void startPreviewNow() {
            final LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl != null && ctrl.camera != null) {
                try {
                    ctrl.camera.startPreview();
                } catch (Exception e) {
                    try {
                        ctrl.camera.release();
                    } catch (Exception ignored) {
                    }
                    ctrl.camera = null;
                }

                ctrl.kernel.getLiveMakeupCtrl().setCameraFacing(!ctrl.isBackFacing ? 1 : 0);
            }
        }

        void openCamera() {
            final LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) return;

            // Once queued, the task holds the controller strongly. After openCamera returns,
            // focus-moving is reset on the UI thread whether or not a camera opened.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ctrl.openCamera();
                    notifyPreviewStarted();
                }

                private void notifyPreviewStarted() {
                    ctrl.uiHandler.post(() -> clearFocusMoving());
                }

                private void clearFocusMoving() {
                    LiveMakeupCtrl.setFocusMoving(false);
                }
            });
        }

        void closeCamera() {
            final LiveCameraCtrl ctrl = ctrlRef.get();
            if (ctrl == null) return;

            executor.execute(ctrl::stopCamera);
        }
    }

    /**
     * handleMessage returns false for every message when debug is off, so fpsFormat, which is null
     * then, is never used. Example: 29.97 fps shows as "FPS : 30.0"; Locale.US keeps the dot as
     * the decimal separator.
     */
    private class OverlayMessageHandler implements Handler.Callback {
        private final boolean debugEnabled;
        private final TextView fpsText;
        private final TextView previewSizeText;
        private final TextView estimatedFpsText;
        private final TextView videoBitRateText;
        private final TextView cpuBenchmarkText;
        private final TextView gpuBenchmarkText;
        private final TextView funStickerGuidText;
        private final DecimalFormat fpsFormat;

        OverlayMessageHandler() {
            debugEnabled = TestConfigHelper.getInstance().isDebugEnabled();
            fpsText = (TextView) findView(R.id.cameraFpsTextView);
            previewSizeText = (TextView) findView(R.id.previewSizeTextView);
            estimatedFpsText = (TextView) findView(R.id.estimatedFpsTextView);
            videoBitRateText = (TextView) findView(R.id.videoBitRateTextView);
            cpuBenchmarkText = (TextView) findView(R.id.cpuBenchmarkTextView);
            gpuBenchmarkText = (TextView) findView(R.id.gpuBenchmarkTextView);
            funStickerGuidText = (TextView) findView(R.id.funStickerGuidTextView);
            fpsFormat = debugEnabled ? new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US)) : null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public boolean handleMessage(Message msg) {
            if (!debugEnabled) return false;

            switch (msg.what) {
                case 1:
                    fpsText.setText("FPS : " + fpsFormat.format(msg.obj));
                    break;
                case 2:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    break;
                case 3:
                    estimatedFpsText.setText("Estimated FPS : " + fpsFormat.format(msg.obj));
                    break;
                case 4:
                    videoBitRateText.setText("Video Bit Rate : " + msg.obj);
                    break;
                case 5:
                    cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    break;
                case 6:
                    gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    break;
                case 8:
                    funStickerGuidText.setText("Fun Sticker GUID : " + msg.obj);
                    break;
                // Unlisted codes, such as 7, are left unhandled.
                default:
                    return false;
            }
            return true;
        }
    }

    /**
     * One instance per camera open, sized to the chosen preview. Frames whose rendered
     * height/width falls outside targetAspect ± 0.1 (an open interval) are dropped and trigger a
     * relayout. The remaining frames are cropped to the view's aspect and passed to the live
     * makeup control.
     */
    private final class PreviewFrameCallback implements Camera.PreviewCallback {
        private boolean frameProcessed;
        private boolean firstFrame = true;
        private final PerfLogger cropLogger = PerfLogger.create(TestConfigHelper.getInstance().isDebugEnabled(), "cropNV21");
        private final float screenAspect = computeScreenAspect();
        private final Runnable frameRunnable = new Runnable() {
            @Override
            public void run() {
                frameSubject.onNext(this);
            }
        };
        private final int targetWidth;
        private final int targetHeight;
        private final float baseAspect;
        private final float targetAspect;
        private final Range<Float> aspectRange;
        private int lastWidth;
        private int lastHeight;

        private PreviewFrameCallback(int targetWidth, int targetHeight) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
            baseAspect = (float) targetWidth / targetHeight;
            // Ordinary launches compare against the preview's own width/height; live and deep-link
            // launches compare against the screen's height/width. Example: 1280x720 gives
            // baseAspect 1.778 and a range of 1.678 to 1.878.
            targetAspect = !liveIntent && !deepLinkIntent ? baseAspect : screenAspect;
            aspectRange = Range.open(targetAspect - 0.1f, targetAspect + 0.1f);
            lastWidth = targetWidth;
            lastHeight = targetHeight;
        }

        private float computeScreenAspect() {
            final Point size = new Point();
            display.getSize(size);
            // Display height over width, so 1080x1920 gives 1.778.
            return (float) size.y / size.x;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) return;

            try {
                // The render frame-rate listener is attached on the first frame. That frame does
                // not signal frameSubject, so the reveal waits for at least a second processed
                // frame.
                if (firstFrame) {
                    gpuCameraView.setRenderFrameRateListener(renderFrameListener);
                }

                final int width = gpuCameraView.getGPUImage().getRenderer().getFrameWidth();
                final int height = gpuCameraView.getGPUImage().getRenderer().getFrameHeight();

                if (!aspectRange.contains((float) height / width)) {
                    onFrameOutOfRange();
                    return;
                }

                frameProcessed = true;

                final LiveMakeupCtrl.FrameData request = buildRequest(data, camera, width, height);
                if (!firstFrame) {
                    getCameraSettings().getCameraView().getGPUImage().runOnDraw(frameRunnable);
                }

                getCameraSettings().getLiveMakeupCtrl().processFrame(request);
            } finally {
                // Runs on the out-of-range return too, so the first-frame work happens only once
                // per callback.
                firstFrame = false;
            }
        }

        /**
         * Only the first out-of-range frame after a processed one posts a relayout; further ones
         * are ignored until a frame passes again.
         */
        private void onFrameOutOfRange() {
            if (frameProcessed) {
                frameProcessed = false;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePreviewLayout(PreviewFrameCallback.this.targetWidth, PreviewFrameCallback.this.targetHeight);
                    }
                });
            }
        }

        /**
         * When cropping changes the frame size, the kernel's preview size and the filter's input
         * size are updated to match.
         */
        private LiveMakeupCtrl.FrameData buildRequest(byte[] original, Camera camera, int viewWidth, int viewHeight) {
            final LiveMakeupCtrl.FrameData request = processFrame(original, targetWidth, targetHeight, viewWidth, viewHeight);
            if (request.width != lastWidth || request.height != lastHeight) {
                lastWidth = request.width;
                lastHeight = request.height;
                if (camera != null) {
                    kernel.getLiveMakeupCtrl().setPreviewSize(camera.new Size(lastWidth, lastHeight));
                }
                kernel.getLiveMakeupCtrl().getLiveFilter().setInputSize(lastWidth, lastHeight);
            }
            return request;
        }

        /**
         * Rotation examples: a front camera with orientation 270 on display rotation 0 gives (360
         * - 270) % 360 = 90, and a back camera with orientation 90 on rotation 90 gives 0. Unless
         * the result is 90 or 270, the view sides are swapped before the aspects are compared.
         * Without camera info the frame passes uncropped.
         */
        private LiveMakeupCtrl.FrameData processFrame(byte[] original, int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
            final LiveMakeupCtrl.FrameData input = new LiveMakeupCtrl.FrameData();
            input.data = original;
            input.width = frameWidth;
            input.height = frameHeight;
            input.firstFrame = firstFrame;

            Camera.CameraInfo cameraInfo;
            try {
                cameraInfo = CameraUtils.getCameraInfo(cameraId);
            } catch (Exception e) {
                Log.e("LiveCameraCtrl", "onApplyOnPreview", e);
                return input;
            }

            int degrees = toDegrees(display.getRotation());
            final Rotation renderRotation = toRotation(!isBackFacing
                    ? (360 - (cameraInfo.orientation + degrees) % 360) % 360
                    : (cameraInfo.orientation - degrees + 360) % 360);

            if (renderRotation != Rotation.ROTATION_270 && renderRotation != Rotation.ROTATION_90) {
                int swap = viewHeight;
                viewHeight = viewWidth;
                viewWidth = swap;
            }

            // Example: a 640x480 frame has frameAspect 0.75 and a 1080x1920 view has viewAspect
            // 0.5625, so the frame is cropped and the request takes the crop's size. Cropping is
            // skipped only on exact float equality.
            final float frameAspect = (float) frameHeight / frameWidth;
            final float viewAspect = (float) viewWidth / viewHeight;
            if (frameAspect != viewAspect) {
                final PerfLogger.Scope logScope = cropLogger.start();
                final Rect crop = CameraUiInterface.computeCropRect(frameWidth, frameHeight, frameAspect, viewAspect);
                CameraUtils.cropNV21(original, frameWidth, frameHeight, crop);
                logScope.close();
                input.data = original;
                input.width = crop.width();
                input.height = crop.height();
            }
            return input;
        }

        /**
         * Any angle other than 90, 180 or 270 maps to NORMAL.
         */
        private Rotation toRotation(int rotation) {
            switch (rotation) {
                case 90:
                    return Rotation.ROTATION_90;
                case 180:
                    return Rotation.ROTATION_180;
                case 270:
                    return Rotation.ROTATION_270;
                default:
                    return Rotation.NORMAL;
            }
        }

        private int toDegrees(int rotation) {
            switch (rotation) {
                case Surface.ROTATION_90:
                    return 90;
                case Surface.ROTATION_180:
                    return 180;
                case Surface.ROTATION_270:
                    return 270;
                default:
                    return 0;
            }
        }
    }

    private enum PanelDisplayStatus {
        OPEN,
        CLOSE,
        NONE
    }

    /**
     * Attached to every kernel apply. Only requests applied with type CameraPanelFragment act
     * here, and then only if the eye shadow panel is an EyeShadowPanel2, which initializes its
     * color picker stub. Completion and failure are ignored.
     */
    private final class ApplyCompleteListener extends FutureResultListener {
        private final Class<?> type;

        @Override
        public void onSuccess(Object result) {
            onApplied((ApplyEffectCtrl.ApplyEffectRequest) result);
        }

        ApplyCompleteListener(Class<?> type) {
            this.type = type;
        }

        public void onApplied(ApplyEffectCtrl.ApplyEffectRequest request) {
            refreshCameraPanel();
        }

        private void refreshCameraPanel() {
            if (type == CameraPanelFragment.class) {
                final LiveBaseFragment panel = categoryCtrl.getEyeShadowPanel();
                if (panel instanceof EyeShadowPanel2) {
                    ((EyeShadowPanel2) panel).initColorPickerStub();
                }
            }
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onFailure(Throwable reason) {
        }
    }
}
