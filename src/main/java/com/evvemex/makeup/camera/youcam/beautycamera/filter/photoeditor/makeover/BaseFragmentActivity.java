package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.uma.UMA;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryAgentHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.TorterraEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SessionFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SpecialModeHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.StorageMonitor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.AccountHoldInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.AccountHoldNotifier;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IapBaseItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.ExpiredWebViewActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LibraryPickerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.StatusMonitor;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.WebPageDownloader;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.UiThread;
import com.pf.common.check.Checks;
import com.pf.common.concurrent.TaskQueues;
import com.pf.common.debug.DebugTracer;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.BatchCreator;
import com.pf.common.utility.CallbackStack;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ScreenIdleHelper;
import com.pf.common.utility.StatusBarUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.heartbeat.location.LocationHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;
import w.dialogs.BusyIndicatorDialog;
import w.dialogs.DialogCallback;
import w.utility.WindowStyleUtility;

public class BaseFragmentActivity extends RateDialogActivity implements BaseSupport, BatchCreator.WidgetHostProvider {
    /** The seek bar units' host (SeekBarUnit casts its context to it): changes go straight to the listener. */
    @Override
    public BatchCreator.WidgetHost getWidgetHost() {
        return SeekBar::setOnSeekBarChangeListener;
    }

    protected final Support support = new LifecycleSupport(this);
    protected final BillingHelper billingHelper = new BillingHelper(this) {
        @Override
        public BusySession openDefaultSession() {
            return support.openDefaultSession();
        }

        @Override
        public BusySession openSession(long timeoutMillis, int lockScreenOrientation) {
            return support.openSession(timeoutMillis, lockScreenOrientation);
        }
    };

    @Override
    public final void onBackPressed() {
        // Back presses are ignored while the dialog lock reports busy, checked over a 400 ms
        // window.
        if (!this.getDialogLock().isBlocked(400L, TimeUnit.MILLISECONDS, (View) null)) {
            this.handleBackPress();
        }

    }

    /**
     * A task pushed with postRunnable takes the back press in place of the default behaviour. Each
     * press runs one task until none remain.
     */
    public void handleBackPress() {
        if (!this.support.tryConsumeBackPress()) {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.support.onActivityCreate(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.support.onActivityStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.support.onNewIntentReceived(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.support.onActivityResume();
    }

    /**
     * The billing listener is unregistered on every pause. checkAccountHold registers it again
     * when it runs.
     */
    @Override
    protected void onPause() {
        // Pausing sets the stopping flag first, so runWhenResumed calls made from here on are
        // queued until the next resume.
        this.support.onActivityPause();
        this.billingHelper.unregisterBilling();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.support.onSaveState(outState);
    }

    @Override
    protected void onStop() {
        this.support.onActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.support.onActivityDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.support.onActivityResultHandled(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.support.applyStatusBarColor(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.support.applyStatusBarColor(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.support.applyStatusBarColor(view, params);
    }

    /**
     * Despite the name, this does not only query. When a posted task exists, it runs that task.
     */
    public final boolean isBackPressHandled() {
        return this.support.tryConsumeBackPress();
    }

    public final int postRunnable(Runnable r) {
        return this.support.postTask(r);
    }

    public final boolean cancelTask(int token) {
        return this.support.cancelTask(token);
    }

    public boolean isSpecialModeExit() {
        return this.support.isInSpecialMode();
    }

    @Deprecated
    public boolean isPendingStop() {
        return this.support.isStopPending();
    }

    @Override
    public final boolean runWhenResumed(Runnable runnable) {
        return this.support.runWhenResumed(runnable);
    }

    @Override
    public Observable<Activity> activityObservable() {
        return this.support.activityObservable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.support.onWindowFocusChanged(hasFocus);
    }

    @Override
    public BusySession openDefaultSession() {
        return this.support.openDefaultSession();
    }

    @Override
    public BusySession openSession(long timeoutMillis, int lockScreenOrientation) {
        return this.support.openSession(timeoutMillis, lockScreenOrientation);
    }

    @Deprecated
    public void hideBusyIndicator() {
        this.support.hideBusyIndicator();
    }

    @Override
    public AsyncTaskHelper getDialogLock() {
        return this.support.getDialogLock();
    }

    @Override
    public void onUserInteraction() {
        this.support.onUserInteracted();
    }

    public Support getSupport() {
        return this.support;
    }

    public void showToast(String message) {
        this.support.showToast(message);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        this.support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        this.support.removeDisposable(disposable);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.support.onConfigChanged(newConfig);
    }

    public static class Support implements BaseSupport, StorageMonitor.Listener {
        protected final AsyncTaskHelper busyState = new AsyncTaskHelper();
        private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue();
        private final CompositeDisposable disposables = new CompositeDisposable();
        private final Runnable resumeNotifier = new Runnable() {
            @Override
            public void run() {
                activitySubject.onNext(activity);
            }
        };
        private final Set<Support.OnShowState> showStates = EnumSet.noneOf(Support.OnShowState.class);
        private final PublishSubject<Activity> activitySubject = PublishSubject.create();
        private final Observable<Activity> activityStream;
        private final CallbackStack taskQueue;
        protected final Activity activity;
        @Deprecated
        private Runnable finishTask;
        private boolean stopping;
        /**
         * These flags are static, so they are shared by every activity in the process. Nothing
         * shown clears them, so each stays set until the process ends.
         */
        private static boolean sLaunchHandled;
        private static boolean sConsultationChecked;
        private static boolean sExpiredHandled;
        private boolean stateSaved;
        private boolean immersiveMode;
        private int busyCount;
        private BusyIndicatorDialog busyDialog;
        private Disposable statusDisposable;

        public Support(Activity activity) {
            this.activityStream = this.activitySubject.hide();
            this.taskQueue = new CallbackStack();
            // The wrapped activity must not be null.
            this.activity = Checks.notNull(activity);
            Log.d("ActivityLifecycle", "Support.<init> " + activity);
            Globals.runLazyInitOnce();
        }

        public boolean isInSpecialMode() {
            return Globals.isLastActiveActivity(this.activity);
        }

        public void onActivityCreate(Bundle savedState) {
            Globals.addTrackedActivity(this.activity);
            IAPUtils.initialize(false);
            DebugTracer.mark("iapUtilsInitialize");
            // createFinishTask always returns a non-null task. The task finishes this activity
            // unless it is already finishing, and onActivityDestroy unregisters it again.
            Runnable task = this.createFinishTask();
            if (task != null) {
                Globals.addPendingTask(task);
            }

            CLFlurryEvent.handleCrossIntent(this.activity.getIntent());
            // The location event is recorded at most once per process, by the first activity
            // created while the A/B flag is on.
            if (!isLaunchFlagSet() && ABTestController.isLocationEventEnabled()) {
                this.recordLocation();
                setLaunchFlag();
            }

            LocaleUtils.applyLocale(this.activity, LaunchFlags.getLanguage(), true);
            this.redirectToSplash();
        }

        private void redirectToSplash() {
            // In special mode, every activity except the library picker and the edit view is
            // replaced by the splash screen. The original intent is carried along so it can be
            // restored when leaving special mode.
            if (SpecialModeHelper.isSpecialMode() && (!(this.activity instanceof LibraryPickerActivity) && !(this.activity instanceof EditViewActivity))) {
                Intent goSplash = (new Intent(this.activity.getApplicationContext(), SplashActivity.class))
                        .putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", this.activity.getIntent()).putExtra("LEAVE_SPECIAL_MODE", true);
                SplashActivity.keepLeftBehind(this.activity.getIntent());
                this.activity.startActivity(goSplash);
                this.activity.finish();
            }

        }

        public static boolean isSpecialModeActive() {
            return SpecialModeHelper.isSpecialMode();
        }

        public void onActivityStart() {
            CLFlurryAgentHelper.onStart(this.activity);
        }

        public void onNewIntentReceived(Intent intent) {
            Log.d("ActivityLifecycle", "Support.onNewIntent " + this.activity);
        }

        public void onActivityResume() {
            // Cleared on every resume. onSaveState sets it again, so it is true only between a
            // state save and the next resume.
            this.stateSaved = false;
            StorageMonitor.getInstance().addListener(this);
            // stopping is cleared before draining, so queued runnables that call runWhenResumed
            // again run at once instead of re-queueing.
            this.setStopping(false);
            // Runnables queued while paused run here, after the stopping flag has been cleared.
            TaskQueues.drain(this.pendingRunnables);
            String storageError = this.getStorageErrorMessage();
            // An empty message means external storage is writable. Any other text ends in the
            // fatal dialog, which kills the process.
            if (!storageError.isEmpty()) {
                this.showFatalErrorDialog(storageError);
            }

            checkExpiredConsultation(this.activity);
            if (!(this.activity instanceof BaseActivity)) {
                com.torletro.beautycircle.utility.CircleSessionHelper.onLeaveCircle();
            }

            // Resume and window focus can arrive in either order. Whichever one completes the pair
            // clears the set and fires the notifier, so it fires once per resume-plus-focus pair.
            // Here it is posted; onActivityPause removes it again if it has not run yet.
            this.showStates.add(Support.OnShowState.RESUME);
            if (this.showStates.contains(Support.OnShowState.WINDOW_FOCUS_GAIN)) {
                this.showStates.clear();
                UiThread.post(this.resumeNotifier);
            }

            if (ConsultationModeUnit.hasPendingTask()) {
                ConsultationModeUnit.runPendingTask(this.activity);
            }

            if (this.statusDisposable != null) {
                this.removeDisposable(this.statusDisposable);
            }
            this.statusDisposable = StatusMonitor.statusChangingSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean checked) throws Exception {
                    Support.this.handleDeviceStatus(checked.booleanValue());
                }
            });
            this.addDisposable(this.statusDisposable);
        }

        private void handleDeviceStatus(boolean resumed) throws Exception {
            if (!resumed) {
                StatusMonitor.showReselectStoreAndDevicePrompt(this.activity);
            }

        }

        public static void checkExpiredConsultation(final Activity activity) {
            // The expiry check runs only when all of these hold: consultation is enabled, the test
            // config does not disable it, the device is not exempt unless it is in consultation
            // mode, and an expiry time is set. An expiry time of 0 means no expiry.
            if (LaunchFlags.isConsultationMode() && !TestConfigHelper.getInstance().isExpiryCheckDisabled() && (!YMKNetworkAPI.isExpiryExempt() || ConsultationModeUnit.isConsultationMode()) && (LaunchFlags.getExpiredTime() != 0L)) {
                if (System.currentTimeMillis() > LaunchFlags.getExpiredTime()) {
                    // Once the expired brand page has been opened in this process, later resumes
                    // skip both the redirect and the expiry dialog.
                    if (isConsultationFlagSet()) {
                        return;
                    }

                    LocaleUtils.applyLocale(activity, LaunchFlags.getLanguage(), false);
                    // In consultation mode with a brand page URL, expiry opens that page instead
                    // of the dialog and finishes the current activity. This happens once per
                    // process.
                    if (ConsultationModeUnit.isConsultationMode() && !TextUtils.isEmpty(WebPageDownloader.getExpiredBrandPageUrl())) {
                        setConsultationFlag();
                        Intent intent = new Intent(activity, ExpiredWebViewActivity.class);
                        intent.putExtra("RedirectUrl", WebPageDownloader.getExpiredBrandPageUrl());
                        intent.putExtra("PULL_TO_REFRESH", false);
                        intent.putExtra("HideTopBar", true);
                        activity.startActivity(intent);
                        activity.finish();
                        return;
                    }

                    // The flag is set when the dialog is shown, not when it is built. Until a
                    // dialog has actually appeared, each resume may build another one.
                    if (isExpiredFlagSet()) {
                        return;
                    }

                    // Only the day is printed, in the app locale. Expiry times within the same day
                    // produce the same text.
                    String str = (new SimpleDateFormat("yyyy/MM/dd", LocaleUtils.getLocale())).format(Long.valueOf(LaunchFlags.getExpiredTime()));
                    String msg = String.format(activity.getString(YMKNetworkAPI.isNetworkAvailable() ? R.string.consultation_expired : R.string.consultation_expired_no_network), str);
                    AlertDialog dialog = (new AlertDialog.PlainBuilder(activity)).setMessage(msg).setPositiveButton(R.string.dialog_Ok, (di, which) -> {
                        closeAppOnExpired(activity, di, which);
                    }).create();
                    // The dialog cannot be dismissed by back or an outside tap. OK is the only way
                    // out, and it ends the process.
                    dialog.setCancelable(false);
                    dialog.setOnShowListener((v) -> {
                        onExpiredDialogShown(v);
                    });
                    dialog.show();
                }

            }
        }

        private static void closeAppOnExpired(Activity activity, DialogInterface v, int i) {
            // Pending tasks run before the process is killed. Each tracked activity's finish task
            // therefore calls finish() first.
            Globals.runPendingTasks();
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        private static void onExpiredDialogShown(DialogInterface dialog) {
            setExpiredFlag();
        }

        static void setExpiredFlag() {
            sExpiredHandled = true;
        }

        public static boolean isExpiredFlagSet() {
            return sExpiredHandled;
        }

        static void setConsultationFlag() {
            sConsultationChecked = true;
        }

        public static boolean isConsultationFlagSet() {
            return sConsultationChecked;
        }

        static void setLaunchFlag() {
            sLaunchHandled = true;
        }

        static boolean isLaunchFlagSet() {
            return sLaunchHandled;
        }

        public void onUserInteracted() {
        }

        public void onActivityPause() {
            StorageMonitor.getInstance().removeListener(this);
            this.setStopping(true);
            // Cancels a notification posted by onActivityResume that has not run, so a pause right
            // after resume does not report the activity as shown.
            UiThread.removeCallbacks(this.resumeNotifier);
            this.showStates.remove(Support.OnShowState.RESUME);
        }

        public void onSaveState(Bundle savedState) {
            // Stores the current StatusManager image id with the saved state.
            savedState.putLong("StatusManager:image.id", StatusManager.getInstance().getCurrentImageId());
            this.stateSaved = true;
        }

        public void onActivityStop() {
            CLFlurryAgentHelper.onStop(this.activity);
        }

        public void onActivityDestroy() {
            Globals.removeTrackedActivity(this.activity);
            if (this.finishTask != null) {
                Globals.removePendingTask(this.finishTask);
                this.finishTask = null;
            }

            this.activitySubject.onComplete();
            Log.d("BaseFragmentActivity", "disposables size:" + this.disposables.size());
            this.disposables.dispose();
            // Destroy forces the count to zero and drops the dialog whatever handles are still
            // open. A later close() on such a handle reaches hideBusyIndicator with no dialog and
            // does nothing.
            if (this.isBusyIndicatorShowing()) {
                this.busyCount = 0;

                try {
                    this.busyDialog.dismiss();
                } catch (Throwable e) {
                    Log.e("BaseFragmentActivity", "onDestroy", e);
                }

                this.busyDialog = null;
            }

        }

        public boolean onActivityResultHandled(int requestCode, int resultCode, Intent data) {
            Log.d("ActivityLifecycle", "Support.onActivityResult " + this);
            return ShareActionProvider.ImageEditShareProvider.onActivityResult(requestCode, resultCode, data);
        }

        public void applyStatusBarColor(int layoutResID) {
            // The arguments are not used. Every overload adds the test button and applies the same
            // status bar color.
            this.addGcButtonToWindow();
            StatusBarUtils.setStatusBarColor(this.activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBarColor(View view) {
            this.addGcButtonToWindow();
            StatusBarUtils.setStatusBarColor(this.activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBarColor(View view, ViewGroup.LayoutParams params) {
            this.addGcButtonToWindow();
            StatusBarUtils.setStatusBarColor(this.activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void addGcButtonToWindow() {
            this.addGcButton((ViewGroup) this.activity.getWindow().getDecorView());
        }

        private void addGcButton(ViewGroup root) {
            // The test button is added to the decor view on each setContentView call while the
            // test flag is on.
            if (TestConfigHelper.getInstance().isEnableGcButton()) {
                TextView gcButton = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.unit_gc_button, root, false);
                gcButton.setOnClickListener((v) -> {
                    runGc(v);
                });
                root.addView(gcButton);
            }

        }

        private static void runGc(View v) {
            Runtime.getRuntime().gc();
            Runtime.getRuntime().runFinalization();
        }

        @Deprecated
        private Runnable createFinishTask() {
            return this.finishTask = this::finishIfRunning;
        }

        private void finishIfRunning() {
            if (!this.activity.isFinishing()) {
                this.activity.finish();
            }

        }

        @Deprecated
        public boolean isStopPending() {
            return this.stopping;
        }

        private void setStopping(boolean stopping) {
            this.stopping = stopping;
        }

        /**
         * Returns true when the runnable ran immediately and false when it was queued for the next
         * onActivityResume. Before the first pause, stopping is false, so runnables run right
         * away.
         */
        @Override
        public boolean runWhenResumed(Runnable runnable) {
            if (this.isStopPending()) {
                this.pendingRunnables.add(runnable);
                return false;
            } else {
                runnable.run();
                return true;
            }
        }

        @Override
        public void addDisposable(Disposable disposable) {
            this.disposables.add(disposable);
        }

        @Override
        public void removeDisposable(Disposable disposable) {
            this.disposables.remove(disposable);
        }

        @Override
        public Observable<Activity> activityObservable() {
            return this.activityStream;
        }

        public void onWindowFocusChanged(boolean hasFocus) {
            // This is the other half of the handshake in onActivityResume. If RESUME is already
            // recorded, focus gain clears the set and notifies directly. Losing focus drops only
            // the focus state.
            if (hasFocus) {
                this.showStates.add(Support.OnShowState.WINDOW_FOCUS_GAIN);
                if (this.showStates.contains(Support.OnShowState.RESUME)) {
                    this.showStates.clear();
                    this.activitySubject.onNext(this.activity);
                }
            } else {
                this.showStates.remove(Support.OnShowState.WINDOW_FOCUS_GAIN);
            }

        }

        @Override
        public void onStorageChanged(Uri storage) {
            // A null storage URI or path is ignored. The fatal dialog appears only when the
            // changed path matches the external storage directory, compared ignoring case, or when
            // that directory is unavailable.
            if (storage == null) {
                return;
            }

            String path = storage.getPath();
            if (path == null) {
                return;
            }

            File externalStorage = Environment.getExternalStorageDirectory();
            if (externalStorage == null || path.equalsIgnoreCase(externalStorage.getAbsolutePath())) {
                Log.d("BaseFragmentActivity", "ExternalStorage: " + path + " unavailable!");
                this.showFatalErrorDialog(this.activity.getString(R.string.common_error_no_external_storage));
            }

        }

        @Override
        public BusySession openDefaultSession() {
            // Default session: 1500 ms timeout, orientation lock value 0, and no show delay.
            return this.openSession(1500L, 0);
        }

        @Override
        public BusySession openSession(long timeoutMillis, int lockScreenOrientation) {
            return this.showBusyIndicatorDelayed(timeoutMillis, lockScreenOrientation, 0L);
        }

        public BusySession showBusyIndicatorDelayed(long timeoutMillis, int lockScreenOrientation, long delayMillis) {
            this.logBusyEvent("showBusyIndicator");
            // Without the permissions, no dialog is created and the count is not touched. The
            // NO_OP session stands in for a real handle.
            if (!PermissionChecker.check(this.activity).pass()) {
                return ViewSession.NO_OP;
            } else {
                if (!this.isBusyIndicatorShowing()) {
                    // The dialog lock is released before a new busy dialog is shown.
                    this.getDialogLock().unlock();
                    this.busyDialog = (new BusyIndicatorDialog.Builder(this.activity)).setTimeout(timeoutMillis).setDelay(delayMillis).build();

                    try {
                        if (this.immersiveMode) {
                            WindowStyleUtility.setImmersive(this.busyDialog.getWindow());
                        }

                        this.busyDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        // The window token is not ready yet. The dialog is kept and shown again
                        // through activityObservable(), once the activity is reported as shown.
                        this.retryShowBusyIndicator();
                    } catch (Throwable e) {
                        Log.e("BaseFragmentActivity", "showBusyIndicator error.", e);
                    }
                }

                // The busy indicator is reference-counted. Only the first open builds and shows
                // the dialog; later opens just add one. The count goes up even when show() threw,
                // so every returned handle still balances with one hideBusyIndicator.
                ++this.busyCount;
                return new Support.BusyIndicatorHandle();
            }
        }

        private void retryShowBusyIndicator() {
            this.addDisposable(this.activityObservable().subscribe((Consumer<Activity>) (shownActivity) -> {
                this.resumeBusyIndicator(shownActivity);
            }, Functions.emptyConsumer()));
        }

        private void resumeBusyIndicator(Activity shownActivity) throws Exception {
            // Shows the dialog only if it still exists and is not already on screen, so a late
            // retry after every handle has closed does nothing.
            if (this.isBusyIndicatorShowing() && !this.busyDialog.isShowing()) {
                this.busyDialog.show();
            }

        }

        @Deprecated
        public void hideBusyIndicator() {
            this.logBusyEvent("hideBusyIndicator");
            if (this.isBusyIndicatorShowing()) {
                --this.busyCount;
                // The dialog is dismissed only when the last open handle closes. Extra calls while
                // no dialog exists are ignored, so the count cannot drop below zero.
                if (this.busyCount == 0) {
                    try {
                        this.busyDialog.dismiss();
                    } catch (Throwable e) {
                        Log.e("BaseFragmentActivity", "hideBusyIndicator", e);
                    }

                    this.busyDialog = null;
                }
            }

        }

        private boolean isBusyIndicatorShowing() {
            return this.busyDialog != null;
        }

        public final int postTask(Runnable r) {
            return this.taskQueue.push(r);
        }

        public final boolean cancelTask(int token) {
            return this.taskQueue.remove(token);
        }

        public final boolean tryConsumeBackPress() {
            if (this.taskQueue.isEmpty()) {
                return false;
            } else {
                this.taskQueue.popAndRun();
                return true;
            }
        }

        @Override
        public AsyncTaskHelper getDialogLock() {
            return this.busyState;
        }

        /**
         * Runs on the UI thread. If the dialog itself cannot be shown, the process is killed
         * immediately instead of waiting for OK.
         */
        private void showFatalErrorDialog(final String message) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        this.showFatalDialog();
                    } catch (Throwable e) {
                        Log.e("BaseFragmentActivity", "showDlgAndKillProcessDueToFatalError", e);
                        this.killProcess();
                    }

                }

                private void showFatalDialog() {
                    (new AlertDialog.Builder(Support.this.activity)).setNoTitle().setMessage(message).setPositiveButton(R.string.dialog_Ok, (d, i) -> {
                        this.onDialogOk(d, i);
                    }).show();
                }

                private void onDialogOk(DialogInterface v, int i) {
                    this.killProcess();
                }

                private void killProcess() {
                    // Order matters here: pending finish tasks run and the message is reported
                    // before the process dies, because nothing after killProcess runs.
                    Globals.runPendingTasks();
                    Support.this.activity.finish();
                    UMA.report("fatal:" + message);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }

        private String getStorageErrorMessage() {
            if (!Globals.isExternalStorageWritable()) {
                return this.activity.getString(R.string.common_error_no_external_storage);
            } else {
                return "";
            }
        }

        private void recordLocation() {
            Log.d("BaseFragmentActivity", "recordLocationEvent");
            this.addDisposable(Single.fromFuture(new LocationHelper(this.activity.getApplicationContext()).getLastLocation()).subscribeOn(Schedulers.io()).subscribe(new Consumer() {
                @Override
                public void accept(Object value) throws Exception {
                    this.onNext((Location) value);
                }

                public void onNext(Location location) throws Exception {
                    Log.d("BaseFragmentActivity", "onNext(): location: " + location);
                    // A null location is still sent, with empty accuracy and coordinates and
                    // available set to false. Coordinates pass through roundCoordinate before
                    // being sent.
                    boolean available = location != null;
                    (new TorterraEvent.TorterraBuilder()).setAccuracy(available ? String.valueOf(location.getAccuracy()) : "").setColor1(available ? String.valueOf(LocationHelper.roundCoordinate(location.getLatitude())) : "").setColor2(available ? String.valueOf(LocationHelper.roundCoordinate(location.getLongitude())) : "").setAvailable(available).send();
                }
            }, (e) -> {
                logLocationError(e);
            }));
        }

        private static void logLocationError(Throwable exception) throws Exception {
            Log.d("BaseFragmentActivity", "onError(): ", exception);
        }

        public final void logBusyEvent(String event) {
        }

        public void showToast(final String message) {
            this.activity.runOnUiThread(() -> {
                displayToast(message);
            });
        }

        private static void displayToast(String message) {
            ToastUtils.show(message);
        }

        public void onConfigChanged(Configuration newConfig) {
            LocaleUtils.applyLocale(this.activity, LaunchFlags.getLanguage(), true);
        }

        public void setImmersiveMode(boolean enabled) {
            this.immersiveMode = enabled;
        }

        private enum OnShowState {
            RESUME,
            WINDOW_FOCUS_GAIN
        }

        private class BusyIndicatorHandle implements ViewSession {
            boolean closed;

            @Override
            public void close() {
                // close() is idempotent, so one handle can lower busyCount at most once however
                // often it is closed.
                if (!this.closed) {
                    Support.this.hideBusyIndicator();
                    this.closed = true;
                }

            }

            @Override
            public void attachView(View view) {
                if (!this.closed) {
                    Support.this.busyDialog.attachView(view);
                }

            }

            @Override
            public void setStatusBarColor(int color) {
                if (!this.closed) {
                    Support.this.busyDialog.setStatusBarColor(color);
                }

            }

            @Override
            public void setViews(Iterable<View> views) {
                if (!this.closed) {
                    Support.this.busyDialog.setViews(views);
                }

            }

            @Override
            public void setVisible(boolean visible) {
                if (!this.closed) {
                    Support.this.busyDialog.setCancelable(visible);
                }

            }

            @Override
            public void showDialog(DialogCallback dialog) {
                // These two check the dialog itself rather than this handle's closed flag. They
                // still apply after this handle closed, as long as another handle keeps the dialog
                // alive.
                if (Support.this.busyDialog != null) {
                    Support.this.busyDialog.setDialogCallback(dialog);
                }

            }

            @Override
            public void setWindowCallback(Window.Callback windowCallback) {
                if (Support.this.busyDialog != null) {
                    Support.this.busyDialog.setWindowCallback(windowCallback);
                }

            }
        }
    }

    private static class LifecycleSupport extends Support {
        private LifecycleSupport(Activity activity) {
            super(activity);
        }

        @Override
        public void onActivityResume() {
            super.onActivityResume();
            ScreenIdleHelper.setForeground(this.activity, true);
            // Resuming counts as an interaction, so the idle timer restarts each time the activity
            // returns to the foreground.
            this.onUserInteracted();
        }

        @Override
        public void onActivityPause() {
            super.onActivityPause();
            ScreenIdleHelper.setForeground(this.activity, false);
        }

        @Override
        public void onUserInteracted() {
            ScreenIdleHelper.onUserInteraction(this.activity);
        }
    }

    public abstract static class BillingHelper implements SessionFactory {
        private final Activity activity;
        private boolean enabled = true;
        private boolean dismissed;
        private Runnable callback;
        private Runnable dismissRunnable;
        private AccountHoldNotifier.Listener paymentListener;
        private com.perfectcorp.billing.BillingListeners.PurchaseListener purchaseListener;

        /**
         * dismissed becomes true only through dismissRunnable. That runnable is handed to the
         * account-hold dialog and runs after the user opens the subscriptions page.
         */
        public BillingHelper(Activity activity) {
            this.callback = Runnables.doNothing();
            this.dismissRunnable = new Runnable() {
                @Override
                public void run() {
                    BillingHelper.this.dismissed = true;
                }
            };
            this.paymentListener = new AccountHoldNotifier.Listener() {};
            this.activity = activity;
        }

        public void onBillingResult(com.perfectcorp.billing.BillingListeners.QueryListener result) {
            // Before that dismissal, a billing result only re-checks the account hold. Afterwards,
            // it goes to showBillingDialog.
            if (this.dismissed) {
                this.showBillingDialog(result);
            } else {
                this.checkAccountHold();
            }

        }

        public void checkAccountHold() {
            if (IapBaseItem.isAccountOnHold()) {
                showAccountHoldDialog(this.activity, this.dismissRunnable, false);
            } else {
                AccountHoldNotifier.INSTANCE.addCallback(this.paymentListener);
            }

        }

        public void unregisterBilling() {
            AccountHoldNotifier.INSTANCE.removeCallback(this.paymentListener);
        }

        /** The listener told of purchases made while the activity is in front; pause() drops it. */
        public void setPurchaseListener(com.perfectcorp.billing.BillingListeners.PurchaseListener listener) {
            this.purchaseListener = listener;
        }

        /** Billing needs no set-up here (no store is bound), so the task runs at once, after the account-hold check. */
        public void runAfterSetup(Runnable task) {
            checkAccountHold();
            task.run();
        }

        public void pause() {
            this.purchaseListener = null;
            unregisterBilling();
        }

        public static void showAccountHoldDialog(final Activity activity, final Runnable callback, final boolean force) {
            // The hold notice is skipped once a recovered payment has been recorded, unless
            // forced. Showing it clears that flag and stores the notice time before the dialog
            // appears.
            if (!IapBaseItem.hasRecoveredPayment() || force) {
                IapBaseItem.setRecoveredPayment(false);
                IapBaseItem.setAccountHoldNoticeTime(System.currentTimeMillis());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        (new AlertDialog.Builder(activity)).setTitle(R.string.account_hold_dialog_title).setTitleColor(-65536).setNegativeButton(R.string.dialog_Later, (DialogInterface.OnClickListener) null).setPositiveButton(R.string.update_payment_details, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/account/subscriptions"));
                                    activity.startActivity(intent);
                                    if (callback != null) {
                                        callback.run();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).setMessage(R.string.account_hold_dialog_description).show();
                    }
                });
            }

        }

        public static void showPaymentSuccess(final Activity activity, final boolean force) {
            // This is the reverse condition of showAccountHoldDialog. Success is shown only after
            // a recovered payment has been recorded, or when forced.
            if (IapBaseItem.hasRecoveredPayment() || force) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        (new AlertDialog.Builder(activity)).setTitle(R.string.payment_success_title).setTitleColor(-65536).setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).setMessage(R.string.payment_success_description).show();
                    }
                });
            }

        }

        public void setCallback(Runnable callback) {
            this.callback = callback;
        }

        public void setVisible(boolean visible) {
            this.enabled = visible;
        }

        public void showBillingDialog(com.perfectcorp.billing.BillingListeners.QueryListener result) {
            final ArrayList<String> dismissList = new ArrayList();
            final AccountHoldInfo holdInfo = IapBaseItem.getAccountHoldInfo();
            // Nothing is queried when no account-hold info exists. Otherwise, the query covers the
            // held purchase id only.
            if (holdInfo != null) {
                dismissList.add(holdInfo.getPurchaseId());
                IAPUtils utils = new IAPUtils();
                BusySession session = this.openSession(500L, 0);
                utils.queryItems(false, dismissList, new com.perfectcorp.billing.BillingListeners.QueryListener() {});
            }
        }
    }

    /** A short note for the developer (callers show it in debug builds only). */
    public void showDebugMessage(String message) {
        ToastUtils.show(message);
    }

    /** Goes to the back target the intent names; false when there is none (subclasses add their own). */
    public boolean launchBackTarget() {
        return ActivityNavigator.navigateBack(this);
    }
}
