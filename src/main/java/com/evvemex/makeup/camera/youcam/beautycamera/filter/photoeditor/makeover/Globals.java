/*
 * Acts as the application object. attachBaseContext installs multidex. onCreate then sets up crash
 * reporting and logging in every process, returns early in any process other than the main one,
 * and otherwise goes on to wire analytics, networking, notifications, heartbeat work and activity
 * lifecycle callbacks. Later work is deferred: the first created activity calls
 * runPostTaskProcess, which registers a one-shot cloud album backup, and runLazyInitOnce builds
 * LazyInitOnce a single time. The static instance assigned in onCreate backs every static helper
 * that calls getInstance(), so those helpers must not run before that assignment. Beside startup
 * it holds lazily created shared objects (bitmaps, exporter, library view), weak references to
 * activities, a pending-task list drained newest-first, and main-thread posting helpers;
 * releaseAll drops the cached objects.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.VenusModelInitializer;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BcPreferences;
import com.torletro.beautycircle.controller.activity.ConnectionHistoryActivity;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.utility.AccountManagerUtils;
import com.torletro.beautycircle.utility.AdSettings;
import com.torletro.beautycircle.utility.BcSettings;
import com.torletro.beautycircle.utility.PostInitCallbacks;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.Logger;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clrtc.util.DeviceCapability;
import com.torletro.uma.UMA;
import com.torletro.uma.UMAUniqueID;
import com.torletro.uma.countly.session.SessionListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.DeviceIdTable;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.MemoryDumper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.CnNotificationHeartbeat;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.FlushHeartbeat;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.LiveHeartbeat;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.NotificationHeartbeat;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.OneOnOneRemindHeartbeat;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat.YMKTorterraProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BaseConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.renderer.RendererFactories;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.CloudAlbumExporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.masteraccess.Exporter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.libraryview.LibraryView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.push.PushListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SessionMonitor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AdvertisingIdFetcher;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LogBackup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MemoryInfoUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PeriodicTaskRunner;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.StorageMonitor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VersionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.ADUtilsConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.CallingHistoryActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.OneOnOneRemindService;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.OneOnOneUploadRecordService;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraLiveAudienceActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraPostActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFeatures;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationActivityTracker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.facebook.FacebookSdk;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.perfectcorp.rulenotification.NotificationNetworkReceiver;
import com.perfectcorp.rulenotification.RuledNotificationUnit;
import com.perfectcorp.tracking.TrackingUnit;
import com.pf.common.AppContext;
import com.pf.common.DeviceWorkarounds;
import com.pf.common.ReLinker;
import com.pf.common.utility.ComponentUtils;
import com.pf.common.android.DeviceUtils;
import com.pf.common.chrometabs.PfChromeTabs;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.downloader.Config;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.push.PfPush;
import com.pf.common.rx.ErrorHandler;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetTask;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.heartbeat.HeartbeatReceiver;
import com.pf.heartbeat.PfWorkManager;
import com.pf.ymk.engine.EngineItem;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Completable;
import io.reactivex.functions.Action;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class Globals extends Application {
    /**
     * Created in onCreate only when one-on-one calling is supported and the process is the main
     * one; otherwise it stays null.
     */
    public static OneOnOneUploadRecordService.RecordUploader uploadRecordHelper;
    public static boolean isInitialized = false;
    /**
     * Bit flags; bit 0 (value 1) lets onCreate start RuledNotificationUnit. With the default 3
     * that bit is set, since 3 & 1 == 1.
     */
    public static int featureFlags = 3;
    /**
     * Assigned in onCreate right after AppContext.init, so getInstance() and every static helper
     * built on it see null before then.
     */
    private static Globals instance;
    /**
     * Guarded by postTaskLock; once true, runPostTaskProcess returns without taking the lock.
     */
    private static boolean postTaskProcessed = false;
    /**
     * Bound to the main looper, so every Runnable posted through it runs on the main thread
     * whichever thread posted it.
     */
    private static final Handler mainHandler;
    private static final PostInitCallbacks.Callback cloudAlbumBackupCallback;
    private static final Object postTaskLock;
    /**
     * Used as a stack: addPendingTask pushes at index 0 and runPendingTasks pops from index 0, so
     * the newest task runs first.
     */
    private static final List<Runnable> pendingTasks;
    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable state and cannot be shared
     * between threads.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormatter;
    /**
     * Recorded in onCreate, which runs on the main thread, so it holds that thread's priority at
     * startup; it stays 0 in non-main processes because onCreate returns before setting it.
     */
    private int mainThreadPriority;
    private LibraryView libraryView;
    private File imageCacheDir;
    private Exporter exporter;
    /**
     * Each is decoded on first get and then reused; releaseAll recycles them and sets them back to
     * null so the getters decode them again.
     */
    private Bitmap focusFaceBitmap, focusFaceBlueBitmap, pointBitmap, pointBlueBitmap;
    private MakeupItemMetadata makeupItemMetadata;
    /**
     * Stays -1 until setLastBackgroundTime is called; nothing else in this class changes it.
     */
    private long lastBackgroundTime;
    private boolean featureEnabled;
    private com.squareup.leakcanary.RefWatcher refWatcher;
    private Bitmap birdviewBitmap;
    private String pendingTag;
    public List<EngineItem> engines;
    StatusManager statusManager = StatusManager.getInstance();
    /**
     * Weak so the application object does not keep a finished activity alive; get() returns null
     * once the activity has been collected.
     */
    WeakReference<LauncherActivity> launcherActivityRef = new WeakReference<>(null);
    WeakReference<EditViewActivity> editViewActivityRef = new WeakReference<>(null);
    @Deprecated
    private final Map<Globals.ActivityType, WeakReference<Activity>> activityByType = new EnumMap<>(Globals.ActivityType.class);
    public long pendingTimestamp = -1L;
    public int cachedValue = -2;

    public Globals() {
        this.lastBackgroundTime = -1L;
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Initialised before the first begin call, at the earliest hook the application gets.
        TraceLogger.init();
        TraceLogger.TraceSection trace = TraceLogger.begin("YMKGlobals", "attachBaseContext");
        TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", "super.attachBaseContext");
        super.attachBaseContext(context);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "MultiDex.install");
        // Must come after super.attachBaseContext, which gives the application its base context,
        // and before any class from a secondary dex file is loaded, which is why it runs here
        // rather than in onCreate.
        MultiDex.install(this);
        section.close();
        trace.close();
    }

    /**
     * Returns null when no address has been stored under "FeedbackEmail"; onCreate then leaves the
     * Crashlytics user email unset.
     */
    public static String getFeedbackEmail() {
        return BcPreferences.get().getString("FeedbackEmail", null);
    }

    private void enableStrictMode() {
        // Called only in debug builds; every detected thread or VM violation is logged, not made
        // fatal.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
    }

    @Override
    public void onCreate() {
        TraceLogger.TraceSection trace = TraceLogger.begin("YMKGlobals", "onCreate");
        TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", "LogBackup.init");
        // Log backup, activity lifecycle tracing and the consultation tracker are registered
        // before super.onCreate, so they cover everything that follows.
        LogBackup.init(this);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "Log.traceActivityLifecycles");
        Log.traceActivityLifecycles(this);
        ConsultationActivityTracker.register(this);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "ConnectionHistoryActivity.setTimeBase");
        ConnectionHistoryActivity.setTimeBase(System.currentTimeMillis());
        section.close();
        section = TraceLogger.begin("YMKGlobals", "super.onCreate");
        super.onCreate();
        section.close();
        section = TraceLogger.begin("YMKGlobals", "PfCommons.init");
        // AppContext has to be ready before instance is published and before AppContext.isDebug is
        // read just below.
        AppContext.init(this, Arrays.asList("drmem", "venus", "athena"));
        section.close();
        instance = this;
        // Debug builds pass 1000 to NetTask.configure, release builds 100.
        NetTask.configure(AppContext.isDebug() ? 1000 : 100);
        if (AppContext.isDebug()) {
            this.enableStrictMode();
        }

        UMA.setEnabled(!BcSettings.isUmaDisabled());
        section = TraceLogger.begin("YMKGlobals", "UMAUniqueID.setAccountManagerStore");
        // UmaIdStore reads getInstance(), which was assigned a few lines above, so this
        // registration must not move before that assignment.
        UMAUniqueID.setAccountManagerStore(new Globals.UmaIdStore());
        section.close();
        Log.setDebuggable(AppContext.isDebug());
        if (AppContext.isDebug()) {
            section = TraceLogger.begin("YMKGlobals", "Fabric.with");
            // Debug builds register the Crashlytics kit with its core disabled, so crashes are not
            // reported.
            Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(true).build()).build());
            section.close();
        } else {
            section = TraceLogger.begin("YMKGlobals", "ReLinker.loadLibrary");
            // Release builds load the native library before CrashlyticsNdk is registered with
            // Fabric.
            ReLinker.loadLibrary("crashlytics");
            section.close();
            section = TraceLogger.begin("YMKGlobals", "Fabric.with");
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
            section.close();
            // The user identifier is looked up on an io thread so onCreate does not wait for it;
            // only completion is observed.
            Completable.fromAction((Action) () -> {
                this.setCrashlyticsUserIdentifier();
            }).subscribeOn(Schedulers.io()).subscribe(RxActions.emptyAction());
            section = TraceLogger.begin("YMKGlobals", "getFeedbackEmail");
            String feedbackEmail = getFeedbackEmail();
            section.close();
            if (!TextUtils.isEmpty(feedbackEmail)) {
                Crashlytics.setUserEmail(feedbackEmail);
            }

            // Release builds keep DEBUG-level logging, copy log lines to Crashlytics, and give
            // Fabric's logger the same level.
            Log.setLogLevel(android.util.Log.DEBUG);
            Log.addPrinter(Log.Printers.CRASHLYTICS);
            section = TraceLogger.begin("YMKGlobals", "Fabric.getLogger().setLogLevel");
            Fabric.getLogger().setLogLevel(Log.getLogLevel());
            section.close();
        }

        section = TraceLogger.begin("YMKGlobals", "isMainProcess");
        // Any process other than the main one stops here with crash reporting and logging set up
        // but none of the later services.
        boolean mainProcess = isMainProcess();
        section.close();
        if (!mainProcess) {
            return;
        }
        section = TraceLogger.begin("YMKGlobals", "Config.setTimeoutSequence");
        // Downloader connect and read timeouts come from ABTestController.
        Config.INSTANCE.setTimeoutSequence(ABTestController.getConnectTimeoutSequence(), ABTestController.getReadTimeoutSequence());
        section.close();
        section = TraceLogger.begin("YMKGlobals", "installHttpResponseCache");
        // Installs a 10 MB HTTP response cache under the name "http".
        NetworkTaskManager.installHttpResponseCache("http", 10L, CapacityUnit.MBS);
        section.close();
        if (CameraFeatures.isOneOnOneSupported()) {
            section = TraceLogger.begin("YMKGlobals", "OneOnOne init");
            // DoNetworkManager gets a logger only when the A/B setting enables one-on-one logging;
            // it is enabled either way once one-on-one is supported.
            if (ABTestController.getOneToOneLog() == ABTestController.OneToOneLog.ENABLE) {
                DoNetworkManager.setLogger(Logger.create(AppContext.getContext(), 0));
            }

            DoNetworkManager.setEnabled(true);
            DeviceCapability.init(AppContext.getContext(), R.raw.devices_list);
            BcLib.setFeatureIds(new int[]{1});
            uploadRecordHelper = new OneOnOneUploadRecordService.RecordUploader();
            section.close();
        }

        section = TraceLogger.begin("YMKGlobals", "PfChromeTabs.init");
        PfChromeTabs.init(this);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "LeakCanary.install");
        this.refWatcher = com.squareup.leakcanary.LeakCanary.install(this);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "QuickLaunchPreferenceHelper.copyFromPreferenceHelperSince5_21()");
        QuickLaunchPreferenceHelper.copyFromPreferenceHelperSince5_21();
        section.close();
        section = TraceLogger.begin("YMKGlobals", "initGpsSetting");
        initGpsSetting();
        section.close();
        this.logAppStartupInfo();
        section = TraceLogger.begin("YMKGlobals", "CLFlurryAgentHelper.init");
        CLFlurryAgentHelper.init(this);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "CLFlurryAgentHelper.registerListener");
        // Every session event from CLFlurryAgentHelper reaches each of the five listeners through
        // this one composite.
        SessionListener.Composite sessionListeners = new SessionListener.Composite(Arrays.asList(new SessionListener[]{CLFlurryEvent.sessionListener,
                TrackingUnit.sessionListener, new ConsultationModeUnit.SessionLocationReporter(), new SessionMonitor(), new LauncherFragment.LaunchSessionListener()}));
        CLFlurryAgentHelper.registerListener(sessionListeners);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "setupIdTable");
        this.setupIdTable();
        section.close();
        // Rule-based notifications start only when the preference allows them, the device is not
        // an emulator or automated test, and bit 0 of featureFlags is set. If the preference,
        // emulator or test check fails, NotificationNetworkReceiver is disabled instead; if only
        // the flag bit is clear, neither happens.
        if (!QuickLaunchPreferenceHelper.isRuleNotificationDisabled() && !DeviceUtils.isEmulator() && !DeviceUtils.isAutomatedTest()) {
            boolean ruledNotificationEnabled;
            ruledNotificationEnabled = (featureFlags & 1) == 1;
            if (ruledNotificationEnabled) {
                section = TraceLogger.begin("YMKGlobals", "RuledNotificationUnit.init");
                Log.d("YMKGlobals", "RuledNotificationUnit.init");
                RuledNotificationUnit.init();
                section.close();
            }
        } else {
            Log.d("YMKGlobals", "disableRuleBasedReceiver");
            this.disableRuleBasedReceiver();
        }

        section = TraceLogger.begin("YMKGlobals", "registerPushListener");
        // Runs whether or not RuledNotificationUnit was started above.
        this.registerPushListener();
        section.close();
        Completable.fromAction((Action) () -> {
            startStorageMonitor();
        }).subscribeOn(Schedulers.io()).subscribe(RxActions.emptyAction());
        // Post-init work waits for the first activity creation instead of running here.
        this.registerActivityLifecycleCallbacks(new Globals.ActivityCreatedListener());
        section = TraceLogger.begin("YMKGlobals", "BcLib.setMainPageClass");
        BcLib.setMainPageClass(LauncherActivity.class);
        BcLib.setPostPageClass(CameraPostActivity.class);
        BcLib.setLivePageClass(CameraLiveAudienceActivity.class);
        BcLib.setCallHistoryPageClass(CallingHistoryActivity.class);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "LauncherActivity.initBottomBarConfiguration");
        LauncherActivity.initBottomBarConfiguration();
        section.close();
        section = TraceLogger.begin("YMKGlobals", "GPUImageRenderer.setDefaultFactory");
        GPUImageRenderer.setDefaultFactory(RendererFactories.DEFAULT);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "registerActivityLifecycleCallbacks(new MemoryWatcher)");
        // Logs memory usage every 5 seconds; the runner is also registered for activity lifecycle
        // events.
        Application.ActivityLifecycleCallbacks memoryWatcher = new PeriodicTaskRunner.Builder(new PeriodicTaskRunner.NamedTask("MemoryWatcher", () -> logMemoryUsage()), 5L, TimeUnit.SECONDS).buildAndStart();
        this.registerActivityLifecycleCallbacks(memoryWatcher);
        section.close();
        Completable.fromAction((Action) () -> {
            this.registerSkuLifecycleCallbacks();
        }).subscribeOn(Schedulers.io()).subscribe(RxActions.emptyAction());
        // Uses the same emulator and automated-test gating as rule notifications; when it fails,
        // HeartbeatReceiver is disabled instead of starting the work manager.
        if (!QuickLaunchPreferenceHelper.isHeartbeatDisabled() && !DeviceUtils.isEmulator() && !DeviceUtils.isAutomatedTest()) {
            Log.d("YMKGlobals", "initHeartbeatService");
            section = TraceLogger.begin("YMKGlobals", "initHeartbeatService");
            initHeartbeatService();
            section.close();
        } else {
            Log.d("YMKGlobals", "disableHeartbeatServiceReceiver");
            disableHeartbeatReceiver();
        }

        section = TraceLogger.begin("YMKGlobals", "setupRxJavaErrorHandler");
        setupRxJavaErrorHandler();
        section.close();
        section = TraceLogger.begin("YMKGlobals", "configMemoryDumper");
        configMemoryDumper();
        section.close();
        section = TraceLogger.begin("YMKGlobals", "IAPInfo.sAdEnableChecker");
        AdSettings.setAdEnableChecker(IAPInfo.sAdEnableChecker);
        section.close();
        section = TraceLogger.begin("YMKGlobals", "getMainThreadPriority");
        // Process.myTid() is the calling thread's id, which here is the main thread.
        this.mainThreadPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        section.close();
        // Notification channels exist from API 26, so earlier versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Completable.fromAction((Action) () -> {
                createDefaultNotificationChannel();
            }).subscribeOn(Schedulers.io()).subscribe(RxActions.emptyAction());
        }

        trace.close();
    }

    /**
     * Runs on an io thread from onCreate; the throws clause lets it be wrapped in an Action.
     */
    private void setCrashlyticsUserIdentifier() throws Exception {
        TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", "Crashlytics.setUserIdentifier");
        Crashlytics.setUserIdentifier(UMAUniqueID.getId(this.getApplicationContext()));
        section.close();
    }

    private void sendUmaIdToFlurry() throws Exception {
        // Called from setupIdTable on an io thread.
        DeviceIdTable.setUmaId(UMAUniqueID.getId(this));
    }

    public static String getFilesDirPath() {
        return getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getCacheDirPath() {
        return getInstance().getCacheDir().getAbsolutePath();
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable; the internal files
     * directory path is used then, so callers get a path instead of null.
     */
    public static String getExternalFilesDirPath() {
        File externalFilesDir = getInstance().getExternalFilesDir(null);
        return externalFilesDir != null ? externalFilesDir.getAbsolutePath() : getFilesDirPath();
    }

    public static String getExternalCacheDirPath() {
        // Same fallback as getExternalFilesDirPath, to the internal cache directory.
        File externalCacheDir = getInstance().getExternalCacheDir();
        return externalCacheDir != null ? externalCacheDir.getAbsolutePath() : getCacheDirPath();
    }

    private void registerPushListener() {
        // The same PushListener instance serves both RuledNotificationUnit and PfPush.
        PushListener listener = new PushListener();
        RuledNotificationUnit.setPushListener(listener);
        // RuledNotificationUnit is enabled or disabled here from the notification preference.
        RuledNotificationUnit.setEnabled(!PreferenceHelper.isNotificationDisabled());
        TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", "PfPush.register");
        PfPush.Listener.Composite pushListeners = new PfPush.Listener.Composite(Collections.singletonList(listener));
        PfPush.register(this, pushListeners);
        section.close();
    }

    private static void initGpsSetting() {
        // An empty version history on API 22 stores GPS as enabled, while on API 23 or later
        // nothing is stored. With history "5.10.0;5.16.2" and no stored setting, isVersionAtLeast
        // gives true and true is stored. An existing setting is never overwritten.
        if (QuickLaunchPreferenceHelper.getVersionHistories().isEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                QuickLaunchPreferenceHelper.setGpsEnabled(true);
            }
        } else {
            boolean hasGpsSetting = QuickLaunchPreferenceHelper.hasGpsSetting();
            boolean gpsEnabled = hasGpsSetting ? QuickLaunchPreferenceHelper.isGpsEnabled() : isVersionAtLeast();
            if (!hasGpsSetting) {
                QuickLaunchPreferenceHelper.setGpsEnabled(gpsEnabled);
            }
        }

    }

    // Whether the last entry of the version history is 5.16.0 or later.
    private static boolean isVersionAtLeast() {
        String histories = QuickLaunchPreferenceHelper.getVersionHistories();
        int lastIndex = histories.lastIndexOf(";");
        // Example: "5.10.0;5.16.2" has its last ";" at index 6, so start is 7 and "5.16.2" is
        // parsed. A history with no ";" is parsed whole.
        int start = lastIndex > 0 ? lastIndex + 1 : 0;
        String lastVersion = histories.substring(start);
        VersionUtils.Version version = VersionUtils.parseVersion(lastVersion);
        // Compares major first, then minor, against 5.16.0. Every patch of 5.16 is 5.16.0 or
        // later, so the patch number does not need to be compared.
        return version.major != 5 ? version.major > 5 : version.minor >= 16;
    }

    private static void setupRxJavaErrorHandler() {
        // Undelivered RxJava errors, such as failures of the fire-and-forget Completables
        // subscribed with only a completion action, go to ErrorHandler instead of RxJava's default
        // of passing them to the thread's uncaught exception handler.
        RxJavaPlugins.setErrorHandler(new ErrorHandler());
    }

    public static void runPostTaskProcess() {
        // First check skips the lock after the body has run once; the second check, inside the
        // lock, stops two threads that both passed the first check from both running it.
        // BcLib.getInstance() is called before the backup callback is registered.
        if (!postTaskProcessed) {
            synchronized (postTaskLock) {
                if (!postTaskProcessed) {
                    postTaskProcessed = true;
                    Log.w("YMKGlobals", "postTaskProcess");
                    BcLib.getInstance();
                    PostInitCallbacks.register(cloudAlbumBackupCallback);
                }
            }
        }

    }

    private static boolean isMainProcess() {
        try {
            return AppContext.isMainProcess();
        } catch (AssertionError e) {
            Log.w("YMKGlobals", "isMainProcess", e);
            return true;
        }
    }

    public static void initHeartbeatService() {
        // China store builds use CnNotificationHeartbeat in place of NotificationHeartbeat; the
        // other three providers are the same in both lists.
        boolean isChina = StoreProvider.CURRENT.isChina();
        List<PfWorkManager.Provider> providers;
        if (isChina) {
            providers = Arrays.asList(new PfWorkManager.Provider[]{new LiveHeartbeat(), new FlushHeartbeat(), new YMKTorterraProvider(), new CnNotificationHeartbeat()});
        } else {
            providers = Arrays.asList(new PfWorkManager.Provider[]{new LiveHeartbeat(), new FlushHeartbeat(), new YMKTorterraProvider(), new NotificationHeartbeat()});
        }

        // PfWorkManager.init has to precede getInstance below.
        PfWorkManager.init(providers);
        // The one-on-one reminder is added while OneOnOneRemindService is enabled, and otherwise
        // removed by its data type.
        if (OneOnOneRemindService.isEnabled()) {
            PfWorkManager.getInstance().add(new OneOnOneRemindHeartbeat());
        } else {
            PfWorkManager.getInstance().remove(PfWorkManager.DataType.ONE_ON_ONE_REMIND);
        }

    }

    public static void stopHeartbeatService() {
        // Disables the heartbeat receiver, then cancels all scheduled work.
        disableHeartbeatReceiver();
        PfWorkManager.cancelAll();
    }

    private static void disableHeartbeatReceiver() {
        ComponentUtils.disableComponent(getInstance(), HeartbeatReceiver.class);
    }

    private void disableRuleBasedReceiver() {
        ComponentUtils.disableComponent(this, NotificationNetworkReceiver.class);
    }

    public static Completable delayCompletable(int delay) {
        // Nothing runs until the returned Completable is subscribed; the backup then starts on the
        // computation scheduler, and delay is forwarded to setDelay unchanged
        // (cloudAlbumBackupCallback passes 5000).
        return Completable.fromAction((Action) () -> {
            uploadCloudAlbum(delay);
        }).subscribeOn(Schedulers.computation());
    }

    private static void uploadCloudAlbum(int delay) throws Exception {
        String customFolder = Exporter.getCustomFolder();
        // Backs up the default export folder, plus the custom folder when one is set.
        ImmutableList<String> folders = !StringUtils.isNullOrEmpty(customFolder) ? ImmutableList.of(Exporter.getDefaultFolder(), customFolder) : ImmutableList.of(Exporter.getDefaultFolder());
        // Backup type is read from BcPreferences and defaults to 1 when none is stored.
        int backupType = BcPreferences.get().getInt("CloudAlbumServiceBackupType", 1);
        BcLib.getInstance().cloudAlbumBackup().setAutoBackup(true).setBackupType(backupType).setFolders(Iterables.toArray(folders, String.class))
                .setExporter(CloudAlbumExporter.getInstance()).setExportFolder(Exporter.getExportFolder()).setDelay((long) delay).start();
        // Each call registers one more listener on cloudAlbumNotifier.
        RefreshManager.cloudAlbumNotifier.addListener(bundle -> {
            onCloudAlbumEvent(bundle);
        });
    }

    private static void onCloudAlbumEvent(Bundle bundle) {
        // A null bundle throws. Enum.valueOf throws NullPointerException when the type string is
        // missing and IllegalArgumentException when it names no constant. Only UploadSuccess is
        // acted on.
        if (bundle == null) {
            throw new RuntimeException("param should not be null");
        }
        if (RefreshManager.CloudAlbumEventType.valueOf(bundle.getString("CloudAlbumEventType"))
                == RefreshManager.CloudAlbumEventType.UploadSuccess) {
            // Deletion is handed to AppContext.post rather than done on the notifier's thread.
            AppContext.post(() -> {
                handleUploadedMd5(bundle);
            });
        }
    }

    private static void handleUploadedMd5(Bundle bundle) {
        // Deletes the local export named by the uploaded file's MD5; a bundle without "MD5" is
        // ignored.
        String md5 = bundle.getString("MD5");
        if (md5 != null) {
            CloudAlbumExporter.deleteFilesByName(md5);
        }

    }

    private static void startStorageMonitor() throws Exception {
        TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", "StorageMonitor.startWatchingExternalStorage");
        StorageMonitor.getInstance().startWatchingExternalStorage();
        section.close();
    }

    private static void logMemoryUsage() {
        // Runs every 5 seconds from the MemoryWatcher task.
        MemoryInfoUtility.logMemoryUsage();
        Log.d("MemoryWatcher", MemoryInfoUtility.buildMemorySummary());
    }

    private void registerSkuLifecycleCallbacks() throws Exception {
        TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", "registerActivityLifecycleCallbacks(new SkuManager activity lifecycle monitor)");
        // Called on an io thread from onCreate, so these callbacks may be registered after the
        // first activity events.
        this.registerActivityLifecycleCallbacks(SkuManager2.getLifecycleCallbacks());
        section.close();
    }

    private static void createDefaultNotificationChannel() throws Exception {
        TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", "getDefaultNotificationChannel");
        AppContext.getDefaultNotificationChannel();
        section.close();
    }

    public static Integer getDeviceInfoInt() {
        // Only a positive stored value counts as cached; 0 or less triggers a fresh lookup.
        // Example: stored 0 and DeviceUtils returns 3, so 3 is stored and returned, and the next
        // call returns 3 from the preference. A null lookup is returned without being stored, so
        // callers must handle null.
        int cached = QuickLaunchPreferenceHelper.getDeviceInfo();
        if (cached > 0) {
            return cached;
        } else {
            Integer deviceInfo = DeviceUtils.getDeviceInfo();
            if (deviceInfo != null) {
                QuickLaunchPreferenceHelper.setDeviceInfo(deviceInfo);
            }

            return deviceInfo;
        }
    }

    private void logAppStartupInfo() {
        Log.d("YMKGlobals", "Application onCreate");
        Log.d("YMKGlobals", this.getMemoryInfo());
        Log.d("YMKGlobals", "Version Histories: " + QuickLaunchPreferenceHelper.getVersionHistories());
        Log.d("YMKGlobals", "MANUFACTURER=" + Build.MANUFACTURER + ", MODEL=" + Build.MODEL);
    }

    private String getMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService("activity");
        // maxMemory is in bytes, while the memory classes are in megabytes.
        return activityManager != null ? "maxMemory=" + Runtime.getRuntime().maxMemory() + ", MemoryClass=" + activityManager.getMemoryClass() + ", LargeMemoryClass=" + activityManager.getLargeMemoryClass() : "Failed to get memory info by getting activity manager return null";
    }

    private static void configMemoryDumper() {
        // Debug builds only, and only when MemoryConfig.json exists in the config folder. A config
        // that loads as null keeps the current settings, but the dump still runs.
        if (AppContext.isDebug()) {
            File configFile = new File(BaseConfigHelper.configFolderPath + "MemoryConfig.json");
            if (configFile.exists()) {
                MemoryDumper.Config config = MemoryDumper.loadConfig(configFile);
                if (config != null) {
                    MemoryDumper.INSTANCE.setConfig(config);
                }

                MemoryDumper.INSTANCE.dump("YMKGlobals", "onCreate");
            }
        }

    }

    private void setupIdTable() {
        // Two independent lookups: the UMA id goes out on an io thread, and the advertising id
        // arrives through a future callback on the AsyncTask pool.
        Completable.fromAction((Action) () -> {
            this.sendUmaIdToFlurry();
        }).subscribeOn(Schedulers.io()).subscribe(RxActions.emptyAction());
        FutureBinder.addCallback(AdvertisingIdFetcher.fetchAdvertisingId(), new FutureResultListener<String>() {
            void sendAdvertisingId(String advertisingId) {
                DeviceIdTable.setAdvertisingId(advertisingId);
            }

            @Override
            public void onSuccess(String advertisingId) {
                this.sendAdvertisingId(advertisingId);
            }

            @Override
            public void onFailure(Throwable e) {
                // A failed fetch is only logged, so setAdvertisingId is not called for this
                // launch.
                Log.e("YMKIdTableEvent", "AdvertisingIdFetcher#fetch", e);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void runLazyInitOnce() {
        // Loading LazyInitOnce runs its constructor once per process; later calls only return the
        // existing instance.
        LazyInitOnce.getInstance();
    }

    public static Globals getInstance() {
        return instance;
    }

    /**
     * Synchronized on the application object; the view is created once and reused until releaseAll
     * sets it to null.
     */
    public synchronized LibraryView getLibraryView() {
        if (this.libraryView == null) {
            this.libraryView = new LibraryView(this);
        }

        return this.libraryView;
    }

    public synchronized String getImageCacheDir() {
        // The cached directory is checked on every call, so one deleted from outside (for example
        // by clearing the cache) is built again under getCacheDir().
        if (this.imageCacheDir != null && !this.imageCacheDir.exists()) {
            this.imageCacheDir = null;
        }

        if (this.imageCacheDir != null) {
            return this.imageCacheDir.getAbsolutePath();
        } else {
            File cacheDir = this.getCacheDir();
            if (cacheDir == null) {
                // Returns null when there is no cache directory or the File cannot be created.
                return null;
            } else {
                String path = cacheDir.getAbsolutePath() + "/imagecache/";

                try {
                    this.imageCacheDir = new File(path);
                } catch (IllegalArgumentException e) {
                    return null;
                }

                if (!this.imageCacheDir.exists()) {
                    this.imageCacheDir.mkdir();
                }

                // The returned path has no trailing "/", because File normalises the trailing
                // separator away.
                return this.imageCacheDir.getAbsolutePath();
            }
        }
    }

    public synchronized Exporter getExporter() {
        // Created on first use and reused until releaseAll sets it to null.
        if (this.exporter == null) {
            this.exporter = new Exporter();
        }

        return this.exporter;
    }

    public void setLauncherActivity(LauncherActivity activity) {
        this.launcherActivityRef = new WeakReference<>(activity);
    }

    public EditViewActivity getEditViewActivity() {
        return this.editViewActivityRef.get();
    }

    public void setEditViewActivity(EditViewActivity activity) {
        this.editViewActivityRef = new WeakReference<>(activity);
    }

    public void setPendingTag(String pendingTag) {
        this.pendingTag = pendingTag;
    }

    public String getPendingTag() {
        return this.pendingTag;
    }

    @Deprecated
    public void putActivity(Globals.ActivityType type, Activity activity) {
        this.activityByType.put(type, new WeakReference<>(activity));
    }

    @Deprecated
    public Activity getActivity(Globals.ActivityType type) {
        // No entry gives null. Otherwise the activity is returned only when PermissionChecker
        // passes it; if not, the entry is removed and null is returned.
        WeakReference<Activity> reference = this.activityByType.get(type);
        if (reference == null) {
            return null;
        } else {
            Activity activity = reference.get();
            if (PermissionChecker.check(activity).pass()) {
                return activity;
            } else {
                this.activityByType.remove(type);
                return null;
            }
        }
    }

    public Bitmap getFocusFaceBitmap() {
        if (this.focusFaceBitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The drawable is treated as 480 dpi and scaled to the screen, scaling by
            // density*160/480. Example: density 2.0 gives a target of 320, so the bitmap is 2/3 of
            // its decoded size; density 3.0 leaves it unscaled.
            options.inScaled = true;
            options.inDensity = 480;
            options.inTargetDensity = (int) (this.getResources().getDisplayMetrics().density * 160.0F);
            this.focusFaceBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.focus_face, options);
        }

        return this.focusFaceBitmap;
    }

    public Bitmap getFocusFaceBlueBitmap() {
        if (this.focusFaceBlueBitmap == null) {
            // Decoded with default options, so the resource's own density scaling applies, unlike
            // getFocusFaceBitmap.
            this.focusFaceBlueBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.focus_face_blue);
        }

        return this.focusFaceBlueBitmap;
    }

    public Bitmap getPointBitmap() {
        if (this.pointBitmap == null) {
            this.pointBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.point_s);
        }

        return this.pointBitmap;
    }

    public Bitmap getPointBlueBitmap() {
        if (this.pointBlueBitmap == null) {
            this.pointBlueBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.point_blue_s);
        }

        return this.pointBlueBitmap;
    }

    public MakeupItemMetadata getMakeupItemMetadata() {
        return this.makeupItemMetadata;
    }

    public long getLastBackgroundTime() {
        return this.lastBackgroundTime;
    }

    public void setLastBackgroundTime(long time) {
        this.lastBackgroundTime = time;
    }

    public static void addPendingTask(Runnable task) {
        // Example: adding A then B leaves [B, A], so B runs before A.
        pendingTasks.add(0, task);
    }

    public static void removePendingTask(Runnable task) {
        pendingTasks.remove(task);
    }

    public static void runPendingTasks() {
        // Loops until empty, so a task added while draining also runs. Then the pending tag is
        // cleared, which needs instance to be set.
        while (!pendingTasks.isEmpty()) {
            pendingTasks.remove(0).run();
        }

        getInstance().setPendingTag(null);
    }

    public static void addTrackedActivity(Activity activity) {
        // The set holds activities weakly, so a collected activity drops out by itself; remove
        // only stops an activity being counted earlier.
        Workarounds.activities.add(activity);
    }

    public static void removeTrackedActivity(Activity activity) {
        Workarounds.activities.remove(activity);
    }

    public static boolean isLastActiveActivity(Activity activity) {
        // True when every other tracked activity is finishing, or when none are tracked. Example:
        // tracked {A, B}, with B finishing, asked about A, gives true.
        for (Activity tracked : Workarounds.activities) {
            if (tracked != activity && !tracked.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    public static String getAppVersionName() {
        // Stays "" when the package lookup fails.
        String versionName = "";

        try {
            versionName = getInstance().getApplicationContext().getPackageManager().getPackageInfo(getInstance().getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("YMKGlobals", "Could not get versionName name.", e);
        }

        return versionName;
    }

    public static NetworkFeedback.FeedbackConfig getFeedbackConfig() {
        Context context = getInstance().getApplicationContext();
        // Returns null when there is no application context; product and version are fixed
        // strings, the rest comes from the device and preferences.
        if (context == null) {
            return null;
        } else {
            NetworkFeedback.FeedbackConfig config = new NetworkFeedback.FeedbackConfig();
            config.apiUri = YMKNetworkAPI.getFeedbackUri();
            config.product = "Face Makeup Camera ";
            config.version = "1.0";
            config.sr = Value.getScreenResolution(context);
            config.hwid = Value.getHardwareId(context);
            config.phoneid = Value.getPhoneId();
            config.appversion = Value.getAppVersion();
            config.versionUpgradeHistory = QuickLaunchPreferenceHelper.getVersionHistories();
            config.osVersionUpgradeHistory = QuickLaunchPreferenceHelper.getOsVersionHistories();
            config.umaid = UMAUniqueID.getId(context);
            config.deviceMemory = MemoryInfoUtility.getTotalMemoryText();
            return config;
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the Runnable runs before this method returns; from any other thread
        // it is queued and runs later, so callers must not rely on either order.
        if (isMainThread()) {
            runnable.run();
        } else {
            postToMainThread(runnable);
        }

    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static boolean postToMainThread(Runnable runnable) {
        // Returns false when the main looper is quitting and the Runnable was not queued.
        return mainHandler.post(runnable);
    }

    public static boolean postToMainThreadDelayed(Runnable runnable, long delayMillis) {
        return mainHandler.postDelayed(runnable, delayMillis);
    }

    public static void removeMainThreadCallback(Runnable runnable) {
        // Removes every pending post of this exact Runnable object, so callers must pass the same
        // instance they posted.
        mainHandler.removeCallbacks(runnable);
    }

    public Bitmap getBirdviewBitmap() {
        if (this.birdviewBitmap == null) {
            this.birdviewBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.birdview_curcolor);
        }

        return this.birdviewBitmap;
    }

    public void recycleBirdviewBitmap() {
        // After recycling, the field is cleared so the next getBirdviewBitmap decodes a fresh
        // bitmap instead of returning a recycled one.
        if (this.birdviewBitmap != null) {
            this.birdviewBitmap.recycle();
        }

        this.birdviewBitmap = null;
    }

    public static boolean isExternalStorageWritable() {
        try {
            String state = Environment.getExternalStorageState();
            Log.d("YMKGlobals", "getExternalStorageState: " + state);
            // Only "mounted" counts; read-only and every other state, or any exception, give
            // false.
            if ("mounted".equals(state)) {
                return true;
            }
        } catch (Throwable e) {
            Log.e("YMKGlobals", "isExternalStorageWritable exception", e);
        }

        return false;
    }

    public static boolean isDeviceUnsupported() {
        JSONObject config = null;
        InputStream stream = null;
        try {
            stream = getInstance().getApplicationContext().getAssets().open("AppConfig/Config.json");
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            String json = new String(buffer, StandardCharsets.UTF_8);
            config = new JSONObject(json);
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e("YMKGlobals", "isDeviceInUnSupportedList() error, e=" + (message == null ? "Unknown error" : message));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }

        boolean unsupported = false;
        try {
            // A missing or unparsable config, or an "UnsupportedList" that is not a JSON object,
            // means the device counts as supported.
            if (config == null) {
                Log.e("YMKGlobals", "isDeviceInUnSupportedList() error, jsonObject is null");
                return false;
            }
            Object list = config.get("UnsupportedList");
            if (!(list instanceof JSONObject)) {
                Log.e("YMKGlobals", "isDeviceInUnSupportedList() error, can't find UnsupportedList");
                return false;
            }
            JSONObject unsupportedList = (JSONObject) list;
            // Keys are lowercased with Locale.US and trimmed, and tried in order: brand_device,
            // manufacturer_device, unknown_device. Example: brand " BrandX" and device "Model1"
            // give "brandx_model1" first. Only the key's presence matters, not its value.
            String brand = Build.BRAND.toLowerCase(Locale.US).trim();
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
            String device = Build.DEVICE.toLowerCase(Locale.US).trim();
            String key = brand + "_" + device;
            Log.d("YMKGlobals", "isDeviceInUnSupportedList(), info. key=" + key);
            if (unsupportedList.has(key)) {
                unsupported = true;
            } else {
                key = manufacturer + "_" + device;
                Log.d("YMKGlobals", "isDeviceInUnSupportedList(), info. key=" + key);
                if (unsupportedList.has(key)) {
                    unsupported = true;
                } else {
                    key = "unknown_" + device;
                    Log.d("YMKGlobals", "isDeviceInUnSupportedList(), info. key=" + key);
                    if (unsupportedList.has(key)) {
                        unsupported = true;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("YMKGlobals", "isDeviceInUnSupportedList() error, e" + e.getMessage());
        }
        return unsupported;
    }

    public boolean isFeatureEnabled() {
        return this.featureEnabled;
    }

    public void setFeatureEnabled(boolean featureEnabled) {
        this.featureEnabled = featureEnabled;
    }

    public static com.squareup.leakcanary.RefWatcher getRefWatcher() {
        // Null in non-main processes, because onCreate returns before LeakCanary is installed
        // there.
        return getInstance().refWatcher;
    }

    public static int getMainThreadPriority() {
        return getInstance().mainThreadPriority;
    }

    static {
        dateFormatter = new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return this.createFormatter();
            }

            protected SimpleDateFormat createFormatter() {
                // Built lazily on each thread's first get, with the locale LocaleUtils gives at
                // that moment.
                return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", LocaleUtils.getLocale());
            }
        };
        // Starts the cloud album backup the first time it is called.
        cloudAlbumBackupCallback = new PostInitCallbacks.Callback() {
            // getAndSet makes the first onPostInit the only one that subscribes, even if several
            // run at once.
            private final AtomicBoolean triggered = new AtomicBoolean(false);

            @Override
            public void onPostInit() {
                if (!this.triggered.getAndSet(true)) {
                    Globals.delayCompletable(5000).subscribe(RxActions.emptyAction());
                }

            }
        };
        postTaskLock = new Object();
        pendingTasks = Collections.synchronizedList(new LinkedList<>());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holds the weakly keyed set of tracked activities and device-specific setup helpers.
     */
    private static final class Workarounds {
        private static final Set<Activity> activities = Collections.newSetFromMap(new java.util.WeakHashMap<>());

        static void ofSamsungS3miniBug() {
            DeviceWorkarounds.applySamsungS3miniFix();
        }

        static Executor createFacebookExecutor() {
            // Named single-thread executor, so the Facebook SDK's background work runs one task at
            // a time on its own thread.
            return Executors.newSingleThreadExecutor(ThreadFactories.named("ForFacebook"));
        }
    }

    @Deprecated
    public enum ActivityType {
        More,
        Notice,
        ExtraDownload,
        ExtraDownloadCategory,
        Recommendation,
        BeautyTipCategory,
        BeautyTipFilm,
        BeautyTipOneFilm,
        MakeupCategory,
        CostumeLooks,
        WebViewer,
        EditView,
        SINGLE_TOP_WEB_VIEWER
    }

    /**
     * Holder pattern: the JVM runs INSTANCE's initialiser under its class-initialisation lock on
     * first access, so the constructor body runs exactly once per process even with concurrent
     * callers.
     */
    private static final class LazyInitOnce {
        static final LazyInitOnce INSTANCE = new LazyInitOnce();

        static LazyInitOnce getInstance() {
            return INSTANCE;
        }

        private LazyInitOnce() {
            TraceLogger.TraceSection trace = TraceLogger.begin("YMKGlobals", " - construct LazyInitOnce");
            TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", " - QuickLaunchPreferenceHelper.increaseAdPresentSessionTimes");
            section.close();
            boolean upgraded = false;
            // Version preferences are loaded before the current version is appended to the
            // history.
            VersionUtils.loadVersionPreference();
            section = TraceLogger.begin("YMKGlobals", " - QuickLaunchPreferenceHelper.addVersionHistory");
            upgraded = QuickLaunchPreferenceHelper.addVersionHistory(AppInfo.getVersionName());
            section.close();
            section = TraceLogger.begin("YMKGlobals", " - QuickLaunchPreferenceHelper.addOSVersionHistory");
            QuickLaunchPreferenceHelper.addOSVersionHistory();
            section.close();
            // Country settings react to an upgrade only when addVersionHistory reported one.
            if (upgraded) {
                section = TraceLogger.begin("YMKGlobals", " - SettingHelper.onAppUpgrade");
                CountrySettings.onAppUpgrade();
                section.close();
            }

            section = TraceLogger.begin("YMKGlobals", " - Workarounds.ofSamsungS3miniBug");
            Workarounds.ofSamsungS3miniBug();
            section.close();
            section = TraceLogger.begin("YMKGlobals", " - FacebookSdk.setIsDebugEnabled");
            FacebookSdk.setIsDebugEnabled(AppContext.isDebug());
            section.close();
            section = TraceLogger.begin("YMKGlobals", " - FacebookSdk.setExecutor(Workarounds.createFacebookExecutor())");
            FacebookSdk.setExecutor(Workarounds.createFacebookExecutor());
            section.close();
            // NetworkManager is created on the AsyncTask pool, so the rest of this constructor
            // does not wait for it.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                initNetworkManager();
            });
            section = TraceLogger.begin("YMKGlobals", " - SkuDownloader.PreviewMode.leavePreviewMode");
            SkuDownloader.leavePreviewMode();
            section.close();
            section = TraceLogger.begin("YMKGlobals", " - TemplateUtils.installDefaultTemplate");
            TemplateUtils.installDefaultTemplate();
            section.close();
            section = TraceLogger.begin("YMKGlobals", " - ADUtilsConfig.configAdSetting");
            ADUtilsConfig.configAdSetting();
            section.close();
            section = TraceLogger.begin("YMKGlobals", " - SettingHelper.setDefaultCountryForNewUser");
            CountrySettings.setDefaultCountryForNewUser();
            section.close();
            trace.close();
        }

        private static void initNetworkManager() {
            TraceLogger.TraceSection section = TraceLogger.begin("YMKGlobals", " - NetworkManager.getInstance");
            NetworkManager.getInstance();
            section.close();
        }
    }

    static final class ActivityCreatedListener implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Called on every activity creation; after the first, runPostTaskProcess returns at
            // its unlocked check.
            Globals.runPostTaskProcess();
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private static class UmaIdStore implements UMAUniqueID.AccountManagerStore {
        @Override
        public String getUmaId() {
            // The UMA id is kept in account manager user data under "AM_UMA_ID"; both methods need
            // getInstance() to be set.
            return AccountManagerUtils.getUserData(getInstance().getApplicationContext(), "AM_UMA_ID");
        }

        @Override
        public void setUmaId(String umaId) {
            AccountManagerUtils.setUserData(getInstance().getApplicationContext(), "AM_UMA_ID", umaId);
        }
    }

    /**
     * Prepares the camera's face engine models on the worker pool, once per process unless
     * forced, so the first camera start finds them ready.
     */
    public static final class ResourcePreloader {
        private static final AtomicBoolean started = new AtomicBoolean();
        private final boolean force;

        private ResourcePreloader(boolean force) {
            this.force = force;
        }

        public static ResourcePreloader of(boolean force) {
            return new ResourcePreloader(force);
        }

        public void start() {
            // The flag is set even by a forced start. Example: of(false).start() twice preloads
            // once, while of(true).start() always preloads. started stays true after a failed
            // preload, so a later non-forced start does not retry.
            if (started.getAndSet(true) && !force) {
                return;
            }
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                // Catching Throwable means a failure, errors included, is only logged instead of
                // escaping on the pool thread.
                try {
                    VenusModelInitializer.initialize();
                } catch (Throwable t) {
                    Log.e("ResourcePreloader", "preload failed", t);
                }
            });
        }
    }
    /**
     * False until set; releaseAll resets it to false.
     */
    private boolean firstIntentFromBCHowTo;

    /** Whether the editor was opened by a Beauty Circle how-to link (the looks toolbar clears it after the second applied look). */
    public boolean isFirstIntentFromBCHowTo() {
        return firstIntentFromBCHowTo;
    }

    public void setFirstIntentFromBCHowTo(boolean fromHowTo) {
        firstIntentFromBCHowTo = fromHowTo;
    }

    /** Drops what the application object holds (cached bitmaps, exporter, engines, picked item) before a restart. */
    public static void releaseAll() {
        Globals globals = instance;
        // Does nothing before onCreate has assigned instance.
        if (globals == null) {
            return;
        }
        for (Bitmap bitmap : new Bitmap[]{globals.focusFaceBitmap, globals.focusFaceBlueBitmap, globals.pointBitmap, globals.pointBlueBitmap}) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // Fields are nulled after recycling, so the lazy getters decode new bitmaps instead of
        // handing out recycled ones.
        globals.focusFaceBitmap = globals.focusFaceBlueBitmap = globals.pointBitmap = globals.pointBlueBitmap = null;
        globals.recycleBirdviewBitmap();
        globals.exporter = null;
        globals.libraryView = null;
        globals.makeupItemMetadata = null;
        // The engines list is dropped, not cleared, so any holder of the old list still sees its
        // items.
        globals.engines = null;
        globals.firstIntentFromBCHowTo = false;
    }
}
