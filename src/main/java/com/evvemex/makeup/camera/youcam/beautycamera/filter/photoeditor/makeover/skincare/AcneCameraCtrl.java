/*
 * Runs the three-shot acne camera. It opens the device camera on a shared camera executor, crops
 * each NV21 preview frame to the output's aspect ratio and feeds it into the live makeup pipeline.
 * Each skin-care check updates the on-screen and spoken guidance and, once the face is positioned,
 * starts a three-tick countdown. Shots collect in capturedFrames (front, then right, then left);
 * after the third the camera closes, detection runs on a private single-thread executor while a
 * two-question survey is shown, and when both finish the result page shows scores, tips and
 * products. The owner calls create first and onDestroy last; the camera opens only when the
 * surface, screen and resume flags are all set.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ProductScroller;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.FilterGroup;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.render.FrameRateListener;
import com.torletro.clgpuimage.Rotation;
import com.torletro.youcammakeup.jniproxy.FaceInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.AcneScoreEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAcneCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAcneDiagnosticEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.LiveDemoConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.engine.EngineProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.AcneCamTutorialDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.AcneGeaTipBubbleDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneCompareView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.Product;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.ProductMenuAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrandCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.CloudBenchmark;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LowMemoryRestriction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.GpuBenchmarkActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WebViewerExActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFeatures;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCategoryCtrl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.android.location.LocationHelper;
import com.pf.common.debug.DebugTimer;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.permission.PermissionHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.GraphicsUtils;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StopWatch;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.ViewGroupFinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.makeupcam.camera.FocusAreaView;
import com.pf.makeupcam.camera.GPUImageCameraView;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.makeupcam.camera.SkinCare;
import com.pf.makeupcam.camera.SoundPlayer;
import com.pf.makeupcam.camera.FocusController;
import com.pf.makeupcam.camera.TouchEventHandler;
import com.pf.makeupcam.camera.capture.AcneResult;
import com.pf.makeupcam.camera.capture.CaptureCallback;
import com.pf.makeupcam.camera.capture.CaptureResult;
import com.pf.makeupcam.camera.capture.SkinCareCheckListener;
import com.pf.makeupcam.utility.CameraUtils;
import com.pf.makeupcam.utility.LiveMakeupBenchmark;
import com.pf.pfcamera.camera.PreviewSize;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.BarrierView;
import w.LoadingCircleView;
import w.Resolution;
import w.dialogs.AlertDialog;
import w.utility.ProductRecyclerHelper;

/**
 * Implements four callbacks at once: the text-to-speech init listener, the preview surface
 * callbacks that drive camera open and close, the live camera viewer contract (mostly empty stubs
 * here) and the skin-care check listener that receives per-frame face quality results.
 */
public final class AcneCameraCtrl implements TextToSpeech.OnInitListener, SurfaceHolder.Callback, LiveCameraViewer,
        SkinCareCheckListener {

    /**
     * A single worker thread; cameraScheduler wraps it so runDetection does acne detection off the
     * main thread. onDestroy shuts it down, after which no detection can be scheduled.
     */
    private final ExecutorService cameraExecutor = Executors.newFixedThreadPool( 1 );
    private final Scheduler cameraScheduler = Schedulers.from( cameraExecutor );
    /**
     * screenOn, resumed and surfaceReady together gate startCamera: all three must be true or it
     * opens nothing. onPause clears all three; onResume, surfaceCreated and the screen-on
     * broadcast set them again.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean( false );
    private final AtomicBoolean resumed = new AtomicBoolean( false );
    private final AtomicBoolean surfaceReady = new AtomicBoolean( false );
    /**
     * Folders of frame images for the turn-left and turn-right animations, resolved once when the
     * class loads. A missing or empty folder makes playFrameAnimation show nothing.
     */
    private static final String leftAnimationDir = DownloadFolderHelper.getDownloadFolder() + "/camera/left";
    private static final String rightAnimationDir = DownloadFolderHelper.getDownloadFolder() + "/camera/right";

    private final Activity activity;
    private final BaseSupport owner;
    private final View rootView;
    private final GPUImageCameraView cameraView;

    private Display display;
    private Camera camera;
    /**
     * Owns the live makeup pipeline; its LiveMakeupCtrl receives camera frames, runs the skin-care
     * checks and performs the captures and the acne detection.
     */
    private final MakeupCamKernel cameraSession;
    /**
     * Camera index chosen in startCamera from frontFacing; createFrame also uses it to look up the
     * sensor orientation.
     */
    private int cameraId;
    /**
     * Seeded from the launching intent, flipped by switchCameraFacing and recomputed from the
     * opened camera in startCamera; it decides the turn-arrow side, the expected pitch sign and
     * the frame rotation formula.
     */
    private boolean frontFacing = false;
    /**
     * These three flags are read from preferences once, when the controller is built; showFpsHint
     * holds the shutter-sound preference and decides whether each countdown tick plays sound 1.
     */
    private final boolean showFocusHint = PreferenceHelper.isFocusHintEnabled();
    private final boolean showFpsHint = PreferenceHelper.isShutterSoundEnabled();
    private final boolean showGpuHint = PreferenceHelper.isGpuHintEnabled();
    private final LocationHelper locationHelper;
    /**
     * Written by chooseOptimalPreview on every camera open; startCamera reads its preview size
     * right after, so the crop math uses the size actually set on the camera.
     */
    private LiveMakeupBenchmark.Result benchmarkResult;
    /**
     * Written from the filter's output-size callback and read by startAutoCapture on the capture
     * executor, hence volatile; shots are cancelled until the output has a positive width and
     * height.
     */
    private volatile boolean outputSizeValid;
    /**
     * Set when a countdown ends and a shot starts, cleared again only when startCamera opens a
     * camera; while set, orientation changes are ignored so the landscape warning cannot break
     * into a shot.
     */
    private final AtomicBoolean captureLocked = new AtomicBoolean( false );
    /**
     * Last orientation bucket in Surface.ROTATION_* units (0 to 3); the orientation listener
     * compares against it so work happens only when the bucket changes.
     */
    private int displayRotation = -1;
    /**
     * True while the device is held in the 90 or 270 bucket; onSkinCareChecked then blanks the
     * panels and skips all readiness logic, so no countdown can start sideways.
     */
    private final AtomicBoolean landscapeWarning = new AtomicBoolean( false );
    /**
     * Set by chooseOptimalPreview for a 640x480 preview or a negative benchmark fps; with it set,
     * a frame rate under 10 can bring up the performance hint.
     */
    private boolean lowResPreview;
    private FilterGroup liveFilter;
    private StopWatch stopwatch;
    private long elapsedTime;
    /**
     * Reread in loadQuickLaunch; when true, onResume enables the location helper.
     */
    private boolean quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
    /**
     * Set in onPause and cleared in onResume; while set, onSkinCareChecked will not start a new
     * countdown.
     */
    private boolean paused;
    private String lastSpokenText = "";
    /**
     * True from CountdownRunnable.begin until finish or cancelCountdown; isLiveCamEnabled reports
     * it, and the panel update hides the detect panels while it is set.
     */
    private boolean countingDown;
    /**
     * Written by postAspectRatio on the main thread and returned by isStarted.
     */
    private boolean ratioInRange;
    private OrientationEventListener orientationListener;
    private final ImageReadyListener listener;
    private final AsyncTaskHelper clickWrapper;
    /**
     * Non-null only while a countdown is scheduled or running; every cancel path also sets it to
     * null, which onSkinCareChecked requires before it starts another.
     */
    private ShotAndCountdownTimer countdownTimer;
    private FocusAreaView focusAreaView;
    private TouchEventHandler touchEventHandler;
    private SoundPlayer feedbackPlayer;
    /**
     * Three status rows (lighting, frontal face, face in circle) shown only before the first shot;
     * each maps a level from 0 to 3 onto enabled, activated and selected states.
     */
    private DetectPanel lightingPanel;
    private DetectPanel facePanel;
    private DetectPanel faceInCirclePanel;
    private View cameraFacingButton;
    private View cameraBackButton;
    private View compareButton;
    private TextView countdownText;
    private TextView takePhotoText;
    private TextView faceCenterWarningText;
    private TextView gradeText;
    private View productTitle;
    private View tipShortDescription;
    private GestureDetector tipGestureDetector;
    private View tipDescription;
    private View gradeTipView;
    private AnimatorSet tipAnimatorSet;
    /**
     * tipExpanded flips when an animation starts, not when it ends; tipAnimating makes expandTip
     * and collapseTip ignore taps until the running 500 ms animation finishes.
     */
    private boolean tipExpanded;
    private boolean tipAnimating;
    private View tipBackground;
    private View productPanel;
    private ImageView brandIcon;
    private RecyclerView productRecyclerView;
    private View backMenu;
    private View bottomLeftContainer;
    private View tipPanel;
    private View scorePanel;
    /**
     * Set when onResume finds the result page still open; the next leaveDetailPage then relies on
     * the surface callbacks instead of reopening the camera itself.
     */
    private boolean returnFromDetail;

    /**
     * True while the result page is shown; it blocks auto capture and surface-driven camera opens,
     * and routes back presses to leaveDetailPage.
     */
    private boolean detailMode;
    private LoadingCircleView loadingCircle;
    private View analyzingView;
    private View loadingView;
    private BarrierView barrierView;
    private View faceCenterRegion;
    private View takePhotoAutoText;
    private TextToSpeech speech;
    /**
     * Shots in capture order: index 0 is the front face, 1 the right and 2 the left, matching how
     * saveResult files them. Its size is the phase that isNoFace, isOneFace and isTwoFaces read;
     * addCapturedFrame appends to it on the main thread.
     */
    private final List<CaptureResult> capturedFrames
            = new ArrayList<>();
    /**
     * The captured shots reordered left, front, right for browsing on the result page; cleared in
     * leaveDetailPage.
     */
    private final List<CaptureResult> detailFrames
            = new ArrayList<>();
    private ImageView detailImage;
    private View swipeView;
    private GestureDetector flingDetector;
    private View switchPrevious;
    private View switchNext;
    /**
     * Index into detailFrames, not into products; 1 is the front shot, which the result page shows
     * first, and the arrows clamp it to 0 to 2.
     */
    private int productIndex = 1;
    private View saveToDiary;
    private AcneCompareView compareView;
    private boolean diarySaved;
    private ProductMenuAdapter productMenuAdapter;
    private final ProductRecyclerHelper productRecyclerHelper = new ProductRecyclerHelper();

    /**
     * Replaced as a whole when the product request succeeds; empty until then, which keeps an
     * upward fling from expanding the tip.
     */
    private List<Product> products = Collections.emptyList();
    private final Gson gson = new GsonBuilder().create();

    /**
     * surveyAnswered and analysisDone are the two gates of hideAnalyzing and loadProducts;
     * whichever of the survey and the detection finishes second completes the page.
     */
    private boolean surveyAnswered;
    private boolean analysisDone;
    /**
     * Product ids and routines already reported in this visit, so each is logged once; cleared on
     * pause and on leaving the result page.
     */
    private final List<String> shownRoutines = new ArrayList<>();
    private final List<String> shownProducts = new ArrayList<>();
    /**
     * Parallel to scoreViewIds; elsewhere it is indexed by AcneDaily.Score ordinals, so that
     * enum's order must match the order of the ids below.
     */
    private final AcneDaily.ScoreView[] acneDailyViews
            = new AcneDaily.ScoreView[4];
    public static final int[] scoreViewIds = new int[] {
            R.id.skin_care_gea,
            R.id.skin_care_pimple,
            R.id.skin_care_blackHead,
            R.id.skin_care_pigmentedMark
    };
    /**
     * Opens the grade bubble anchored at the horizontal centre and top edge of gradeTipView in
     * window coordinates; for a view at x 100 that is 40 px wide, the anchor x is 100 + 40 / 2 =
     * 120.
     */
    private final View.OnClickListener gradeTipClick = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            int[] location = new int[2];
            gradeTipView.getLocationInWindow( location );
            new AcneGeaTipBubbleDialog( activity,
                    location[0] + gradeTipView.getWidth() / 2, location[1] ).show();
        }
    };
    /**
     * Swallows every touch so taps on the product title and panel do not fall through to the swipe
     * and camera views beneath.
     */
    private final View.OnTouchListener consumeTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            return true;
        }
    };
    /**
     * Hands touches on the tip panel to its gesture detector for tap and fling handling, and
     * always consumes them.
     */
    private final View.OnTouchListener tipTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            tipGestureDetector.onTouchEvent( event );
            return true;
        }
    };
    private ViewGroupFinder compareGroup;
    private View compareDisclaimer;
    /**
     * Expansion is driven by layout, not by expandTip: making the description visible causes a
     * layout pass, and this listener then slides the tip, score panel and save button up by the
     * measured height.
     */
    private final View.OnLayoutChangeListener tipLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange( View v, int left, int top, int right, int bottom,
                                    int oldLeft, int oldTop, int oldRight, int oldBottom ) {
            // Collapsing hides the description when its animation ends, so later layouts of a
            // hidden description must not expand the panel again.
            if ( tipDescription.getVisibility() != View.VISIBLE ) {
                return;
            }

            int y, h;
            // With products the panel also rises by t134dp to reveal the list. If t80dp were 240
            // px, the description 300 px and t134dp 402 px, the target is 240 - 300 - 402 = -462
            // px; without products it is 240 - 300 = -60 px.
            if ( !CollectionUtils2.isEmpty( products ) ) {
                y = ColorUtils.getDimensionPixelSize( R.dimen.t80dp ) - tipDescription.getHeight();
                h = ColorUtils.getDimensionPixelSize( R.dimen.t134dp );
            }
            else {
                y = ColorUtils.getDimensionPixelSize( R.dimen.t80dp );
                h = tipDescription.getHeight();
            }

            // The start callback marks the panel expanded and turns the scroll-up indicator over;
            // the end callback clears the animating flag and detaches the listeners from the set.
            animateTipPanel( y - h, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart( Animator animation ) {
                    tipAnimating = true;
                    tipPanel.findViewById( R.id.tipScrollUp ).setRotation( 180f );
                    tipExpanded = true;
                }

                @Override
                public void onAnimationEnd( Animator animation ) {
                    tipAnimating = false;
                    tipAnimatorSet.removeAllListeners();
                }
            } );
        }
    };
    /**
     * Loaded asynchronously in create and registered under brandCenterTag, which is handed to the
     * diary screen opened from here.
     */
    private SkinCareBrandCenter brandCenter;
    private String brandCenterTag;
    /**
     * Static, so each controller built in the process gets a distinct tag: SkinCareBrandCenter1,
     * then SkinCareBrandCenter2, and so on.
     */
    private static int brandCenterCounter;
    /**
     * Both static and shared by every instance: hintShowing keeps a second performance dialog from
     * opening and hintPending lets the low-frame-rate check fire at most once per process.
     */
    private static final AtomicBoolean hintShowing = new AtomicBoolean( false );
    private static boolean hintPending = true;
    /**
     * A tap on a collapsed list first opens the menu, selects the item and scrolls to it; a tap on
     * the open menu selects the item and opens its product page.
     */
    private final ProductMenuAdapter.OnItemClickListener productSelectListener = new ProductMenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick( int position ) {
            Product product = productMenuAdapter.getItem( position ).getProduct();

            if ( !productMenuAdapter.isExpanded() ) {
                YMKAcneDiagnosticEvent.operation( "open_product_detail" )
                        .product( product.getId() ).send();
                // showProductMenu installs a new adapter, so the product is read from the old one
                // first and the selection below lands on the new one.
                showProductMenu();
                productMenuAdapter.setSelection( position );
                ProductScroller.scrollTo( productRecyclerView, position );
            }
            else {
                productMenuAdapter.setSelection( position );
                YMKAcneDiagnosticEvent.operation( "more" )
                        .product( product.getId() ).send();
                openUrl( productMenuAdapter.getSelectedItem().getProduct().getUrl() );
            }
        }
    };
    /**
     * Selects the tapped item and opens its store link; an empty link is ignored by openUrl.
     */
    private final ProductMenuAdapter.OnFindStoreClickListener productFindStoreListener = new ProductMenuAdapter.OnFindStoreClickListener() {
        @Override
        public void onFindStoreClick( int position ) {
            Product product = productMenuAdapter.getItem( position ).getProduct();
            productMenuAdapter.setSelection( position );
            YMKAcneDiagnosticEvent.operation( "find_store" )
                    .product( product.getId() ).send();
            openUrl( productMenuAdapter.getSelectedItem().getProduct().getStoreUrl() );
        }
    };
    private final View.OnClickListener compareToggleClick = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( comparing ) {
                hideCompare();
            }
            else {
                showCompare();
            }
        }
    };
    private boolean comparing;
    /**
     * Run once right after a successful startCamera and then reset, so a queued action cannot fire
     * again on a later reopen.
     */
    private Runnable pendingCameraAction = Runnables.doNothing();
    /**
     * Horizontal flings on the result page page through the shots: a leftward fling (negative
     * velocity) goes to the next one, a rightward fling to the previous, each only while its arrow
     * is visible.
     */
    private final GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
            Log.v( "fling", "Flinged." );
            if ( detailMode ) {
                if ( velocityX < 0 && switchNext.getVisibility() == View.VISIBLE ) {
                    showNextImage();
                }
                else if ( velocityX > 0 && switchPrevious.getVisibility() == View.VISIBLE ) {
                    showPreviousImage();
                }
            }
            return true;
        }

        // onDown and onScroll return false, but swipeView's touch listener returns true
        // regardless, so the detector keeps receiving the rest of the gesture.
        @Override
        public boolean onDown( MotionEvent e ) {
            return false;
        }

        @Override
        public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
            return false;
        }
    };

    /**
     * Reports whether the chosen preview's width-to-height ratio lies in the range tested by
     * postAspectRatio.
     */
    @Override
    public boolean isStarted() {
        return ratioInRange;
    }

    /**
     * Called for each skin-care check from the live pipeline; all work is posted to the main
     * thread. It decides whether the face is ready for the current shot, picks the on-screen and
     * spoken guidance, and starts or cancels the auto-capture countdown.
     */
    @Override
    public void onSkinCareChecked( final SkinCare.SkinCareCheckResult result, final float face_pitch_angle ) {
        uiHandler.post( new Runnable() {
            @Override
            public void run() {
                // While held sideways nothing else is evaluated, so the landscape text set by the
                // orientation listener stays on screen.
                if (  landscapeWarning.get() ) {
                    clearDetectPanels();
                }
                else {
                    updateLightingPanels();

                    // Area quality must be 3 for every shot; frontal or lighting quality 0 only
                    // blocks the first, front shot, and naked-eye quality 0 blocks all three. For
                    // example lighting 0 on the second shot still allows capture.
                    boolean ready =
                            ( result.m_face_frontal_quality != 0 || isOneFace() || isTwoFaces() )
                                    && result.m_face_area_quality == 3
                                    && ( result.m_lighting_quality != 0 || isOneFace() || isTwoFaces() )
                                    && result.m_naked_eye_quality != 0 ;

                    // Each shot also needs the face turned to the expected angle.
                    if ( isNoFace() ) {
                        // Front shot: pitch must lie strictly between -10 and 10. The side shots
                        // need more than 20 degrees of turn with a sign set by frontFacing, and
                        // the second and third shots expect opposite signs.
                        ready = ready && ( face_pitch_angle < 10 && face_pitch_angle > -10 );
                    }
                    else if ( isTwoFaces() ) {
                        ready = ready && ( frontFacing ? ( face_pitch_angle < -20) : (face_pitch_angle > 20 ) );
                    }
                    else if ( isOneFace() ) {
                        ready = ready && ( frontFacing ? ( face_pitch_angle > 20) : (face_pitch_angle < -20 ) );
                    }

                    // Before the first shot the later checks override the earlier ones: with a
                    // face detected, area 1, frontal 1 and lighting 1, the lighting warning is
                    // what shows. No speech is set in this phase, so speakText does nothing for
                    // it.
                    String message = "",tts="";
                    if ( isNoFace() ) {
                        if ( !result.m_is_face_detected ) {
                            message = getString( R.string.skin_care_keep_your_face_inside_the_circle );
                        }
                        else if ( result.m_face_area_quality == 1 ) {
                            message = getString( R.string.skin_care_too_far_away );
                        }
                        else if ( result.m_face_area_quality == 2 ) {
                            message = getString( R.string.skin_care_keep_your_face_inside_the_circle );
                        }

                        if ( result.m_face_frontal_quality == 1 ) {
                            message = getString( R.string.skin_care_frontal_face_warning );
                        }

                        if ( result.m_lighting_quality == 1 ) {
                            message = getString( R.string.skin_care_light_warning );
                        }
                    }
                    else if ( isTwoFaces() || isOneFace() ) {
                        // During the side shots each message also gets a spoken line, and the turn
                        // direction follows the shot count.
                        if ( !result.m_is_face_detected ) {
                            message = getString( R.string.skin_care_keep_your_face_inside_the_circle );
                            tts = getString(R.string.acne_your_face_cannot_be_detected);
                        }
                        else if ( result.m_face_area_quality == 1 ) {
                            message = getString( R.string.skin_care_too_far_away );
                            tts = getString(R.string.acne_please_come_closer);
                        }
                        else if ( !ready ) {
                            if ( isOneFace() ) {
                                // take right face
                                message = getString( R.string.turn_left_and_hold_still );
                                tts = getString( R.string.turn_left_and_hold_still);
                            }
                            else if ( isTwoFaces() ) {
                                // take left face
                                message = getString( R.string.turn_right_and_hold_still );
                                tts = getString( R.string.turn_right_and_hold_still);
                            }
                        }
                    }

                    // A running countdown is dropped as soon as a check says not ready, so the
                    // pose has to be held for the whole countdown.
                    if ( !ready && countdownTimer != null ) {
                        countdownTimer.cancelCountdown();
                        countdownTimer = null;
                    }
                    // A countdown starts only with no warning text, no countdown already running,
                    // not paused, not on the result page, fewer than three shots and a ready face.
                    if ( TextUtils.isEmpty( message )
                            && countdownTimer == null
                            && !paused
                            && !detailMode
                            && capturedFrames.size() < 3
                            && ready ) {
                        // Auto capture the image.
                        countdownTimer = new ShotAndCountdownTimer();
                        countdownTimer.startCountdown( 3 );
                    }
                    // speakText skips empty and repeated lines, so calling it on every check does
                    // not repeat speech.
                    speakText(tts);
                    faceCenterWarningText.setText( message );
                }
            }

            // Panels show only before the first shot and outside a countdown. If either the
            // lighting or the frontal level is 0, all three show the empty state; otherwise
            // lighting 2 and 3 pass through and other values become 1, frontal 2 shows as 3 and
            // anything else as 1, and area 3 shows as 3, else 1.
            private void updateLightingPanels() {
                if ( isTwoFaces() || isOneFace() || isLiveCamEnabled() ) {
                    setDetectPanels( false );
                }
                else {
                    setDetectPanels( true );
                    int lightingLevel;
                    boolean isEmpty = false;
                    switch ( result.m_lighting_quality ) {
                        case 0:
                            isEmpty = true;
                            lightingLevel = 0;
                            break;
                        case 2:
                            lightingLevel = 2;
                            break;
                        case 3:
                            lightingLevel = 3;
                            break;
                        default:
                            lightingLevel = 1;
                            break;
                    }

                    int faceLevel;
                    switch ( result.m_face_frontal_quality ) {
                        case 0:
                            isEmpty = true;
                            faceLevel = 0;
                            break;
                        case 2:
                            faceLevel = 3;
                            break;
                        default:
                            faceLevel = 1;
                            break;
                    }

                    int areaLevel = result.m_face_area_quality == 3 ? 3 : 1;

                    lightingPanel.setStatus( isEmpty ? 0 : lightingLevel );
                    facePanel.setStatus( isEmpty ? 0 : ( faceLevel ) );
                    faceInCirclePanel.setStatus( isEmpty ? 0 : areaLevel );
                }
            }
        } );
    }

    /**
     * The shot phase comes from how many frames are stored: none means the front shot is next, one
     * the first side and two the second side.
     */
    private boolean isNoFace() {
        return capturedFrames.isEmpty();
    }

    private boolean isOneFace() {
        return capturedFrames.size() == 1;
    }

    private boolean isTwoFaces() {
        return capturedFrames.size() == 2;
    }

    // Sets the longest of the score titles so the label can be measured.
    public static void setGradeLabel( TextView view ){
        String topTitle = AppContext.get().getString( R.string.gea_grade );
        String pimplesText= AppContext.get().getString( R.string.pimples_found );
        String blackheadsText= AppContext.get().getString( R.string.blackheads_found );
        String pigMentedText= AppContext.get().getString( R.string.pigmented_marks_found );
        // Compares character counts, not rendered widths, to choose the label the score views are
        // sized by.
        if ( topTitle.length() < pimplesText.length()) {
            topTitle = pimplesText;
        }
        if ( topTitle.length() < blackheadsText.length()) {
            topTitle = blackheadsText;
        }
        if ( topTitle.length() < pigMentedText.length()) {
            topTitle = pigMentedText;
        }
        view.setText( topTitle );
    }

    /**
     * Text-to-speech init callback; it sets neutral pitch and rate and the app locale, and when
     * the language is missing or unsupported it only logs.
     */
    @Override
    public void onInit( int status ) {
        if ( status == TextToSpeech.SUCCESS ) {
            speech.setPitch( 1.0f );
            speech.setSpeechRate( 1.0f );
            int result = speech.setLanguage( LocaleUtils.getLocale() );
            if ( result == TextToSpeech.LANG_MISSING_DATA
                    || result == TextToSpeech.LANG_NOT_SUPPORTED ) {
                Log.e( "TTS", "This Language is not supported" );
            }
        }
        else {
            Log.e( "TTS", "Initilization Failed!" );
        }
    }

    /**
     * Stops any utterance and shuts the engine down; called from onDestroy.
     */
    private void uninstallSpeech() {
        if ( this.speech != null ) {
            this.speech.stop();
            this.speech.shutdown();
        }
    }

    private <V extends View> V findView( int id ) {
        return rootView.findViewById( id );
    }

    /**
     * On the result page back returns to the camera with the stopwatch restarted; otherwise the
     * owner is told to close, and nothing happens when no listener was supplied.
     */
    private void handleBack() {
        if ( detailMode ) {
            finishCapture();
            leaveDetailPage();
            YMKAcneCamEvent.operation( "show" ).send();
            YMKAcneDiagnosticEvent.operation( "back" ).send();
        }
        else {
            if ( listener != null ) {
                YMKAcneCamEvent.operation( "back" ).send();
                listener.onClose();
                YMKAcneCamEvent.setInCamera( false );
            }
        }
    }

    /**
     * Lets the owner close the camera screen when the user backs out of capture.
     */
    interface ImageReadyListener {
        void onClose();
    }

    /**
     * Wires the live pipeline for skin care: builds the kernel, switches on skin-care mode with
     * the skin toner effect and sets the face reshaper and eye enlarger to zero. Views are not
     * bound here; create must be called before any lifecycle method.
     */
    AcneCameraCtrl( Activity activity,
                    BaseSupport owner,
                    View rootView,
                    GPUImageCameraView cameraView,
                    ImageReadyListener listener
    ) {
        this.activity = activity;
        this.owner = owner;

        this.rootView = rootView;
        this.cameraView = cameraView;
        this.listener = listener;
        this.clickWrapper = new AsyncTaskHelper();

        // FpsDebugHandler's field initialisers call findView, so rootView must already be assigned
        // when this handler is built.
        uiHandler = new Handler( Looper.getMainLooper(), new FpsDebugHandler() );
        locationHelper = new LocationHelper( activity, null );
        cameraTaskRunner = new CameraTaskRunner( this );
        // applyEffect results go to EffectResultCallback, whose handlers do nothing;
        // createApplyTask runs each request's apply on whichever thread calls the task.
        cameraSession = new MakeupCamKernel( cameraView, EngineProvider.get(),
                GPUImage.ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER ) {
            @Override
            public ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest>
            applyEffect( Class<?> caller, ApplyEffectCtrl.ApplyEffectRequest request ) {
                return FutureBinder.bind(
                        super.applyEffect( caller, request ),
                        new EffectResultCallback( caller ) );
            }

            @Override
            public Callable<ApplyEffectCtrl.ApplyEffectRequest>
            createApplyTask( final ApplyEffectCtrl.ApplyEffectRequest request ) {
                return new Callable<ApplyEffectCtrl.ApplyEffectRequest>() {
                    @Override
                    public ApplyEffectCtrl.ApplyEffectRequest call() throws Exception {
                        request.apply();
                        return request;
                    }
                };
            }
        };

        // The intent extra seeds frontFacing until startCamera recomputes it from the opened
        // camera; it defaults to false.
        frontFacing = activity.getIntent().getBooleanExtra( "CAMERA_FACING_BACK", false );

        this.cameraView.getGPUImage().setScaleType( GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER );
        this.cameraSession.getLiveMakeupCtrl().setDebugMode( TestConfigHelper.getInstance().isDebugMode() );
        cameraSession.getLiveMakeupCtrl().setGpuHintEnabled( TestConfigHelper.getInstance().isGpuHintEnabled() );

        // A null filter config from the test helper passes null on to the live control.
        TestConfigHelper.FilterConfig config = TestConfigHelper.getInstance().getFilterConfig();
        cameraSession.getLiveMakeupCtrl().setFilterConfig( config != null ? config.getValue() : null );
        cameraSession.getLiveMakeupCtrl().setSkinCareMode(true);
        // Skin toner is the base effect; the two shape effects get intensity 0 and are applied
        // through the shared session manager.
        cameraSession.applyEffectSettings( cameraSession.newEffectBuilder().setMode( BeautyMode.SKIN_TONER ).build() );
        CameraSessionManager.getInstance().setIntensity( BeautyMode.FACE_RESHAPER, 0 );
        CameraSessionManager.getInstance().setIntensity( BeautyMode.EYE_ENLARGER, 0 );
        CameraSessionManager.getInstance().apply();
    }

    /**
     * On first use beauty stays off while the tutorial is open, and is switched on, with the
     * tutorial marked shown, when it is dismissed; later launches enable beauty at once.
     */
    private void showIntroDialog() {
        if ( !PreferenceHelper.isAcneTutorialShown() ) {
            setBeautyEnabled( false );

            final AcneCamTutorialDialog dlg = new AcneCamTutorialDialog( activity );
            dlg.show();

            dlg.setOnDismissListener( new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss( DialogInterface d ) {
                    setBeautyEnabled( true );
                    PreferenceHelper.setAcneTutorialShown( true );
                }
            } );
        }
        else {
            setBeautyEnabled( true );
        }
    }

    /**
     * Must run once before onResume. Views are bound before listeners, the touch handler built in
     * bindViews is handed to the live control afterwards, and the orientation listener built in
     * bindListeners is enabled later by onResume.
     */
    public void create() {
        Log.d( "AcneCameraCtrl", "Create" );

        display = activity.getWindowManager().getDefaultDisplay();
        displayRotation = display.getRotation() / 90;

        feedbackPlayer = new SoundPlayer( activity );

        // Initialisation is asynchronous; onInit receives the result.
        speech = new TextToSpeech( this.activity, this );
        SkinCareDaily.query( SkinCareDaily.Period.TITLE_1W, true );
        AcneDaily.query( SkinCareDaily.Period.TITLE_1W, true );

        bindViews();
        bindListeners();
        registerScreenReceiver();

        brandCenter = new SkinCareBrandCenter();
        // Load errors are only logged; the brand center is registered under its tag whether or not
        // the load succeeds.
        brandCenter.load().subscribe( Functions.emptyConsumer(), RxSchedulers.LOG_ERROR );

        brandCenterCounter++;
        brandCenterTag = "SkinCareBrandCenter" + brandCenterCounter;
        SkinCareBrandCenter.register( brandCenterTag, brandCenter );

        loadQuickLaunch();

        CameraUtils.init( activity );

        Log.d( "AcneCameraCtrl", "setIntentFromCamera to false" );
        StatusManager.getInstance().setIntentFromCamera( false );
        StatusManager.getInstance().setIntentFromCamera( false );
        StatusManager.getInstance().setSelectedSkuGuids( Collections.emptyList() );

        // touchEventHandler is created in bindViews, so this call must follow it.
        cameraSession.getLiveMakeupCtrl().setTouchEventHandler( touchEventHandler );
        showIntroDialog();
        // swipeView's touch listener feeds this detector, so it must exist before the first touch
        // on the result page.
        flingDetector = new GestureDetector( activity, flingListener );
    }

    /**
     * Looks up every view and builds the helper objects around them; it must run before
     * bindListeners, which uses the buttons found here.
     */
    private void bindViews() {
        focusAreaView = findView( R.id.focusAreaView );
        cameraFacingButton = findView( R.id.cameraFacingButton );
        cameraBackButton = findView( R.id.cameraBackButton );
        compareButton = findView( R.id.compareButton );

        // The handler is given to the live control at the end of create.
        touchEventHandler = new TouchEventHandler( new FocusController( activity ), this.focusAreaView );

        faceCenterWarningText = findView( R.id.faceCenterWaringText );

        lightingPanel = new DetectPanel(
                R.id.detectLightingPanel,
                R.id.detectLighting
        );

        facePanel = new DetectPanel(
                R.id.detectFacePanel,
                R.id.detectFace
        );

        faceInCirclePanel = new DetectPanel(
                R.id.detectFaceInCirclePanel,
                R.id.detectFaceInCircle
        );

        detailImage = findView( R.id.detail_image );

        compareView = findView( R.id.compareView );

        swipeView = findView( R.id.swipeView );

        swipeView.setOnTouchListener( (v, event) -> onSwipeTouch( v, event ) );

        if ( TestConfigHelper.getInstance().isDebugMode() ) {
            findView( R.id.debugInfoContainer ).setVisibility( View.VISIBLE );
        }

        analyzingView = findView( R.id.analyzingView );
        loadingView = findView( R.id.loadingView );
        loadingCircle = findView( R.id.loadingCircle );

        backgroundPhoto = findView( R.id.backgroundPhoto );

        barrierView = findView( R.id.barrier_view );
        barrierView.setOnBarrierTouchListener( (view, event, allowTouch) -> onBarrierTouch( view, event, allowTouch ) );

        faceCenterRegion = findView( R.id.faceCenterRegion );
        takePhotoAutoText = findView( R.id.takePhotoAutoText );

        scorePanel = findView( R.id.scorePanel );

        gradeText = findView( R.id.gradeTextSample );
        // gradeText holds the longest score title so its laid-out text size can be copied to every
        // score view.
        setGradeLabel( gradeText );

        // Runs once after the first layout and then removes itself; the score views are created in
        // the loop below, before any layout pass can call it.
        gradeText.addOnLayoutChangeListener( new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom ) {
                gradeText.removeOnLayoutChangeListener( this );
                float textSize = gradeText.getTextSize();

                for ( AcneDaily.ScoreView view : acneDailyViews ) {
                    view.setTextSize( textSize );
                }
            }
        } );

        // The first score view, the GEA grade, is flagged with true.
        for ( int i = 0; i < acneDailyViews.length; i++ ) {
            acneDailyViews[i] = new AcneDaily.ScoreView( findView( scoreViewIds[i] ), i == 0 );
        }

        // The GEA score view and the separate grade tip icon both open the grade bubble.
        acneDailyViews[AcneDaily.Score.GEA.ordinal()].getView()
                .setOnClickListener( clickWrapper.wrap( gradeTipClick ) );

        bindTipViews();

        switchPrevious = findView( R.id.switchPrevious );
        switchNext = findView( R.id.switchNext );

        switchPrevious.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        showPreviousImage();
                    }
                }
        );

        switchNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        showNextImage();
                    }
                }
        );
        saveToDiary = findView( R.id.saveTodiary );

        // The first tap saves the record and opens the diary; after a save, later taps open the
        // diary directly so the same shots are not saved twice.
        saveToDiary.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        if ( diarySaved ) {
                            ActivityNavigator.openSkinCareDaily( activity, false, SkinCareDaily.Score.ALL, frontFacing, brandCenterTag, true );
                        }
                        else {
                            YMKAcneDiagnosticEvent.operation( "save_to_diary" ).send();
                            saveResult( false );
                        }
                    }
                }
        );
        turnLeftArrow = findView( R.id.turnLeftArrow );
        turnRightArrow = findView( R.id.turnRightArrow );
        turnLeftAnimation = findView( R.id.turnLeftAnimation );
        turnRightAnimation = findView( R.id.turnRightAnimation );
        countdownText = findView( R.id.countdownTextView );
        takePhotoText = findView( R.id.takePhotoText );
        compareDisclaimer = findView( R.id.compareDisclaimerText );
    }

    private ImageView turnLeftAnimation;
    private ImageView turnRightAnimation;


    private ImageView backgroundPhoto;

    private View turnLeftArrow;
    private View turnRightArrow;

    /**
     * Feeds swipe touches to the fling detector and consumes them so views under the swipe area do
     * not react.
     */
    private boolean onSwipeTouch( View view, MotionEvent event ) {
        flingDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Steps back one shot and clamps at the first: from 0 it goes to -1, is reset to 0, and the
     * images stay as they are.
     */
    private void showPreviousImage() {
        --productIndex;
        if ( productIndex >= 0 ) {
            updateScores();
            refreshCompareImages();
        }
        else {
            productIndex = 0;
        }
        updateArrowVisibility();
    }

    /**
     * Steps forward and clamps at the last index: from 2 with three shots it goes to 3, which is
     * reset to 2.
     */
    private void showNextImage() {
        ++productIndex;
        if ( productIndex < detailFrames.size() ) {
            updateScores();
            refreshCompareImages();
        }
        else {
            productIndex = detailFrames.size() - 1;
        }
        updateArrowVisibility();
    }

    /**
     * The detail image shows the analysed result; the compare view gets the original as the before
     * image and the compare image as the after image.
     */
    private void refreshCompareImages() {
        detailImage.setImageBitmap( detailFrames.get( productIndex ).getResultImage() );
        compareView.setBeforeImage( detailFrames.get( productIndex ).getOriginalImage() );
        compareView.setAfterImage( detailFrames.get( productIndex ).getCompareImage() );
    }

    /**
     * Binds the tip, grade tip and product panel views. A tap toggles the tip, an upward fling
     * expands it only when products exist, and a downward fling collapses it.
     */
    private void bindTipViews() {
        gradeTipView = findView( R.id.gradeTip );
        gradeTipView.setOnClickListener( clickWrapper.wrap( gradeTipClick ) );

        tipPanel = findView( R.id.acneTipPanel );
        tipPanel.setOnTouchListener( tipTouch );

        tipGestureDetector = new GestureDetector( tipPanel.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed( MotionEvent e ) {
                        if ( tipExpanded ) {
                            collapseTip();
                        }
                        else {
                            expandTip();
                        }
                        return true;
                    }

                    @Override
                    public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
                        if ( !tipExpanded && velocityY < 0 && !CollectionUtils2.isEmpty(products) ) {
                            expandTip();
                        }
                        else if ( tipExpanded && velocityY > 0 ) {
                            collapseTip();
                        }
                        return true;
                    }
                } );

        tipShortDescription = tipPanel.findViewById( R.id.tipShortDescription );
        tipDescription = tipPanel.findViewById( R.id.tipDescription );
        // Expansion animates from this listener once the description is laid out; onDestroy
        // removes it.
        tipDescription.addOnLayoutChangeListener( tipLayoutListener );
        tipBackground = findView( R.id.tipBackground );

        // Tapping the dimmed background behind an expanded tip collapses it.
        tipBackground.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                collapseTip();
            }
        } );

        productTitle = findView( R.id.productTitle );
        // Title and panel swallow touches so they do not reach the camera and swipe views below.
        productTitle.setOnTouchListener( consumeTouch );

        productPanel = findView( R.id.productPanel );
        productPanel.setOnTouchListener( consumeTouch );
        productRecyclerView = findView( R.id.productGridView );
        brandIcon = productPanel.findViewById( R.id.brandIcon );
        backMenu = productPanel.findViewById( R.id.backMenu );
        backMenu.setOnClickListener( clickWrapper.wrap( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                hideProductMenu();
            }
        } ) );
        bottomLeftContainer = productPanel.findViewById( R.id.bottomLeftContainer );
        // The brand border uses the acne style and the brand indicator is hidden on this screen.
        bottomLeftContainer.findViewById( R.id.brandBorder )
                .setBackgroundResource( R.drawable.unit_skincare_acne_border );
        bottomLeftContainer.findViewById( R.id.brandIndicator ).setVisibility( View.GONE );
    }

    /**
     * Marks the acne camera as in use for analytics, keeps the screen on, registers for surface
     * callbacks and sets up the two buttons and the orientation listener.
     */
    private void bindListeners() {
        YMKAcneCamEvent.setInCamera( true );
        cameraView.setKeepScreenOn( true );
        cameraView.getHolder().addCallback( this );

        cameraFacingButton.setOnClickListener( clickWrapper.wrap( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Both buttons act only when the live control reports that it is ready.
                if ( LiveMakeupCtrl.checkReady( false, true ) ) {
                    setControlsVisible( false );

                    // The controls stay hidden until startCamera shows them again.
                    cameraTaskRunner.switchCamera();

                    if ( isOneFace() || isTwoFaces() ) {
                        // switchCameraFacing flips frontFacing later on the main thread, so the
                        // side is picked as startAutoCapture would pick it for the camera being
                        // switched to: after one shot this gives !frontFacing, after two it gives
                        // frontFacing.
                        updateTurnArrows( isOneFace() != frontFacing );
                    }
                    YMKAcneCamEvent.operation( "change_camera" ).send();
                }
            }
        } ) );

        cameraBackButton.setOnClickListener( clickWrapper.wrap( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( LiveMakeupCtrl.checkReady( false, true ) ) {
                    handleBack();
                }
            }
        } ) );

        // Orientation is bucketed to the nearest quarter turn: (orientation + 45) % 360 / 90 maps
        // 100 degrees to 1, 230 degrees to 3 and 330 degrees to 0. Events are ignored without an
        // open camera, with an unknown orientation or while a shot is locked.
        orientationListener = new OrientationEventListener( activity, SensorManager.SENSOR_DELAY_NORMAL ) {
            @Override
            public void onOrientationChanged( int orientation ) {
                if ( camera == null || orientation == ORIENTATION_UNKNOWN || captureLocked.get() ) {
                    return;
                }

                int newDisplayRotation = ( orientation + 45 ) % 360 / 90;
                if ( newDisplayRotation == displayRotation ) {
                    return;
                }

                displayRotation = newDisplayRotation;
                boolean landscapeEnabled = displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270;
                // Speech and text are set only on entering landscape; on leaving it the flag is
                // cleared and the next skin-care check replaces the text.
                if ( landscapeEnabled != landscapeWarning.get() ) {
                    landscapeWarning.set( landscapeEnabled );
                    if ( landscapeEnabled ) {
                        speakText( ColorUtils.getString(R.string.skin_care_landscape_warning));
                        faceCenterWarningText.setText( ColorUtils.getString(R.string.skin_care_landscape_warning ));
                    }
                }
            }
        };
    }

    /**
     * Writes each shot's original, result and thumbnail images under a record name built from the
     * current time, then saves the diary record and opens the diary screen. A busy session covers
     * the work and is closed on success and on error alike. Three captured frames must exist.
     */
    private void saveResult( final boolean openCheckin ) {
        final Date now = new Date();
        final String recordName = AcneDaily.getRecordName( now );
        final String frontOriImgFilePath = AcneDaily.getFrontOriginalPath( recordName );
        final String frontThumbFilePath = AcneDaily.getFrontThumbnailPath( recordName );
        final String frontImgFilePath = AcneDaily.getFrontResultPath( recordName );

        final String leftOriImgFilePath = AcneDaily.getLeftOriginalPath( recordName );
        final String leftThumbFilePath = AcneDaily.getLeftThumbnailPath( recordName );
        final String leftImgFilePath = AcneDaily.getLeftResultPath( recordName );

        final String rightOriImgFilePath = AcneDaily.getRightOriginalPath( recordName );
        final String rightThumbFilePath = AcneDaily.getRightThumbnailPath( recordName );
        final String rightImgFilePath = AcneDaily.getRightResultPath( recordName );

        final BusySession session = owner.openSession( 500L, 0 );
        new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run( Void param ) throws Exception {
                // Front is frame 0, right frame 1 and left frame 2; the chain stops at the first
                // frame that fails, and the record is saved only after all three are written.
                if ( saveFrame(capturedFrames.get( 0 ), frontOriImgFilePath, frontThumbFilePath, frontImgFilePath ) ) {
                    if ( saveFrame(capturedFrames.get( 1 ), rightOriImgFilePath, rightThumbFilePath, rightImgFilePath ) ) {
                        if ( saveFrame(capturedFrames.get( 2 ), leftOriImgFilePath, leftThumbFilePath, leftImgFilePath ) ) {
                            saveDiaryRecord();
                        }
                    }
                }
                return null;
            }

            // Writes the original, then the analysed result, then a thumbnail cropped from the
            // original around the first detected face. Returns false when a folder cannot be
            // created or the thumbnail fails; write errors throw out of run.
            private boolean saveFrame(CaptureResult capturedFrame, String oriImgFilePath, String thumbFilePath, String imgFilePath) throws java.io.IOException {
                File oriImgFile = new File( oriImgFilePath );
                // The parent folder must already exist or be created here; otherwise the frame is
                // skipped.
                if ( !( oriImgFile.getParentFile().exists() || oriImgFile.getParentFile().mkdirs() ) ) {
                    return false;
                }

                {
                    Bitmap bitmap = capturedFrame.getOriginalImage();
                    Bitmaps.Writer.DEFAULT.write( bitmap, oriImgFile );
                }

                {
                    File outputFile = new File( imgFilePath );
                    if ( !( outputFile.getParentFile().exists() || outputFile.getParentFile().mkdirs() ) ) {
                        return false;
                    }

                    Bitmap bitmap = capturedFrame.getResultImage();
                    Bitmaps.Writer.DEFAULT.write( bitmap, outputFile );
                }
                Bitmap thumbnail = null;
                try {
                    thumbnail = AcneDaily.createThumbnail( capturedFrame.getOriginalImage(), (FaceInfo) capturedFrame.getFaces().get( 0 ) );
                    File thumbImgFile = new File( thumbFilePath );
                    Bitmaps.Writer.DEFAULT.write( thumbnail, thumbImgFile );
                }
                catch ( Exception e ) {
                    oriImgFile.delete();
                    Log.e( "AcneCameraCtrl", "createThumbnail exception", e );
                    return false;
                }
                finally {
                    // The thumbnail bitmap is recycled on success and failure alike, since only
                    // the file is kept.
                    if ( thumbnail != null ) {
                        thumbnail.recycle();
                    }
                }
                return true;
            }

            // Fills an acne record: each frame's pimple, blackhead and pigmented-mark counts go to
            // the face side its index stands for, and the GEA grade is the rounded mean over all
            // frames.
            private void saveDiaryRecord() {
                final AcneDaily.AcneRecord record = new AcneDaily.AcneRecord();
                record.time = record.date = now;

                record.deviceInfo = new AcneDaily.DeviceInfo();
                // Locale.US keeps lowercasing independent of the user's locale, so the device
                // strings stay the same on every device language.
                record.deviceInfo.manufacture = Build.MANUFACTURER.toLowerCase( Locale.US ).trim();
                record.deviceInfo.model = Build.MODEL.toLowerCase( Locale.US ).trim();

                record.doctor = answeredDoctor;
                record.tight = answeredTight;

                int gea = 0;
                for (int i = 0; i < capturedFrames.size(); ++i) {
                    final AcneResult result = capturedFrames.get(i).getAcneResult();
                    gea += result.getGea();
                    switch ( i ) {
                        case 0:
                            record.frontFacePimple = result.getPimple();
                            record.frontFaceBlackhead = result.getBlackhead();
                            record.frontFacePigmentedMark = result.getPigmentedMark();
                            break;
                        case 1:
                            record.rightFacePimple = result.getPimple();
                            record.rightFaceBlackhead = result.getBlackhead();
                            record.rightFacePigmentedMark = result.getPigmentedMark();
                            break;
                        case 2:
                            record.leftFacePimple = result.getPimple();
                            record.leftFaceBlackhead = result.getBlackhead();
                            record.leftFacePigmentedMark = result.getPigmentedMark();
                            break;
                        default:
                            break;
                    }
                }
                // Float division before rounding: grades 2, 3 and 3 give 8 / 3 = 2.67, stored as
                // 3.
                record.geaGrade = Math.round(gea / (float)capturedFrames.size());
                record.leftFaceOriImg = leftOriImgFilePath;
                record.leftFaceThumbnail = leftThumbFilePath;
                record.leftFaceResultImg = leftImgFilePath;

                record.frontFaceOriImg = frontOriImgFilePath;
                record.frontFaceThumbnail = frontThumbFilePath;
                record.frontFaceResultImg = frontImgFilePath;

                record.rightFaceOriImg = rightOriImgFilePath;
                record.rightFaceThumbnail = rightThumbFilePath;
                record.rightFaceResultImg = rightImgFilePath;

                AcneDaily.saveRecord( record );

                new AcneScoreEvent( record.geaGrade, record.leftFacePimple, record.leftFaceBlackhead, record.leftFacePigmentedMark,
                        record.frontFacePimple, record.frontFaceBlackhead, record.frontFacePigmentedMark,
                        record.rightFacePimple, record.rightFaceBlackhead, record.rightFacePigmentedMark ).send();
            }
        }.execute( null ).done( new PromisedTask.SimpleCallback<Void>() {
            @Override
            protected void onDone( Void result ) {
                // diarySaved makes later taps on the save button open the diary instead of saving
                // again.
                closeSession();
                diarySaved = true;
                ActivityNavigator.openSkinCareDaily( activity, openCheckin, SkinCareDaily.Score.ALL, frontFacing, brandCenterTag, true );
            }

            @Override
            protected void onError( int error ) {
                super.onError( error );
                closeSession();
            }

            private void closeSession() {
                session.close();
            }
        } );
    }

    /**
     * Consumes every touch on the barrier view so nothing under it receives it.
     */
    private static boolean onBarrierTouch( View view, MotionEvent motionEvent, boolean allowTouch ) {
        return true;
    }

    /**
     * Screen state feeds the camera gate: off clears screenOn, on sets both screenOn and
     * surfaceReady. The camera-button action is registered as well.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction( Intent.ACTION_SCREEN_ON );
        filter.addAction( Intent.ACTION_SCREEN_OFF );
        filter.addAction( Intent.ACTION_CAMERA_BUTTON );
        activity.registerReceiver( screenReceiver, filter );
    }

    /**
     * Rereads the quick launch flag and seeds the preview benchmark if none has been stored.
     */
    private void loadQuickLaunch() {
        quickLaunch = QuickLaunchPreferenceHelper.isQuickLaunchEnabled();
        runGpuBenchmark();
    }

    private boolean isCaptureEnabled() {
        return !captureLocked.get();
    }

    /**
     * Stores the resolution, CPU and GPU fps and the front and back camera settings, then
     * refreshes CameraFeatures so it reads them.
     */
    private static void saveBenchmark( GpuBenchmarkActivity.Benchmark benchmark ) {
        QuickLaunchPreferenceHelper.LaunchSettings.setBenchmark( benchmark.resolution, benchmark.cpuFps, benchmark.gpuFps );
        QuickLaunchPreferenceHelper.LaunchSettings.setFrontCameraSetting( benchmark.frontSetting );
        QuickLaunchPreferenceHelper.LaunchSettings.setBackCameraSetting( benchmark.backSetting );
        CameraFeatures.refresh();
    }

    /**
     * Skipped when a benchmark is already stored or the camera permission is missing, though
     * features are still refreshed. Otherwise a cloud result, when available, becomes the launch
     * settings and is marked done; with no cloud result nothing is stored and the next create
     * tries again.
     */
    private void runGpuBenchmark() {
        if ( QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone() || !PermissionHelper.hasPermission( activity, "android.permission.CAMERA" ) ) {
            CameraFeatures.refresh();
            return;
        }

        CloudBenchmark.BenchmarkResult result = CloudBenchmark.getResult();
        if ( result != null ) {
            QuickLaunchPreferenceHelper.LaunchSettings.setBenchmarkSource( result.source );

            CloudBenchmark.DeviceModel benchmark = result.model;
            Resolution previewResolution = new Resolution( benchmark.res_width, benchmark.res_height );
            // The preview area in pixels, for example 1280 x 720 = 921600, is the target size when
            // picking the best front and back setting.
            float previewRate = previewResolution.getWidth() * previewResolution.getHeight();
            LiveMakeupBenchmark.Result bestFrontPreviewSize = CameraUtils.findBestSetting( Camera.CameraInfo.CAMERA_FACING_FRONT, benchmark.fps, previewRate );
            LiveMakeupBenchmark.Result bestBackPreviewSize = CameraUtils.findBestSetting( Camera.CameraInfo.CAMERA_FACING_BACK, benchmark.fps, previewRate );

            GpuBenchmarkActivity.Benchmark parameters = new GpuBenchmarkActivity.Benchmark.Builder()
                    .resolution( previewResolution )
                    .cpuFps( benchmark.cpu_fps )
                    .gpuFps( benchmark.fps )
                    .frontSetting( CameraUtils.toSettingString( bestFrontPreviewSize ) )
                    .backSetting( CameraUtils.toSettingString( bestBackPreviewSize ) )
                    .build();

            saveBenchmark(parameters);
            QuickLaunchPreferenceHelper.LaunchSettings.setPreviewResolution( previewResolution );
            QuickLaunchPreferenceHelper.LaunchSettings.markBenchmarked();
        }
    }

    /**
     * Hiding disables the back and facing buttons before hiding them, so a tap during the change
     * is ignored; showing calls only setVisible here.
     */
    private void setControlsVisible( boolean visible ) {
        ViewGroupFinder group = ViewGroupFinder.of( new View[] {
                cameraBackButton, cameraFacingButton } );
        if ( !visible ) {
            group.setEnabled( false );
        }
        group.setVisible( visible );
    }

    /**
     * Proceeds only with an open camera and a ready live control; otherwise it returns an already
     * failed future.
     */
    private ListenableFuture<Void> captureWhenReady() {
        if ( camera != null && LiveMakeupCtrl.checkReady( false, true ) ) {
            // This runs on the capture thread: the views are hidden on the main thread.
            uiHandler.post( () -> setControlsVisible( false ) );
            return startCaptureSequence();
        }
        else {
            return Futures.immediateFailedFuture( new IllegalStateException( "Camera is not ready" ) );
        }
    }

    /**
     * Drives the countdown before each shot. It is created on the main thread from
     * onSkinCareChecked, so new Handler() binds to the main looper and every tick runs there.
     */
    class ShotAndCountdownTimer {
        private final Handler handler = new Handler();

        private CountdownRunnable countdownRunnable;

        private int remaining;

        /**
         * Can be called repeatedly: it clears countingDown, fails the pending tick's future with
         * the custom cancellation, removes the tick, hides the countdown text and restores the
         * face circle unless the result page is shown.
         */
        public void cancelCountdown() {
            setCountingDown( false );

            if ( countdownRunnable != null ) {
                countdownRunnable.future.setException( new Exception() );
                handler.removeCallbacks( countdownRunnable );
                countdownRunnable = null;
            }

            countdownText.setVisibility( View.GONE );
            takePhotoText.setVisibility( View.GONE );
            faceCenterRegion.setVisibility( detailMode ? View.GONE : View.VISIBLE );
        }

        /**
         * Cancels first, so a restart never leaves two tick chains running; the face circle is
         * hidden for the duration.
         */
        void startCountdown( int seconds ) {
            cancelCountdown();

            this.remaining = seconds;
            this.countdownRunnable = new CountdownRunnable();
            countdownRunnable.begin();


            faceCenterRegion.setVisibility( View.GONE );
        }

        /**
         * Locks capture and disables the orientation listener for the shot, then queues
         * captureWhenReady on the shared capture executor.
         */
        ListenableFuture<Void> runCaptureAsync() {
            captureLocked.set( true );
            orientationListener.disable();

            SettableFuture<Void> future = SettableFuture.create();
            MakeupCamKernel.CAPTURE_EXECUTOR.execute( new Runnable() {
                @Override
                public void run() {
                    captureWhenReady();
                }
            } );
            return future;
        }

        /**
         * Sizes are in pixels because getDimension already converts from dp.
         */
        private void showCountdownText( CharSequence text, float textSize ) {
            countdownText.setVisibility( View.VISIBLE );
            countdownText.setText( text );
            countdownText.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
            takePhotoText.setVisibility( View.VISIBLE );
        }

        /**
         * One countdown: begin marks counting and runs the first tick at once, each tick
         * reschedules itself 666 ms later, and the tick that finds remaining at 0 starts the shot.
         * From 3 the user sees 3, 2, 1, and the shot starts about 2 s (3 x 666 ms) after the
         * countdown began.
         */
        class CountdownRunnable implements Runnable {
            final SettableFuture<Void> future = SettableFuture.create();

            public void begin() {
                setCountingDown( true );
                run();
            }

            public void finish() {
                setCountingDown( false );
            }

            @Override
            public void run() {
                // Also fires early once countingDown has been cleared. It hides the turn arrows,
                // clears the text and chains this runnable's future to the capture.
                if ( remaining <= 0 || !isLiveCamEnabled() ) {
                    hideArrows();

                    countdownText.setText( null );
                    takePhotoText.setVisibility( View.GONE );

                    future.setFuture( runCaptureAsync() );
                    finish();
                    return;
                }

                showCountdownText( String.valueOf( remaining ),
                        ColorUtils.getDimension( remaining > 0 ? R.dimen.t126dp : R.dimen.t47dp ) );
                // The next tick is scheduled before the counter drops, and reads the lowered value
                // when it fires.
                handler.postDelayed( this, 666L );
                if ( showFpsHint ) {
                    feedbackPlayer.play( 1 );
                }
                --remaining;
            }

        }

        /**
         * A CancellationException subtype used to fail a cancelled countdown's future; building
         * one logs the event.
         */
        class Exception extends CancellationException {
            public Exception() {
                Log.e( "AcneCameraCtrl", "ShotAndCountdownTimer#Exception" );
            }
        }
    }

    /**
     * Runs on the calling thread, not on the camera executor: the preview and controls are hidden
     * on the UI thread, the camera and live control are stopped, and startCamera reopens if the
     * gate flags allow.
     */
    private void reopenCamera() {
        Log.d( "AcneCameraCtrl", "reopenCamera" );

        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                setPreviewVisible( false );
                setControlsVisible( false );
            }
        } );
        stopCamera();
        if ( cameraSession.getLiveMakeupCtrl() != null )
            cameraSession.getLiveMakeupCtrl().stop();
        startCamera();
    }

    /**
     * Plays capture sound 2, then queues startAutoCapture on the capture executor and forwards its
     * result into the returned future.
     */
    private ListenableFuture<Void> startCaptureSequence() {
        feedbackPlayer.play( 2 );
        final SettableFuture<Void> future = SettableFuture.create();
        MakeupCamKernel.CAPTURE_EXECUTOR.execute( new Runnable() {
            @Override
            public void run() {
                future.setFuture( startAutoCapture() );
            }
        } );
        return future;
    }

    /**
     * Renders pipeline debug values into the debug overlay; message codes are 1 FPS, 2 preview
     * size, 3 estimated FPS, 4 bit rate, 5 CPU benchmark and 6 GPU benchmark.
     */
    private class FpsDebugHandler implements Handler.Callback {

        private final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode();

        private final TextView cameraFpsText = findView( R.id.cameraFpsTextView );

        private final TextView previewSizeText = findView( R.id.previewSizeTextView );

        private final TextView estimatedFpsText = findView( R.id.estimatedFpsTextView );

        private final TextView videoBitRateText = findView( R.id.videoBitRateTextView );

        private final TextView cpuBenchmarkText = findView( R.id.cpuBenchmarkTextView );

        private final TextView gpuBenchmarkText = findView( R.id.gpuBenchmarkTextView );

        /**
         * Built only in debug mode; handleMessage returns before using it otherwise. With US
         * symbols 29.97 prints as 30.0 whatever the device locale.
         */
        private final DecimalFormat fpsFormat = debugEnabled ? new DecimalFormat( "0.0", DecimalFormatSymbols.getInstance( Locale.US ) ) : null;

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage( Message message ) {
            // Returning false lets the Handler fall back to its own handleMessage, which a plain
            // Handler leaves empty, so the messages are dropped outside debug mode.
            if ( !debugEnabled ) {
                return false;
            }

            switch ( message.what ) {
                case 1:
                    cameraFpsText.setText( "FPS : " + fpsFormat.format( message.obj ) );
                    break;
                case 2:
                    previewSizeText.setText( "Preview Size : " + message.obj );
                    break;
                case 3:
                    estimatedFpsText.setText( "Estimated FPS : " + fpsFormat.format( message.obj ) );
                    break;
                case 4:
                    videoBitRateText.setText( "Video Bit Rate : " + message.obj );
                    break;
                case 5:
                    cpuBenchmarkText.setText( "CPU Benchmark : " + message.obj );
                    break;
                case 6:
                    gpuBenchmarkText.setText( "GPU Benchmark : " + message.obj );
                    break;
                default:
                    return false;
            }

            return true;
        }
    }

    private final Handler uiHandler;

    /**
     * Opens the camera only when the screen is on, the screen is resumed and the result page is
     * not shown; only then is surfaceReady set.
     */
    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        Log.d( "AcneCameraCtrl", "surfaceCreated" );
        if ( screenOn.get() && resumed.get() && !detailMode ) {
            surfaceReady.set( true );
            cameraTaskRunner.openCamera();
        }
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
        Log.d( "AcneCameraCtrl", "surfaceChanged" );
    }

    /**
     * Clears surfaceReady so no new open starts, queues the close on the camera executor and hides
     * the preview.
     */
    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        Log.d( "AcneCameraCtrl", "surfaceDestroyed" );
        surfaceReady.set( false );
        cameraTaskRunner.closeCamera();
        setPreviewVisible( false );
    }

    /**
     * The preview is hidden through alpha rather than visibility, so the view stays laid out while
     * hidden.
     */
    private void setPreviewVisible( boolean visible ) {
        cameraView.setAlpha( visible ? 1f : 0f );
    }

    @Override
    public LiveCategoryCtrl.TabCategory getTabCategory() {
        return LiveCategoryCtrl.TabCategory.NONE;
    }

    /**
     * Reports the countdown state; the countdown tick and the panel update both read it.
     */
    @Override
    public boolean isLiveCamEnabled() {
        return countingDown;
    }

    /**
     * Posts the value as message 1, which FpsDebugHandler shows on its FPS line; stopCamera posts
     * -1.
     */
    private void postFaceAngle( float value ) {
        uiHandler.obtainMessage( 1, Float.valueOf( value ) ).sendToTarget();
    }

    /** The frame-rate listener's 500 ms sampling; disposed at onDestroy. */
    private Disposable frameRateSampling = Disposables.disposed();

    /**
     * Receives render frame rates. In debug or with FPS logging on, rates are sampled every 500 ms
     * into the overlay; separately, a rate under 10 on a low-resolution preview asks for the
     * performance hint, at most once per process.
     */
    private final FrameRateListener frameRateListener = new FrameRateListener() {
        final boolean debugEnabled = TestConfigHelper.getInstance().isDebugMode() || LiveDemoConfigHelper.getInstance().isFpsLogEnabled();
        final PublishSubject<Float> floatSubject = PublishSubject.create();
        {
            // Field initialisers run in declaration order, so frameRateSampling, declared above,
            // is first set to a disposed value and then replaced here; declaring it after this
            // listener would overwrite the live subscription.
            frameRateSampling = floatSubject.sample( 500L, TimeUnit.MILLISECONDS )
                .subscribe( value -> postFaceAngle( value ), RxSchedulers.LOG_ERROR );
        }

        @Override
        public void onFrameRate( float rate ) {
            if ( debugEnabled ) {
                floatSubject.onNext(rate);
            }
            final float LOW_PASS_THREASHOLD = 10.0f;
            if ( rate < LOW_PASS_THREASHOLD && lowResPreview ) {
                // hintPending is cleared before posting so later slow frames do not queue more
                // dialogs.
                if (!hintShowing.get() && hintPending) {
                    hintPending = false;
                    Globals.runOnMainThread( new Runnable() {
                        @Override
                        public void run() {
                            showLiveMakeupHint( true );
                        }
                    } );
                }
            }
        }
    };

    /**
     * Synchronized with stopCamera so open and release cannot interleave. Opens a camera only when
     * none is open and all three gate flags are set; when no open happens and a camera exists, it
     * just shows the controls again.
     */
    private synchronized void startCamera() {
        boolean ready = surfaceReady.get() && screenOn.get() && resumed.get();
        if ( camera == null && ready ) {
            Log.d( "AcneCameraCtrl", "startCamera" );
            try {
                // getCameraId is passed 0 when frontFacing is true and 1 otherwise.
                cameraId = CameraUtils.getCameraId( frontFacing ? 0 : 1 );
                try {
                    // On an open failure any partly opened camera is released, a camera permission
                    // warning toast is posted and handleBack closes the screen.
                    camera = Camera.open( cameraId );
                }
                catch ( Exception e ) {
                    if ( camera != null ) {
                        try {
                            camera.release();
                        }
                        catch ( Exception ignored ) {
                        }
                    }
                    camera = null;
                    if ( !PackageUtils.isInstalled( Globals.getInstance(), "com.huawei.pmplus" )
                            && !PackageUtils.isInstalled( Globals.getInstance(), "com.lbe.security.miui" )
                            && !Build.MANUFACTURER.equalsIgnoreCase( "Xiaomi" )
                            && !Build.MANUFACTURER.equalsIgnoreCase( "HUAWEI" ) ) {
                        uiHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show( R.string.camera_permission_warning_message );
                            }
                        } );
                    }
                    else {
                        uiHandler.post( new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show( R.string.camera_permission_warning_message );
                            }
                        } );
                    }
                    handleBack();
                    return;
                }
                // A freshly opened camera unlocks capture after the previous shot.
                captureLocked.set( false );
                // chooseOptimalPreview sets benchmarkResult and the preview parameters before
                // anything below reads them.
                postAspectRatio( chooseOptimalPreview() );
                // frontFacing is recomputed from the opened camera, which can differ from the
                // requested side.
                frontFacing = CameraUtils.getFacing( cameraId ) == 0;
                Log.d( "FacingBack", String.valueOf( frontFacing ) );
                // Parameters are fetched after chooseOptimalPreview applied its own, so a focus
                // mode chosen below replaces the one chosen there.
                Camera.Parameters parameters = camera.getParameters();
                applyDisplayOrientation();
                if ( LiveDemoConfigHelper.getInstance().isFocusModeEnabled() ) {
                    if ( CameraUtils.isContinuousPictureSupported( parameters ) ) {
                        parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );
                        if ( frontFacing ) {
                            // With continuous focus on this camera, the live control is paused
                            // while the lens moves and resumed when it stops.
                            camera.setAutoFocusMoveCallback( new Camera.AutoFocusMoveCallback() {
                                @Override
                                public void onAutoFocusMoving( boolean start, Camera camera ) {
                                    Log.d( "onAutoFocusMoving", String.valueOf( start ) );
                                    if ( start ) {
                                        LiveMakeupCtrl.setPaused( true );
                                    }
                                    else {
                                        LiveMakeupCtrl.setPaused( false );
                                    }
                                }
                            } );
                        }
                    }
                    else if ( CameraUtils.isAutoFocusSupported( parameters ) ) {
                        parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
                    }
                }
                camera.setParameters( parameters );
                // The preview size is read once per open; every frame callback below crops against
                // it.
                final int previewWidth = benchmarkResult.previewSize.width;
                final int previewHeight = benchmarkResult.previewSize.height;
                // Each preview frame is cropped to the output aspect ratio and handed to the live
                // control.
                camera.setPreviewCallback( new Camera.PreviewCallback() {
                    private boolean firstFrame = true;
                    private final DebugTimer cropTimer = DebugTimer.create( TestConfigHelper.getInstance().isDebugMode(),
                            "cropNV21" );
                    private int frameWidth = previewWidth;
                    private int frameHeight = previewHeight;
                    // Emits on frameSubject once a frame has been drawn; startPreviewUi's one-shot
                    // subscription uses the first emission to reveal the preview.
                    private final Runnable notifyFrameDrawn = new Runnable() {
                        @Override
                        public void run() {
                            frameSubject.onNext( this );
                        }
                    };

                    @Override
                    public void onPreviewFrame( byte[] data, Camera camera ) {
                        if ( data == null ) {
                            return;
                        }
                        try {
                            // The first frame installs the frame-rate listener and, a second
                            // later, the skin-care check listener; later frames queue
                            // notifyFrameDrawn for the next draw. So the preview is revealed from
                            // the second frame on, and checks begin about 1 s after the first.
                            if ( firstFrame ) {
                                cameraView.setRenderFrameRateListener( frameRateListener );
                                uiHandler.postDelayed( hideProgressTask, 1000L );
                            }
                            else {
                                cameraSession.getCameraView().getGPUImage().runOnDraw( notifyFrameDrawn );
                            }
                            int outputWidth = cameraView.getGPUImage().getRenderer().getFrameWidth();
                            int outputHeight = cameraView.getGPUImage().getRenderer().getFrameHeight();
                            LiveMakeupCtrl.FrameData frame;
                            try {
                                frame = createFrame( data, previewWidth, previewHeight, outputWidth, outputHeight );
                            }
                            catch ( ArrayIndexOutOfBoundsException e ) {
                                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                                Log.w( "AcneCameraCtrl",
                                        String.format( Locale.US,
                                                "data.length=%d, previewW=%d, previewH=%d, frameW=%d, frameH=%d, cameraW=%d, cameraH=%d",
                                                data.length, previewWidth, previewHeight,
                                                outputWidth, outputHeight, previewSize.width,
                                                previewSize.height ), e );
                                return;
                            }
                            // When the cropped size changes, the live control and its filter are
                            // told the new input size.
                            if ( frame.width != frameWidth || frame.height != frameHeight ) {
                                frameWidth = frame.width;
                                frameHeight = frame.height;
                                if ( AcneCameraCtrl.this.camera != null ) {
                                    cameraSession.getLiveMakeupCtrl().setCameraPreviewSize( AcneCameraCtrl.this.camera.new Size( frameWidth, frameHeight ) );
                                }
                                cameraSession.getLiveMakeupCtrl().getLiveFilter().setInputSize( frameWidth, frameHeight );
                            }
                            cameraSession.getLiveMakeupCtrl().processFrame( frame );
                        }
                        finally {
                            // firstFrame is cleared even when the frame was dropped, so the
                            // first-frame setup runs once per camera open.
                            firstFrame = false;
                        }
                    }

                    // Crops the NV21 frame to the aspect ratio of the rendered output.
                    private LiveMakeupCtrl.FrameData createFrame( byte[] data, int width, int height, int outputWidth, int outputHeight ) {
                        LiveMakeupCtrl.FrameData frame = new LiveMakeupCtrl.FrameData();
                        frame.data = data;
                        frame.width = width;
                        frame.height = height;
                        frame.firstFrame = firstFrame;
                        Camera.CameraInfo info;
                        try {
                            info = CameraUtils.getCameraInfo( cameraId );
                        }
                        catch ( Exception e ) {
                            Log.e( "AcneCameraCtrl", "onApplyOnPreview", e );
                            return frame;
                        }
                        // Display rotation in degrees, combined with the sensor orientation to
                        // find how the frame is turned relative to the screen.
                        int degrees;
                        switch ( display.getRotation() ) {
                            case Surface.ROTATION_0:
                                degrees = 0;
                                break;
                            case Surface.ROTATION_90:
                                degrees = 90;
                                break;
                            case Surface.ROTATION_180:
                                degrees = 180;
                                break;
                            case Surface.ROTATION_270:
                                degrees = 270;
                                break;
                            default:
                                degrees = 0;
                                break;
                        }
                        // With frontFacing false: (360 - (orientation + degrees) % 360) % 360, so
                        // sensor 90 at display 0 gives 270. With it true: (orientation - degrees +
                        // 360) % 360, so sensor 270 at display 0 gives 270.
                        int rotationDegrees;
                        if ( !frontFacing ) {
                            rotationDegrees = ( 360 - ( info.orientation + degrees ) % 360 ) % 360;
                        }
                        else {
                            rotationDegrees = ( info.orientation - degrees + 360 ) % 360;
                        }
                        Rotation rotation;
                        if ( rotationDegrees == 90 ) {
                            rotation = Rotation.ROTATION_90;
                        }
                        else if ( rotationDegrees == 180 ) {
                            rotation = Rotation.ROTATION_180;
                        }
                        else if ( rotationDegrees == 270 ) {
                            rotation = Rotation.ROTATION_270;
                        }
                        else {
                            rotation = Rotation.NORMAL;
                        }
                        // Output width and height are swapped unless the frame is turned a quarter
                        // turn, so both ratios below compare the same axes.
                        if ( rotation != Rotation.ROTATION_270 && rotation != Rotation.ROTATION_90 ) {
                            int swap = outputHeight;
                            outputHeight = outputWidth;
                            outputWidth = swap;
                        }
                        float frameH = height;
                        float frameW = width;
                        // frameRatio is height over width and outputRatio width over height. For a
                        // 1280 x 720 frame and a 1080 x 1920 output both are 0.5625, and nothing
                        // is cropped.
                        float frameRatio = frameH / frameW;
                        float outputRatio = (float) outputWidth / outputHeight;
                        if ( frameRatio != outputRatio ) {
                            Rect rect;
                            // Frame relatively taller: crop rows. For a 1280 x 720 frame and a
                            // 1080 x 2160 output, outputRatio 0.5 gives 640 rows, offset (720 -
                            // 640) / 2 = 40, rect 0,40 to 1280,680.
                            if ( frameRatio / outputRatio >= 1.0f ) {
                                int cropped = alignTo16( (int) ( frameW * outputRatio ) );
                                int offset = ( height - cropped ) / 2;
                                rect = new Rect( 0, offset, width, cropped + offset );
                            }
                            else {
                                // Otherwise crop columns. For a 1080 x 1440 output, outputRatio
                                // 0.75 gives 720 / 0.75 = 960 columns, offset (1280 - 960) / 2 =
                                // 160, rect 160,0 to 1120,720.
                                int cropped = alignTo16( (int) ( frameH / outputRatio ) );
                                int offset = ( width - cropped ) / 2;
                                rect = new Rect( offset, 0, cropped + offset, height );
                            }
                            DebugTimer.Section section = cropTimer.start();
                            // cropNV21 is given the camera's own buffer, which is then passed on
                            // with the rect's width and height.
                            CameraUtils.cropNV21( data, width, height, rect );
                            section.close();
                            frame.data = data;
                            frame.width = rect.width();
                            frame.height = rect.height();
                        }
                        return frame;
                    }

                    // Rounds down to a multiple of 16: 1000 becomes 992 and 960 stays 960.
                    private int alignTo16( int value ) {
                        return value - value % 16;
                    }
                } );
                // The preview itself starts later, from startPreviewUi through the camera
                // executor, after the frame callback above is installed.
                cameraSession.getLiveMakeupCtrl().attachCamera( camera, cameraId );
                startPreviewUi();
                pendingCameraAction.run();
                pendingCameraAction = Runnables.doNothing();
            }
            catch ( Exception e ) {
                Log.d( "AcneCameraCtrl", "startCamera", e );
                if ( camera != null ) {
                    camera.release();
                    camera = null;
                }
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show( R.string.launcherNoCameraAvailable );
                        handleBack();
                    }
                } );
            }
            return;
        }
        if ( camera != null ) {
            activity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    setControlsVisible( true );
                }
            } );
        }
    }

    /**
     * On the main thread: refresh layout and focus, configure the live filter, show the controls,
     * wait for the first drawn frame to reveal the preview, then queue startPreview on the camera
     * executor.
     */
    private void startPreviewUi() {
        uiHandler.post( new Runnable() {
            @Override
            public void run() {
                try {
                    cameraView.requestLayout();
                    updateFocusView();

                    applyOnPreview();

                    setControlsVisible( true );
                    subscribeCapture();
                    fadeOutPreview();
                    cameraTaskRunner.startPreview();
                }
                catch ( Exception e ) {
                    Log.e( "AcneCameraCtrl", "setupCameraParameters", e );
                }
            }

            private void subscribeCapture() {

                // Only the first drawn frame is used; it reveals the preview and then applies the
                // beauty defaults, and an error also reveals the preview. onPause disposes the
                // subscription.
                captureSubscription = frameSubject
                        .take( 1L )
                        .observeOn( AndroidSchedulers.mainThread() )
                        .subscribe( new Consumer<Object>() {
                            @Override
                            public void accept( Object o ) {
                                setPreviewVisible( true );
                                uiHandler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        applyBeautyDefaults();
                                    }
                                } );
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept( Throwable e ) throws Exception {
                                onError( e );
                            }

                            public void onError( Throwable e ) {
                                setPreviewVisible( true );
                            }
                        } );
            }

            // Leaves the preview at alpha 0 until the first drawn frame reveals it.
            private void fadeOutPreview() {
                setPreviewVisible( true );
                setPreviewVisible( false );
            }
        } );
    }

    /**
     * Beauty level 65 is set each time, but beauty is switched on only once the tutorial has been
     * shown, so an open tutorial keeps it off.
     */
    private void applyBeautyDefaults() {
        cameraSession.getLiveMakeupCtrl().setBeautyLevel( 65 );
        if ( PreferenceHelper.isAcneTutorialShown() ) {
            setBeautyEnabled( true );
        }
    }

    /**
     * The one flag drives beauty and all four skin feature switches together.
     */
    private void setBeautyEnabled( boolean enableBeauty ) {
        cameraSession.getLiveMakeupCtrl().setBeautyEnabled( enableBeauty );
        cameraSession.getLiveMakeupCtrl().setSkinFeaturesEnabled( enableBeauty, enableBeauty, enableBeauty, enableBeauty );
    }

    /**
     * One emission per drawn frame after the first; startPreviewUi's subscription takes only one
     * of them.
     */
    private final PublishSubject<Object> frameSubject = PublishSubject.create();
    private Disposable captureSubscription = Disposables.disposed();

    /**
     * The display orientation comes from the screen rotation and the camera id; nothing happens
     * without an open camera.
     */
    private void applyDisplayOrientation() {
        if ( camera != null ) {
            int rotation = CameraUtils.getDisplayOrientation( display.getRotation(), cameraId );
            camera.setDisplayOrientation( rotation );
        }
    }

    /**
     * Gives the touch handler the current camera and facing flag so tap-to-focus follows camera
     * switches.
     */
    private void updateFocusView() {
        if ( touchEventHandler != null ) {
            touchEventHandler.setCamera( camera );
            touchEventHandler.setFacingBack( frontFacing );
        }
    }

    /**
     * Synchronized with startCamera and a no-op without a camera. Stops the preview, detaches from
     * the live control and releases, logging each failure so the later steps still run, then
     * clears the field.
     */
    synchronized void stopCamera() {
        if ( camera == null ) {
            return;
        }

        Log.d( "AcneCameraCtrl", "stopCamera" );

        cameraView.setRenderFrameRateListener( null );
        // Posts -1 to the debug FPS line to show the camera has stopped.
        postFaceAngle( -1 );
        try {
            this.camera.stopPreview();
        }
        catch ( Exception e ) {
            Log.e( "AcneCameraCtrl", "stopCamera", e );
        }
        cameraSession.getLiveMakeupCtrl().detachCamera();
        try {
            this.camera.release();
        }
        catch ( Exception e ) {
            Log.e( "AcneCameraCtrl", "stopCamera", e );
        }
        this.camera = null;
    }

    private final CameraTaskRunner cameraTaskRunner;

    /**
     * Queues camera work on MakeupCamKernel.CAMERA_EXECUTOR and keeps only a weak reference to the
     * controller, so a collected controller is skipped.
     */
    private static class CameraTaskRunner {

        private final Executor executor = MakeupCamKernel.CAMERA_EXECUTOR;

        private final WeakReference<AcneCameraCtrl> cameraRef;

        CameraTaskRunner( AcneCameraCtrl ctrl ) {
            this.cameraRef = new WeakReference<>( ctrl );
        }

        /**
         * Starts the preview if the controller and camera still exist; on failure it releases the
         * camera and clears the field, so isPreviewing then reports false.
         */
        void startPreview() {
            executor.execute( new Runnable() {
                @Override
                public void run() {
                    AcneCameraCtrl ctrl = cameraRef.get();
                    if ( ctrl != null && ctrl.camera != null ) {
                        try {
                            ctrl.camera.startPreview();
                        }
                        catch ( Exception ignored ) {
                            try {
                                ctrl.camera.release();
                            }
                            catch ( Exception ignored1 ) {
                            }
                            ctrl.camera = null;
                        }
                    }
                }
            } );
        }

        /**
         * Hides the controls on the calling thread, opens on the executor, and afterwards posts an
         * unpause of the live control to the main thread.
         */
        void openCamera() {
            final AcneCameraCtrl ctrl = cameraRef.get();
            if ( ctrl == null ) {
                return;
            }

            ctrl.setControlsVisible( false );

            executor.execute( new Runnable() {
                @Override
                public void run() {
                    ctrl.startCamera();
                    postHide();
                }

                private void postHide() {
                    ctrl.uiHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            LiveMakeupCtrl.setPaused( false );
                        }
                    } );
                }
            } );
        }

        /**
         * Queues stopCamera on the same executor that runs the opens.
         */
        void closeCamera() {
            final AcneCameraCtrl ctrl = cameraRef.get();
            if ( ctrl == null ) {
                return;
            }

            executor.execute( new Runnable() {
                @Override
                public void run() {
                    ctrl.stopCamera();
                }
            } );
        }

        /**
         * Queues switchCameraFacing on the camera executor.
         */
        void switchCamera() {
            final AcneCameraCtrl ctrl = cameraRef.get();
            if ( ctrl == null ) {
                return;
            }

            executor.execute( new Runnable() {
                @Override
                public void run() {
                    ctrl.switchCameraFacing();
                }
            } );
        }
    }

    /**
     * Runs on the camera executor: hides the preview, stops the camera and live control, then
     * flips frontFacing on the main thread and queues a fresh open, which picks the camera from
     * the flipped flag.
     */
    private void switchCameraFacing() {
        Log.d( "AcneCameraCtrl", "changeCameraFacing" );

        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                setPreviewVisible( false );
            }
        } );
        stopCamera();
        if ( cameraSession.getLiveMakeupCtrl() != null )
            cameraSession.getLiveMakeupCtrl().stop();

        Globals.postToMainThread( new Runnable() {
            @Override
            public void run() {
                frontFacing = !frontFacing;
                cameraTaskRunner.openCamera();
            }
        } );
    }

    /**
     * Shows the low-performance dialog unless the user chose not to see it again; with active
     * false it shows only on low-performance devices. getAndSet keeps a second dialog from opening
     * while the flag is set.
     */
    private synchronized void showLiveMakeupHint( boolean active ) {
        final String KEY = "HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT";
        final boolean hasShown = PreferenceHelper.getBoolean( KEY, false );
        if ( !CameraFeatures.isLowPerformance() && !active ) {
            return;
        }

        if ( !hasShown ) {
            if ( hintShowing.getAndSet( true ) ) {
                return;
            }

            new AlertDialog.Builder( activity )
                    .enableCheckBox()
                    .setMessage( R.string.camera_live_makeup_warning_message )
                    .setCheckBoxText( R.string.Message_Dialog_Do_not_ask_me_agian )
                    .setPositiveButton( R.string.dialog_Ok, new AlertDialog.OnCheckedClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which, boolean isChecked ) {
                            if ( isChecked ) {
                                PreferenceHelper.putBoolean( KEY, true );
                            }
                        }
                    } )
                    .show();
        }
    }

    /**
     * Picks the preview size through the benchmark helper, applies it as NV21 with a matching
     * picture size when one is supported, prefers auto focus over continuous picture focus and
     * updates lowResPreview. Needs an open camera.
     */
    private PreviewSize chooseOptimalPreview()
    {
        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        // The stored CPU fps is passed as the second argument and the area of the stored preview
        // resolution as the target size, with the 15 fps minimum.
        final float desiredRatio = QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps();
        final Resolution screenResolution = QuickLaunchPreferenceHelper.LaunchSettings.getPreviewResolution();
        final float desiredSize = screenResolution.getWidth() * screenResolution.getHeight();

        benchmarkResult = LiveMakeupBenchmark.selectPreviewSize( sizes, desiredRatio, desiredSize, benchmarkMinFps() );

        final PreviewSize cameraPreview = benchmarkResult.previewSize;

        cameraSession.getLiveMakeupCtrl().getLiveFilter().setInputSize( cameraPreview.width, cameraPreview.height );
        parameters.setPreviewSize(cameraPreview.width, cameraPreview.height);
        parameters.setPreviewFormat( ImageFormat.NV21 );

        postBenchmarkInfo( benchmarkResult );

        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        // The picture size is set only when a supported picture size equals the preview size;
        // otherwise the camera default is kept.
        for ( Camera.Size size : pictureSizes ) {
            if (size.width == cameraPreview.width && size.height == cameraPreview.height) {
                parameters.setPictureSize(cameraPreview.width, cameraPreview.height);
            }
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_AUTO ) ) {
            parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_AUTO );
        }
        else if ( focusModes.contains( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE )) {
            parameters.setFocusMode( Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters( parameters );

        cameraSession.getLiveMakeupCtrl().setPreviewResolution( cameraPreview );
        // && binds tighter than ||: 640 x 480 at any fps, or any size with a negative fps, counts
        // as low resolution.
        lowResPreview = benchmarkResult.previewSize.width == 640 && benchmarkResult.previewSize.height == 480 || benchmarkResult.fps < 0;
        return cameraPreview;
    }

    /**
     * Debug overlay messages 2 to 6; they are dropped when debug mode is off.
     */
    private void postBenchmarkInfo( LiveMakeupBenchmark.Result r ) {
        uiHandler.obtainMessage( 2, r.previewSize.width + "x" + r.previewSize.height ).sendToTarget();
        uiHandler.obtainMessage( 3, Float.valueOf( r.fps ) ).sendToTarget();
        uiHandler.obtainMessage( 4, Integer.valueOf( r.bitRate ) ).sendToTarget();
        uiHandler.obtainMessage( 5, Float.valueOf( QuickLaunchPreferenceHelper.LaunchSettings.getCpuFps() ) ).sendToTarget();
        uiHandler.obtainMessage( 6, Float.valueOf( QuickLaunchPreferenceHelper.LaunchSettings.getGpuFps() ) ).sendToTarget();
    }

    /**
     * The open range is 16:9 (1.7778) plus or minus 0.1, endpoints excluded: 1920 x 1080 is in
     * range, 640 x 480 (1.333) is not. The check runs on the main thread through the activity's
     * permission guard.
     */
    private void postAspectRatio( final PreviewSize preview ) {
        uiHandler.post( PermissionChecker.guard( PermissionChecker.forActivity( activity ), new Runnable() {
            @Override
            public void run() {
                Range<Float> ratioRange = Range.open( 1.6777778F, 1.8777778F );
                float ratio = (float) preview.width / preview.height;
                ratioInRange = ratioRange.contains( ratio );
            }
        } ) );
    }

    /**
     * Posted 1 s after the first preview frame, so the first check comes only then. onPause
     * removes it and detaches the listener.
     */
    private final Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            cameraSession.getLiveMakeupCtrl().setSkinCareCheckListener( AcneCameraCtrl.this );
        }
    };

    /**
     * Null checks let this run before bindViews has built the panels.
     */
    private void clearDetectPanels() {
        if ( lightingPanel != null )
            lightingPanel.setStatus( 0 );
        if ( facePanel != null )
            facePanel.setStatus( 0 );
        if ( faceInCirclePanel != null ) {
            faceInCirclePanel.setStatus( 0 );
        }
    }

    private void setCountingDown( boolean countingDown ) {
        this.countingDown = countingDown;
    }

    /**
     * Restarts the stopwatch from zero for the next session's timing; does nothing before onResume
     * creates it.
     */
    private void finishCapture() {
        if ( stopwatch != null ) {
            stopwatch.pause();
            stopwatch.reset();
            stopwatch.start();
        }
    }

    /**
     * Does not animate itself: it makes the description visible and the resulting layout runs
     * tipLayoutListener. The product panel shows only when products exist, and read-more opens the
     * first product's link.
     */
    private void expandTip() {
        if (tipAnimating) {
            return;
        }
        if (!CollectionUtils2.isEmpty(products)) {
            productPanel.setVisibility(View.VISIBLE);
            productTitle.setVisibility( View.VISIBLE );
        }
        tipShortDescription.setVisibility( View.GONE );
        tipDescription.setVisibility( View.VISIBLE );
        tipBackground.setVisibility( View.VISIBLE );
        tipPanel.findViewById( R.id.readMore ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( !CollectionUtils2.isEmpty( products ) ) {
                    YMKAcneDiagnosticEvent.operation( "read_more" ).send();
                    Intents.viewUri( activity, Uri.parse( products.get( 0 ).getUrl() ), null, null, true, false, null,
                            Long.valueOf( 0L ), true );
                }
            }
        } );
        logProductShown();
    }

    /**
     * Slides back to 0; the views are hidden only when the animation ends, so the panel stays
     * readable while it moves.
     */
    private void collapseTip() {
        if ( tipAnimating ) {
            return;
        }
        animateTipPanel( 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart( Animator animation ) {
                tipAnimating = true;
                tipPanel.findViewById( R.id.tipScrollUp ).setRotation( 0 );
                tipExpanded = false;
            }

            @Override
            public void onAnimationEnd( Animator animation ) {
                productPanel.setVisibility( View.GONE );
                productTitle.setVisibility( View.GONE );
                tipShortDescription.setVisibility( View.VISIBLE );
                tipDescription.setVisibility( View.GONE );
                tipBackground.setVisibility( View.GONE );
                tipAnimating = false;
                tipAnimatorSet.removeAllListeners();
            }
        } );
    }

    /**
     * Listeners are removed before cancel because cancelling an AnimatorSet still calls
     * onAnimationEnd, which would change visibility.
     */
    private void cancelTipAnimation() {
        if ( tipAnimatorSet != null && tipAnimatorSet.isRunning() ) {
            tipAnimatorSet.removeAllListeners();
            tipAnimatorSet.cancel();
        }
    }

    /**
     * Returns the tip and the panels that move with it to their collapsed, unmoved state; used
     * when leaving the result page.
     */
    private void resetTipViews() {
        cancelTipAnimation();
        tipExpanded = false;
        tipAnimating = false;
        tipPanel.findViewById( R.id.tipScrollUp ).setRotation( 0 );
        tipPanel.setTranslationY( 0 );
        scorePanel.setTranslationY( 0 );
        saveToDiary.setTranslationY( 0 );
        tipBackground.setTranslationY( 0 );
        productPanel.setVisibility( View.GONE );
        productTitle.setVisibility( View.GONE );
        tipShortDescription.setVisibility( View.VISIBLE );
        tipDescription.setVisibility( View.GONE );
        tipBackground.setVisibility( View.GONE );
    }

    /**
     * Moves the tip, score panel and save button together to translation y over 500 ms. The
     * background fades 0 to 1 when expanding from collapsed, 1 to 0 when collapsing, and stays at
     * 1 when expanding again; tipExpanded is read before the start callback changes it.
     */
    private void animateTipPanel( int y, Animator.AnimatorListener listener) {
        ObjectAnimator tipAnimator = ObjectAnimator.ofFloat( tipPanel, "translationY",
                tipPanel.getTranslationY(), y );
        ObjectAnimator scoreAnimator = ObjectAnimator.ofFloat( scorePanel, "translationY",
                scorePanel.getTranslationY(), y );
        ObjectAnimator saveDiaryAnimator = ObjectAnimator.ofFloat( saveToDiary, "translationY",
                saveToDiary.getTranslationY(), y );
        ObjectAnimator backgroundAnimator = ObjectAnimator.ofFloat( tipBackground, "alpha",
                y != 0 && !tipExpanded ? 0f : 1f, y != 0 ? 1f : 0f );
        tipAnimatorSet = new AnimatorSet();
        tipAnimatorSet.addListener( listener );
        tipAnimatorSet.playTogether( tipAnimator, scoreAnimator, saveDiaryAnimator, backgroundAnimator );
        tipAnimatorSet.setDuration( 500 );
        tipAnimatorSet.start();
    }

    /**
     * Does nothing under low-memory restriction or when the folder yields no frames. The boolean
     * is passed through as the one-shot flag, and the animation is started from a pre-draw
     * listener once the view draws.
     */
    public static void playFrameAnimation( final ImageView view, String dir, boolean isSmooth, int ms ) {
        if ( LowMemoryRestriction.isRestricted() ) {
            return;
        }

        final AnimationDrawable animation = createAnimation( dir, isSmooth, ms );
        if ( animation != null ) {
            view.setBackground( animation );
            view.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    animation.start();
                    return true;
                }
            } );
        }
    }

    /**
     * Returns null when there are no frames, so callers set no background.
     */
    private static AnimationDrawable createAnimation(String dir, boolean isOneShot, int ms_per_frame) {
        AnimationDrawable anim = new AnimationDrawable();
        anim.setOneShot( isOneShot );
        List<Drawable> drawableFrames = loadFrames( dir );
        if ( CollectionUtils2.isEmpty( drawableFrames ) ) {
            return null;
        }
        for ( Drawable drawableFrame : drawableFrames ) {
            anim.addFrame( drawableFrame, ms_per_frame );
        }
        return anim;
    }

    /**
     * Returns null for a missing or empty folder. Files sort by path, lexicographically, so 10.png
     * comes before 2.png; frame names need zero padding to play in numeric order.
     */
    private static List<Drawable> loadFrames( String path ) {
        File folder = new File( path );
        if ( !folder.exists() ) {
            return null;
        }
        if ( folder.listFiles().length <= 0 ) {
            return null;
        }
        List<File> files = Arrays.asList( folder.listFiles() );
        Collections.sort( files );

        List<Drawable> frames = new ArrayList<> ();
        for ( File file : files ) {
            Log.d( "AcneCameraCtrl", "animation image path:" + file.getPath() );
            frames.add( Drawable.createFromPath( file.getPath() ) );
        }
        return frames;
    }

    /**
     * Stops a running frame animation, recycles each frame's bitmap, clears callbacks and removes
     * the background; any other kind of background is left alone.
     */
    private static void releaseAnimation( ImageView animView ) {
        Drawable drawable = animView.getBackground();
        if ( drawable instanceof AnimationDrawable ) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;

            if ( animationDrawable.isRunning() ) {
                animationDrawable.setVisible( false, true );
                animationDrawable.stop();
            }

            for ( int i = 0; i < animationDrawable.getNumberOfFrames(); ++i ) {
                Drawable frame = animationDrawable.getFrame( i );
                if ( frame instanceof BitmapDrawable ) {
                    ( ( BitmapDrawable ) frame ).getBitmap().recycle();
                }
                frame.setCallback( null );
            }
            animationDrawable.setCallback( null );
            animView.setBackground( null );
        }
    }

    /**
     * Collapses the product menu: resets the brand container offset, hides the back button and
     * installs a collapsed adapter.
     */
    private void hideProductMenu() {
        bottomLeftContainer.setTranslationX( 0 );
        backMenu.setVisibility( View.INVISIBLE );
        setProductAdapter(false);
    }

    /**
     * Builds a new adapter from the current products each time; uiChange true is the expanded
     * layout and attaches the recycler helper, false detaches it by passing null.
     */
    private void setProductAdapter( boolean uiChange ) {
        productMenuAdapter = new ProductMenuAdapter( activity, products, uiChange, SkinCareDaily.Score.ACNE, productSelectListener, productFindStoreListener );
        final LinearLayoutManager layoutManager = new LinearLayoutManager( activity, LinearLayoutManager.HORIZONTAL, false );
        productRecyclerView.setLayoutManager( layoutManager );
        productRecyclerView.setAdapter( productMenuAdapter );
        if ( uiChange ) {
            productRecyclerHelper.attach( productRecyclerView );
        }
        else {
            productRecyclerHelper.attach( (RecyclerView) null );
        }
    }

    /**
     * Shifts the brand container by f_40dp and shows the back button before installing the
     * expanded adapter.
     */
    private void showProductMenu() {
        final float distance = ColorUtils.getDimensionPixelSize( R.dimen.f_40dp );

        backMenu.setVisibility( View.VISIBLE );
        bottomLeftContainer.setTranslationX( distance );
        setProductAdapter( true );
    }

    /**
     * Ignores empty or null links; otherwise opens the in-app web viewer with the link under
     * RedirectUrl.
     */
    private void openUrl( String url ) {
        if ( !TextUtils.isEmpty( url ) ) {
            Intent intent = new Intent( activity, WebViewerExActivity.class );
            intent.putExtra( "RedirectUrl", url );
            activity.startActivity( intent );
        }
    }

    /**
     * Pairs a panel view with its text. setStatus maps 0 to disabled and blank, 1 to not good, 2
     * to ok (activated) and 3 to good (selected and activated); any other value leaves the view
     * enabled with its earlier state.
     */
    private class DetectPanel {
        View panelView;
        TextView panelText;

        DetectPanel( int parentViewId, int textViewId ) {
            panelView = findView( parentViewId );
            panelText = findView( textViewId );
        }

        public void setStatus( int status ) {
            if ( panelView != null && panelText != null ) {
                panelView.setEnabled( true );
                if ( status == 0 ) {
                    panelView.setEnabled( false );
                    panelText.setText( "" );
                }
                else if ( status == 1 ) {
                    panelView.setSelected( false );
                    panelView.setActivated( false );
                    panelText.setText( R.string.skin_care_detect_result_not_good );
                }
                else if ( status == 2 ) {
                    panelView.setSelected( false );
                    panelView.setActivated( true );
                    panelText.setText( R.string.skin_care_detect_result_ok );
                }
                else if ( status == 3 ) {
                    panelView.setSelected( true );
                    panelView.setActivated( true );
                    panelText.setText( R.string.skin_care_detect_result_good );
                }
            }
        }

        /**
         * Sets the same visibility on the panel and its text.
         */
        public void setVisibility( int option ) {
            panelView.setVisibility( option );
            panelText.setVisibility( option );
        }
    }

    /**
     * A new intent while the result page is open returns to the camera.
     */
    public void handleNewIntent( Intent intent ) {
        if ( detailMode ) {
            leaveDetailPage();
        }
    }

    /**
     * Finished analysis hides the spinner; the whole analyzing overlay and its background photo go
     * only once the survey has also been answered.
     */
    private void hideAnalyzing() {
        if ( analysisDone )  {
            loadingView.setVisibility( View.GONE );
            if ( surveyAnswered ) {
                analyzingView.setVisibility( View.GONE );
                backgroundPhoto.setImageBitmap(null);
            }
        }
    }

    /**
     * Shows the front shot behind the spinner while detection and the survey run.
     */
    private void showCapturedPreview() {
        backgroundPhoto.setImageBitmap( capturedFrames.get( 0 ).getOriginalImage() );
        loadingCircle.start();
        loadingView.setVisibility( View.VISIBLE );
        analyzingView.setVisibility( View.VISIBLE );
    }

    /**
     * Shown when detection fails; OK discards the shots and returns to the camera.
     */
    private void showAnalyzeWarning() {
        new AlertDialog.Builder( activity )
                .setDefaultStyle()
                .setPositiveButton( R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        leaveDetailPage();
                        finishCapture();
                    }
                } )
                .setMessage( R.string.skin_care_analysis_status_warning )
                .show();
    }

    /**
     * Takes one shot, cancelled at once if the filter has no valid output size. The frame is
     * stored on the main thread and the next step follows the count: after one a left-turn prompt,
     * after two a right-turn prompt, after three detection and the survey.
     */
    private ListenableFuture<Void> startAutoCapture() {
        logAutoCapture();

        if ( !outputSizeValid ) {
            uiHandler.post( new Runnable() {
                @Override
                public void run() {
                    setControlsVisible( true );
                }
            } );
            return Futures.immediateCancelledFuture();
        }

        final SettableFuture<Void> future = SettableFuture.create();

        // The facing flag and true are passed to capture; the future completes once the
        // stored-frame listener completes.
        cameraSession.getLiveMakeupCtrl().capture( new CaptureCallback() {
            @Override
            public void onCaptured( CaptureResult result ) {
                final ListenableFuture<Void> continuation = addCapturedFrame( result );
                FutureBinder.bind( continuation, new FutureResultListener<Void>() {
                    @Override
                    @SuppressLint("CheckResult")
                    public void onSuccess( Void unused ) {
                        if ( capturedFrames.size() == 1 ) {
                            // The sound notice appears once per install; when it is shown, the
                            // left-turn prompt waits for OK.
                            if ( !PreferenceHelper.isSoundWarningShown() ) {
                                new AlertDialog.Builder( activity )
                                        .setDefaultStyle()
                                        .setMessage( R.string.open_sound_warning_message )
                                        .setPositiveButton( R.string.dialog_Ok, ( (di, i) -> {
                                            di.dismiss();
                                            capturePicture();
                                        } ) )
                                        .show();
                                PreferenceHelper.setSoundWarningShown( true );
                            }else{
                                capturePicture();
                            }
                        }
                        else if ( capturedFrames.size() == 2 ) {
                            // Second side prompt; the arrow side is the opposite of the first.
                            hideCountdown();
                            LiveMakeupCtrl.setPaused( false );
                            speakText( ColorUtils.getString( R.string.turn_right_and_hold_still ) );
                            faceCenterWarningText.setText( R.string.turn_right_and_hold_still );
                            updateTurnArrows( !frontFacing );
                        }
                        else {
                            // The side animations are released before analysis to free their
                            // bitmaps.
                            releaseAnimation( turnLeftAnimation );
                            releaseAnimation( turnRightAnimation );
                            showCapturedPreview();
                            showSurvey();
                            // On success the stay time is logged and the result page and products
                            // load; on failure a warning sends the user back to capture.
                            runDetection().subscribe( new Consumer<Boolean>() {
                                @Override
                                public void accept( Boolean allSuccess ) throws Exception {
                                    analysisDone = true;
                                    hideAnalyzing();

                                    if ( allSuccess ) {
                                        elapsedTime = stopwatch != null ? stopwatch.getElapsedTime() : 0L;
                                        YMKAcneDiagnosticEvent.operation( "create" ).stayTime( elapsedTime ).send();
                                        YMKAcneDiagnosticEvent.operation( "show" ).stayTime( elapsedTime ).send();
                                        showDetailPage();
                                        loadProducts();
                                    }
                                    else {
                                        showAnalyzeWarning();
                                    }
                                }
                            }, RxSchedulers.LOG_ERROR );

                        }
                        // The controls come back after every shot.
                        setControlsVisible( true );
                    }

                    private void capturePicture() {
                        LiveMakeupCtrl.setPaused( false );
                        hideCountdown();
                        speakText( ColorUtils.getString( R.string.turn_left_and_hold_still ) );
                        faceCenterWarningText.setText( R.string.turn_left_and_hold_still );
                        updateTurnArrows( frontFacing );
                    }

                    @Override
                    public void onComplete() {
                        future.set( null );
                    }
                } );
            }

            // When two frames are stored as this image becomes ready, this is the third shot, so
            // checks stop and the camera closes while analysis runs.
            @Override
            public void onImageReady() {
                Log.d( "PICTURE_TAKEN", "[CameraCtrl] - onImageReady" );
                if ( isTwoFaces() ) {
                    cameraSession.getLiveMakeupCtrl().setSkinCareCheckListener( null );
                    cameraTaskRunner.closeCamera();
                }
            }
        }, frontFacing, true );
        return future;
    }

    /**
     * Writes each original as JPEG to the dump folder only when capture dumping is enabled;
     * otherwise it does nothing.
     */
    private static void applyPreviewSettings( List<CaptureResult> frames ) {
        if ( TestConfigHelper.getInstance().isDumpCaptureEnabled() ) {
            for (CaptureResult frame : frames) {
                GraphicsUtils.saveBitmap( frame.getOriginalImage(), Bitmap.CompressFormat.JPEG, Exporter.getDumpFolder() );
            }
        }

    }

    /**
     * Adds the frame on the main thread through the activity's guard and completes the future only
     * then, so size checks in the listener see the new frame.
     */
    private ListenableFuture<Void> addCapturedFrame(final CaptureResult frame) {
        final SettableFuture<Void> done = SettableFuture.create();
        final ActivityChecker.HangUpFilter filter = PermissionChecker.forActivity( activity );
        uiHandler.post( PermissionChecker.guard( filter, new Runnable() {
            @Override
            public void run() {
                capturedFrames.add(frame);
                done.set(null);
            }
        } ) );
        return done;
    }

    /**
     * Runs detectAcne on cameraScheduler and delivers the result on the main thread; the live
     * capturedFrames list itself is passed.
     */
    @SuppressLint("CheckResult")
    private Single<Boolean> runDetection() {
        return Single.just( capturedFrames )
                .flatMap( frames -> detectAcne( frames ) )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribeOn( cameraScheduler );
    }

    /**
     * Dumps frames if configured and runs acne detection over all of them, emitting whether every
     * frame succeeded; a failure is logged with the frame count.
     */
    private SingleSource<Boolean> detectAcne( List<CaptureResult> frames ) throws Exception {
        applyPreviewSettings( frames );
        boolean allSuccess = getCameraSettings().getLiveMakeupCtrl().detectAcne( frames );
        if ( !allSuccess ) {
            Log.e( "AcneCameraCtrl", "detectAcne unsuccessful, captureResult size: " + frames.size() );
        }
        return Single.just( Boolean.valueOf( allSuccess ) );
    }

    /**
     * Non-cancelable two-step survey: No to the first question ends it with answeredDoctor false;
     * Yes asks the second and records answeredTight. Each end path marks the survey answered and
     * tries to finish the page.
     */
    private void showSurvey() {
        new AlertDialog.Builder( activity )
            .setDefaultStyle()
            .setMessage( R.string.survey_question1 )
            .setCancelable( false )
            .setNegativeButton( R.string.btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    answeredDoctor = false;
                    dialog.dismiss();
                    surveyAnswered = true;
                    hideAnalyzing();
                    loadProducts();
                }
            } )
            .setPositiveButton( R.string.btn_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    answeredDoctor = true;
                    new AlertDialog.Builder( activity )
                            .setDefaultStyle()
                            .setMessage( R.string.survey_question2 )
                            .setCancelable( false )
                            .setNegativeButton( R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                    answeredTight = false;
                                    dialog.dismiss();
                                    surveyAnswered = true;
                                    hideAnalyzing();
                                    loadProducts();
                                }
                            } )
                            .setPositiveButton( R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick( DialogInterface dialog, int which ) {
                                    answeredTight = true;
                                    dialog.dismiss();
                                    surveyAnswered = true;
                                    hideAnalyzing();
                                    loadProducts();
                                }
                            } )
                            .show();
                    dialog.dismiss();
                }
            } )
            .show();
    }

    /**
     * Cancels any countdown, then clears the panels before the first shot or hides them after it.
     */
    private void hideCountdown() {
        if ( countdownTimer != null ) {
            countdownTimer.cancelCountdown();
            countdownTimer = null;
        }
        if ( isNoFace() ) {
            clearDetectPanels();
        }
        else {
            setDetectPanels( false );
        }
    }

    /**
     * Shows the results: restarts the stopwatch, fills detailFrames, shows the result image and
     * scores and swaps the capture UI for the result UI. compareGroup is built here, so compare
     * mode must not be entered before this runs.
     */
    private void showDetailPage() {
        YMKAcneCamEvent.setInCamera( false );
        finishCapture();
        detailMode = true;
        // Shown in the order left, front, right.
        detailFrames.add( capturedFrames.get( 2 ) );
        detailFrames.add( capturedFrames.get( 0 ) );
        detailFrames.add( capturedFrames.get( 1 ) );
        compareView.reset();
        refreshCompareImages();
        detailImage.setVisibility( View.VISIBLE );
        compareView.setVisibility( View.INVISIBLE );
        swipeView.setVisibility( View.VISIBLE );
        updateArrowVisibility();
        cameraFacingButton.setVisibility( View.INVISIBLE );
        compareButton.setOnClickListener( compareToggleClick );
        updateScores();
        // The views hidden while comparing and shown again afterwards.
        compareGroup = ViewGroupFinder.of( new View[] {
                detailImage, scorePanel, saveToDiary, tipPanel, swipeView, cameraBackButton, switchPrevious, switchNext } );
        setDetectPanels( false );
        faceCenterRegion.setVisibility( View.GONE );
        takePhotoAutoText.setVisibility( View.GONE );
        scorePanel.setVisibility( View.VISIBLE );
        saveToDiary.setVisibility( View.VISIBLE );
        LiveMakeupCtrl.setPaused( false );
        // Reapplies compare mode when returning to a page that was comparing.
        if ( comparing ) {
            showCompare();
        }
    }

    /**
     * Resets the per-session state and views and returns to capture. After a resume on the result
     * page the surface callbacks reopen the camera; otherwise reopenCamera does it directly.
     */
    private void leaveDetailPage() {
        Log.d("AcneCameraCtrl", "leaveDetailPage start");
        YMKAcneCamEvent.setInCamera(true);
        diarySaved = false;
        detailMode = false;
        surveyAnswered = false;
        analysisDone = false;
        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setImageBitmap(null)  " + detailImage);
        detailImage.setImageBitmap(null);
        Log.d("AcneCameraCtrl", "leaveDetailPage mDetailImage.setVisibility(View.GONE);");
        detailImage.setVisibility(View.GONE);
        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.release();  " + compareView);
        compareView.release();
        Log.d("AcneCameraCtrl", "leaveDetailPage compareView.setVisibility(View.GONE);");
        compareView.setVisibility(View.GONE);
        hideCountdown();
        swipeView.setVisibility( View.GONE );
        switchPrevious.setVisibility(View.GONE);
        switchNext.setVisibility(View.GONE);
        setDetectPanels(true);
        faceCenterRegion.setVisibility( View.VISIBLE );
        takePhotoAutoText.setVisibility( View.VISIBLE );
        cameraFacingButton.setVisibility( View.VISIBLE );
        tipPanel.setVisibility( View.GONE );
        productTitle.setVisibility( View.GONE );
        scorePanel.setVisibility( View.GONE );
        productPanel.setVisibility( View.GONE );
        saveToDiary.setVisibility( View.GONE );
        compareButton.setVisibility( View.GONE);
        hideProductMenu();
        resetTipViews();
        LiveMakeupCtrl.setPaused( false );
        // Frames are dropped here, so the next capture starts again from the front shot.
        capturedFrames.clear();
        detailFrames.clear();
        productIndex = 1;
        hideArrows();


        // onResume on the result page did not open the camera; screenOn is set here so a later
        // surfaceCreated passes its check.
        if (returnFromDetail) {
            returnFromDetail = false;
            if ( Camera.getNumberOfCameras() == 1 ) {
                cameraFacingButton.setVisibility( View.INVISIBLE );
            }

            screenOn.set(true);
            setPreviewVisible( false );
            cameraView.setVisibility( View.INVISIBLE );
            cameraView.setVisibility( View.VISIBLE );
        }
        else{
            reopenCamera();
        }

        shownRoutines.clear();
        shownProducts.clear();
        elapsedTime = 0;
        Log.d("AcneCameraCtrl", "leaveDetailPage end");
    }

    private boolean answeredTight;
    private boolean answeredDoctor;

    /**
     * Hides both arrows and both frame animations.
     */
    private void hideArrows() {
        turnLeftArrow.setVisibility( View.GONE );
        turnRightArrow.setVisibility( View.GONE );
        turnLeftAnimation.setVisibility( View.GONE );
        turnRightAnimation.setVisibility( View.GONE );
    }

    /**
     * Logs each product and routine once per visit, and only while the product panel is visible.
     */
    private void logProductShown() {
        if ( productPanel.getVisibility() != View.VISIBLE )
        {
            return;
        }
        for ( Product product : products ) {
            if ( !shownProducts.contains( product.getId() ) ) {
                YMKAcneDiagnosticEvent.operation( "product_show" ).product( product.getId() ).send();
                shownProducts.add( product.getId() );
            }
            if ( !shownRoutines.contains( product.getRoutine() ) ) {
                YMKAcneDiagnosticEvent.operation( "product_routine_show" ).routine( product.getRoutine() ).send();
                shownRoutines.add( product.getRoutine() );
            }
        }
    }

    /**
     * Minimum frame rate handed to preview size selection.
     */
    private float benchmarkMinFps() {
        return 15.0f;
    }

    // Runs only once both the survey and the analysis have finished.
    private void loadProducts() {
        if ( !surveyAnswered || !analysisDone ) return;
        final AcneResult result = buildAcneResult();
        setTipDescription( result.getGea() );
        tipPanel.setVisibility( View.VISIBLE );

        // Requests products with the combined grade, pimple and blackhead counts, the survey
        // answers, language and country; an empty response parses to an empty list.
        NetworkUser.getSkinCareProducts(AccountManager.getAccountToken(), result.getGea(), result.getPimple(), result.getBlackhead(), false, answeredDoctor, answeredTight,
                Value.getLanguage(), null, null, CountrySettings.getCountryCode()).then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
            @Override
            protected List<SkinCareDaily.Product> run(String param) throws Exception {
                List<SkinCareDaily.Product> json = Collections.emptyList();
                if (!TextUtils.isEmpty(param)) {
                    json = Model.parseList(SkinCareDaily.Product.class, param);
                }
                return json;
            }
        }).done(new PromisedTask.SimpleCallback<List<SkinCareDaily.Product>>() {
            @Override
            protected void onDone(List<SkinCareDaily.Product> list) {
                // Results are dropped when empty or when the user has already left the result
                // page.
                if (!CollectionUtils2.isEmpty(list) && detailMode) {
                    ImmutableList.Builder<Product> builder = ImmutableList.builder();
                    for (SkinCareDaily.Product product : list) {
                        builder.add(new Product(product));
                    }
                    products = builder.build();
                    // Glide is given the activity only when the permission checker passes.
                    if ( PermissionChecker.forActivity( activity ).pass() ) {
                        Glide
                                .with( activity )
                                .load( products.get( 0 ).getBrandIconUrl() )
                                .into( brandIcon );
                    }
                    setProductAdapter( false );
                }
            }
        });
    }

    /**
     * Text by answers and grade: answeredDoctor true uses description2; otherwise a grade of 0 or
     * 1 uses description1 and anything higher the default description.
     */
    private void setTipDescription( int tipIndex ) {
        String tipString;
        if ( !answeredDoctor ) {
            if ( tipIndex <= 1 ) {
                tipString = ColorUtils.getString( R.string.skincare_tip_description1 );
            }else{
                tipString = ColorUtils.getString( R.string.skincare_tip_description );
            }
        }
        else {
            tipString = ColorUtils.getString( R.string.skincare_tip_description2 );
        }

        TextView descriptionText = tipDescription.findViewById( R.id.tipDescriptionText );
        TextView shortDescriptionText = tipShortDescription.findViewById( R.id.tipShortDescriptionText );

        descriptionText.setText( tipString );
        shortDescriptionText.setText( tipString );
    }

    // Averages the GEA grade; pimples and blackheads take the larger of the front face and the summed sides.
    private AcneResult buildAcneResult() {
        // With pimple counts 5, 2, 4 and blackheads 1, 3, 3, the first frame gives 5 and 1 and the
        // others sum to 6 and 6, so pimple and blackhead are both 6. Grades 1, 2, 2 average 1.67,
        // rounded to 2. The constructor receives gea, blackHead, pimple, 0 in that order.
        int size = capturedFrames.size();
        int leftFacePimple = 0, leftFaceBlackhead = 0, rightFacePimple = 0, rightFaceBlackhead = 0;
        int gea = 0;
        for (int j = 0; j < size; ++j) {
            final AcneResult result = capturedFrames.get(j).getAcneResult();
            gea += result.getGea();
            if (j == 0) {
                rightFacePimple = result.getPimple();
                rightFaceBlackhead = result.getBlackhead();
            }
            else {
                leftFacePimple += result.getPimple();
                leftFaceBlackhead += result.getBlackhead();
            }
        }
        gea = Math.round(gea / (float)size);
        int pimple = Math.max(rightFacePimple, leftFacePimple);
        int blackHead = Math.max(rightFaceBlackhead, leftFaceBlackhead);
        return new AcneResult(gea, blackHead, pimple, 0);
    }

    /**
     * Shows or hides all three detect panels together.
     */
    private void setDetectPanels(boolean visible) {
        lightingPanel.setVisibility( visible ? View.VISIBLE : View.GONE );
        facePanel.setVisibility( visible ? View.VISIBLE : View.GONE );
        faceInCirclePanel.setVisibility( visible ? View.VISIBLE : View.GONE );
    }

    /**
     * Stops checks and sensors, queues the camera close, clears the gate flags, stops the live
     * control and the capture subscription, pauses timing and cancels any countdown. The check
     * listener is detached first so no callback starts a countdown during the close.
     */
    public void onPause() {
        Log.d( "AcneCameraCtrl", "Pause" );

        locationHelper.setEnabled( false );
        orientationListener.disable();
        uiHandler.removeCallbacks( hideProgressTask );
        cameraSession.getLiveMakeupCtrl().setSkinCareCheckListener( null );
        cameraTaskRunner.closeCamera();

        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);

        setPreviewVisible( false );
        cameraSession.getLiveMakeupCtrl().stop();
        cameraSession.getLiveMakeupCtrl().pause();
        captureSubscription.dispose();

        if ( stopwatch != null ) {
            stopwatch.pause();
        }

        paused = true;
        if ( countdownTimer != null ) {
            countdownTimer.cancelCountdown();
            countdownTimer = null;
        }
        shownProducts.clear();
        shownRoutines.clear();
    }

    /**
     * On the capture page it resets the countdown and guidance, opens the camera if the surface
     * exists, enables orientation and starts timing. On the result page it only marks
     * returnFromDetail and shows the page again.
     */
    public void onResume() {
        Log.d( "AcneCameraCtrl", "Resume" );

        paused = false;
        LiveMakeupCtrl.setPaused( false );
        resumed.set( true );

        if ( !detailMode ) {
            hideCountdown();

            speakText( ColorUtils.getString( R.string.skin_care_keep_your_face_inside_the_circle ) );
            faceCenterWarningText.setText( ColorUtils.getString( R.string.skin_care_keep_your_face_inside_the_circle ) );

            if ( Camera.getNumberOfCameras() == 1 ) {
                cameraFacingButton.setVisibility( View.INVISIBLE );
            }

            screenOn.set(true);
            // Without a ready surface the open comes from surfaceCreated, whose flags are now set.
            if ( surfaceReady.get() ) {
                cameraTaskRunner.openCamera();
            }
            else {
                setPreviewVisible( false );
                cameraView.setVisibility( View.INVISIBLE );
                cameraView.setVisibility( View.VISIBLE );
            }
            speakText( ColorUtils.getString( R.string.skin_care_keep_your_face_inside_the_circle ) );
            faceCenterWarningText.setText( ColorUtils.getString( R.string.skin_care_keep_your_face_inside_the_circle ) );
            orientationListener.enable();

            // The stopwatch is created on the first resume and restarted on later ones.
            if ( stopwatch == null ) {
                stopwatch = new StopWatch();
            }
            else {
                stopwatch.start();
            }
            YMKAcneCamEvent.operation( "show" ).send();

        }
        else {
            returnFromDetail = true;

            showDetailPage();
            YMKAcneDiagnosticEvent.operation( "show" ).stayTime( elapsedTime ).send();
            logProductShown();
        }
        cameraSession.getLiveMakeupCtrl().resume();

        if ( quickLaunch ) {
            locationHelper.setEnabled( true );
        }
    }

    /**
     * Releases what create and onResume set up; call it once, last.
     */
    public void onDestroy() {
        Log.d( "AcneCameraCtrl", "Destroy" );

        cameraExecutor.shutdown();
        frameRateSampling.dispose();
        AccountManager.removeCallback( accountListener );

        activity.unregisterReceiver( screenReceiver );
        feedbackPlayer.release();
        cameraSession.getLiveMakeupCtrl().release();

        uninstallSpeech();

        tipDescription.removeOnLayoutChangeListener( tipLayoutListener );
    }

    /**
     * Back leaves compare mode first, otherwise it acts as the back button; the press is always
     * consumed.
     */
    public boolean handleBackPressed() {
        if ( comparing ) {
            hideCompare();
        }
        else {
            handleBack();
        }

        return true;
    }

    /**
     * Removes itself on success and on failure, so it reacts to at most one result per
     * registration.
     */
    private final AccountManager.AccountCallback accountListener = new AccountManager.AccountCallback() {
        @Override
        public void onSuccess() {
            if ( activity != null ) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
            AccountManager.removeCallback(accountListener);
            Log.d("AcneCameraCtrl", "AcneCameraCtrl onSuccess");
        }

        @Override
        public void onFail(int errorCode) {
            AccountManager.removeCallback(accountListener);
            Log.e("AcneCameraCtrl", "AcneCameraCtrl onFail");
        }
    };

    /**
     * Screen-on sets surfaceReady as well as screenOn; the camera button only reads the capture
     * lock.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( Intent.ACTION_SCREEN_OFF.equals( intent.getAction() ) ) {
                screenOn.set(false);
            }
            else if ( Intent.ACTION_SCREEN_ON.equals( intent.getAction() ) ) {
                screenOn.set(true);
                surfaceReady.set(true);
            }
            else if ( Intent.ACTION_CAMERA_BUTTON.equals( intent.getAction() ) ) {
                isCaptureEnabled();
            }
            Log.d("isScreenOn", String.valueOf( screenOn.get() ));
        }
    };

    /**
     * Speaks only non-empty text that differs, ignoring case, from the last spoken line, when
     * nothing is being spoken and the tutorial has been shown; QUEUE_FLUSH replaces anything
     * queued.
     */
    private void speakText(String text) {
        if ( !TextUtils.isEmpty( text ) && !lastSpokenText.equalsIgnoreCase( text )
                && !this.speech.isSpeaking() && PreferenceHelper.isAcneTutorialShown() ) {
            lastSpokenText = text;
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Logs which of the three auto captures is starting, from the number of frames stored so far.
     */
    private void logAutoCapture() {
        if ( isNoFace() ) {
            YMKAcneCamEvent.operation( "auto_captured_1" ).send();
        }
        else if ( isOneFace() ) {
            YMKAcneCamEvent.operation( "auto_captured_2" ).send();
        }
        else if ( isTwoFaces() ) {
            YMKAcneCamEvent.operation( "auto_captured_3" ).send();
        }
    }

    /**
     * Runs on the preview through the kernel: applies demo filter parameters if present, resets
     * effects, sets intensity 50 and the hint flags. The wrapping FilterGroup is built once and
     * reused while it is still the view's filter.
     */
    private void applyOnPreview() {
        cameraSession.runOnPreview( new Runnable() {
            @Override
            public void run() {
                Log.d( "AcneCameraCtrl", "applyOnPreview" );
                CLMakeupLiveFilter filter = cameraSession.getLiveMakeupCtrl().getLiveFilter();
                if ( LiveDemoConfigHelper.getInstance().hasFilterParameters() ) {
                    filter.setParameters( LiveDemoConfigHelper.getInstance().getFilterParameters() );
                }
                cameraSession.getLiveMakeupCtrl().resetEffects();
                cameraSession.getLiveMakeupCtrl().setIntensity( 50 );
                cameraSession.getLiveMakeupCtrl().setFocusHintEnabled( showFocusHint );
                cameraSession.getLiveMakeupCtrl().setGpuHintEnabled( showGpuHint );
                if ( liveFilter != null && liveFilter == cameraView.getFilter() ) {
                    return;
                }
                liveFilter = new FilterGroup() {
                    @Override
                    public void onOutputSizeChanged( int width, int height ) {
                        Log.d( "AcneCameraCtrl", "onOutputSizeChanged width " + width + " height " + height );
                        super.onOutputSizeChanged( width, height );
                        // startAutoCapture cancels shots until the output size reported here is
                        // positive.
                        outputSizeValid = width > 0 && height > 0;
                    }
                };
                liveFilter.addFilter( filter );
                cameraView.setFilter( liveFilter );
            }
        } );
    }

    /**
     * Returns the kernel that owns the live control.
     */
    @Override
    public MakeupCamKernel getCameraSettings() {
        return this.cameraSession;
    }

    @Override
    public ShoppingCartWidget getShoppingCartWidget() {
        return null;
    }

    @Override
    public void setTitle( CharSequence title ) {
    }

    @Override
    public YMKLiveCamEvent.Mode getMode() {
        return YMKLiveCamEvent.Mode.CAMERA;
    }

    @Override
    public void selectTab( int tabIndex ) {
    }

    public boolean isShowing() {
        return false;
    }

    public final boolean isBusy() {
        return false;
    }

    public void refreshUi() {
    }

    public void resetUi() {
    }

    @Override
    public void setShowing(boolean visible) {
    }

    @Override
    public void setLoading(boolean value) {
    }

    @Override
    public void setProgress(int value) {
    }

    @Override
    public void setLookGuid(String lookGuid ) {
    }

    @Override
    public void setResultUri(Uri value) {
    }

    @Override
    public void setLiveMode(boolean value) {
    }

    @Override
    public void setSku(SkuUnit skuUnit , int from) {
    }

    @Override
    public final void openUri(Uri uri) {
    }

    /**
     * Receives applyEffect results; success and failure both do nothing.
     */
    private final class EffectResultCallback extends FutureResultListener<ApplyEffectCtrl.ApplyEffectRequest> {

        private final Class<?> targetClass;

        EffectResultCallback( Class<?> caller ) {
            targetClass = caller;
        }

        @Override
        public void onSuccess(ApplyEffectCtrl.ApplyEffectRequest result) {
            onEffectApplied(result);
        }

        public void onEffectApplied(ApplyEffectCtrl.ApplyEffectRequest request) {
        }

        @Override
        public void onFailure(Throwable t) {
        }
    }

    /**
     * Shows the arrow and frame animation for one side and loops that side's frames at 200 ms
     * each.
     */
    private void updateTurnArrows( boolean showRightArrow ) {
        turnLeftArrow.setVisibility( showRightArrow ? View.GONE : View.VISIBLE );
        turnRightArrow.setVisibility( showRightArrow ? View.VISIBLE : View.GONE );
        turnLeftAnimation.setVisibility( showRightArrow ? View.GONE : View.VISIBLE );
        turnRightAnimation.setVisibility( showRightArrow ? View.VISIBLE : View.GONE );
        if ( showRightArrow ) {
            playFrameAnimation( turnRightAnimation, rightAnimationDir, false, 200 );
        }
        else {
            playFrameAnimation( turnLeftAnimation, leftAnimationDir, false, 200 );
        }
    }

    /**
     * GEA is the rounded mean over all detail frames, while pimple, blackhead and pigmented-mark
     * counts come from the frame shown. The compare button appears for a GEA of 2 or less outside
     * the US.
     */
    private void updateScores() {
        int gea = 0;
        for ( CaptureResult detailFrame : detailFrames ) {
            gea += detailFrame.getAcneResult().getGea();
        }
        gea = Math.round( gea / (float)detailFrames.size() );
        AcneResult result =  detailFrames.get( productIndex ).getAcneResult();
        acneDailyViews[AcneDaily.Score.GEA.ordinal()].setScore( gea );
        acneDailyViews[AcneDaily.Score.PIMPLE.ordinal()].setScore( result.getPimple() );
        acneDailyViews[AcneDaily.Score.BLACKHEAD.ordinal()].setScore( result.getBlackhead() );
        acneDailyViews[AcneDaily.Score.PIGMENTEDMARK.ordinal()].setScore( result.getPigmentedMark() );
        if ( gea <= 2 && !CountrySettings.getCountryCode().equalsIgnoreCase("US") ) {
            compareButton.setVisibility( View.VISIBLE );
        }
        else {
            compareButton.setVisibility( View.GONE );
        }
    }

    /**
     * Enters compare mode: starts the compare view, hides the result views and shows the
     * disclaimer.
     */
    private void showCompare() {
        YMKAcneDiagnosticEvent.operation( "compare" ).send();
        comparing = true;
        compareView.startCompare();
        compareView.setVisibility( View.VISIBLE );
        compareButton.setActivated( true );
        compareGroup.hide();
        compareDisclaimer.setVisibility( View.VISIBLE );
    }

    /**
     * Leaves compare mode and restores the arrows for the current index.
     */
    private void hideCompare() {
        comparing = false;
        compareView.stopCompare();
        compareView.setVisibility( View.INVISIBLE );
        compareButton.setActivated( false );
        compareGroup.show();
        updateArrowVisibility();
        compareDisclaimer.setVisibility( View.GONE );
    }

    /**
     * Arrow visibility from the index: at 0 only next, at 1 both, at 2 only previous; other values
     * leave them unchanged.
     */
    private void updateArrowVisibility() {
        switch ( productIndex ) {
            case 0:
                switchPrevious.setVisibility( View.GONE );
                switchNext.setVisibility( View.VISIBLE );
                break;
            case 1:
                switchPrevious.setVisibility( View.VISIBLE );
                switchNext.setVisibility( View.VISIBLE );
                break;
            case 2:
                switchPrevious.setVisibility( View.VISIBLE );
                switchNext.setVisibility( View.GONE );
                break;
            default:
                break;
        }
    }

    /**
     * Resolves strings through the application context rather than the activity.
     */
    private String getString( int resId ) {
        return Globals.getInstance().getString( resId );
    }

    /**
     * True whenever a camera object is held, even before its preview starts.
     */
    @Override
    public boolean isPreviewing() {
        return camera != null;
    }

    /**
     * Also requires the live control to be ready.
     */
    @Override
    public boolean isCameraReady() {
        return camera != null && LiveMakeupCtrl.checkReady( false, false );
    }

    /**
     * Starts one capture at once, without the countdown.
     */
    @Override
    public void startCapture() {
        captureWhenReady();
    }

    /** The three shots run as one sequence once started; there is nothing to stop half-way. */
    @Override
    public void stopCapture() {
    }
}
