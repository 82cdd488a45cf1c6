/*
 * Runs the app's network init task once, when the singleton is first built, and applies its result
 * to app state. On success it updates the badge state from the server response, stores the quick
 * launch setting and sets up BeautyCircle. It then configures and sends the rule notification if
 * the feature bits allow, and records consultation times. Listeners are registered and notified
 * under the instance monitor. Badge state is created lazily and shared by the manager, its cache
 * accessor and each TaskManager it returns.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager;

import android.os.Environment;

import com.torletro.beautycircle.model.BeautyCircleConfig;
import com.torletro.beautycircle.BeautyCircleSetup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BaseConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.AppVersionRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.rulenotification.RuleNotification;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.Log;

import io.reactivex.Completable;

import java.util.ArrayList;
import java.util.List;

public final class NetworkManager {
    private static final Object badgeLock = new Object();
    public static final String regIdFilePath;
    public static final String baiduIdFilePath;
    private FutureCallback<String> initCallback;
    /**
     * Guarded by this instance's monitor; every access is in a synchronized method.
     */
    private final List<Listener> listeners;
    /**
     * Volatile so the double-checked creation in getNewBadgeState never exposes a partly built
     * object to another thread.
     */
    private volatile NewBadgeState newBadgeState;

    /**
     * The holder class is loaded on the first call, so the constructor runs once, lazily, under
     * the JVM's class-init locking.
     */
    public static NetworkManager getInstance() {
        return NetworkManager.BadgeManagerHolder.instance;
    }

    private NetworkManager() {
        TraceLogger.TraceSection traceSection = TraceLogger.begin("NetworkManager", " - construct NetworkManager");
        // The network setting is applied before initNetworkTask starts the init task, so that task
        // runs with it.
        NetworkTaskManager.applySetting(TestConfigHelper.getInstance().getNetworkSetting());
        this.listeners = new ArrayList<>();
        TraceLogger.TraceSection initTrace = TraceLogger.begin("NetworkManager", " - init (background thread)");
        this.initNetworkTask();
        initTrace.close();
        traceSection.close();
    }

    private void initNetworkTask() {
        // The callback only runs once the init task's future completes; until then nothing below
        // has taken effect.
        this.initCallback = new FutureResultListener<String>() {
            private DomainResponse initResponse;

            public void onSuccess(String s) {
                this.handleInitSuccess(s);
            }

            public void handleInitSuccess(String s) {
                // Later steps read the response from this field, not from the string argument.
                this.initResponse = YMKInitDomainHandler.getResponse();
                TraceLogger.TraceSection traceSection = TraceLogger.begin("NetworkManager", " - init - InitTask - onSuccess - SettingHelper.setDefaultCountryForNewUser");
                traceSection.close();
                traceSection = TraceLogger.begin("NetworkManager", " - init - InitTask - onSuccess - mNewBadgeState.updateServerValue");
                // Creates the badge state here if no caller has asked for it yet.
                NetworkManager.this.getNewBadgeState().updateServerValue(this.initResponse);
                traceSection.close();
                QuickLaunchPreferenceHelper.setQuickLaunchSetting(this.initResponse.getQuickLaunchSetting());
                this.reportDeviceInfo();

                this.registerRuleNotification();
                try {
                    // A missing consultation or an unparsable start or server date lands in the
                    // catch below, which logs with a server time of 0 and the stored start time.
                    long from = ConsultationModeUnit.dateFormat.parse(initResponse.getConsultation().startDate).getTime();
                    QuickLaunchPreferenceHelper.setConsultationStartTime(from);
                    ConsultationModeUnit.logTimes(System.currentTimeMillis(),
                            ConsultationModeUnit.dateFormat.parse(initResponse.getServerDate()).getTime(),
                            from);
                } catch (Throwable e) {
                    Log.e("NetworkManager", e + "");
                    ConsultationModeUnit.logTimes(System.currentTimeMillis(),
                            0,
                            QuickLaunchPreferenceHelper.getConsultationStartTime());
                }
            }

            // Failure leaves badges, quick launch, BeautyCircle and rule notification untouched
            // and only logs times, with 0 for the server time.
            public void onFailure(Throwable throwable) {
                this.initResponse = null;
                ConsultationModeUnit.logTimes(System.currentTimeMillis(),
                        0,
                        QuickLaunchPreferenceHelper.getConsultationStartTime());
            }

            void reportDeviceInfo() {
                try {
                    // Exceptions are logged and swallowed so that the rule notification and
                    // consultation steps after this call still run.
                    BeautyCircleSetup.init(new BeautyCircleConfig.Builder()
                            .downloadFolder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                            .apiUrl(YMKNetworkAPI.getApiUrl())
                            .circleDomain(this.initResponse.getCircleDomain())
                            .apiVersion("1.0")
                            .appVersion("38.0")
                            .sdkVersion(String.valueOf(4.0F))
                            .build());
                } catch (Exception e) {
                    Log.exception("NetworkManager", e);
                }

            }

            void registerRuleNotification() {
                // Both mask bits must be set: flags 5 or 7 continue, while 4 or 1 return here.
                if ((Globals.featureFlags & 5) != 5) {
                    return;
                }

                if (initResponse != null)
                    RuleNotification.configure(initResponse.getRuleServer(), initResponse.getRuleKey());

                // The last-modified time is read after configure, so it reflects the server and
                // key just set.
                final long ruleTime = RuleNotification.getLastModified();
                // With no scheduler given, RxJava runs the runnable during subscribe, on the
                // calling thread.
                Completable.fromRunnable(() -> sendRuleNotification(ruleTime)).subscribe(RxActions.noOp());
            }

            private void sendRuleNotification(long ruleTime) {
                RuleNotification.send(AppVersionRequests.lastModifiedRequest(ruleTime));
            }
        };
        // Starts the init task on the shared task manager and attaches the callback to the future
        // it returns.
        FutureBinder.addCallback(NetworkTaskManagerProvider.getTaskManager().runInitTask(), this.initCallback);
    }

    /**
     * Adding a listener that is already present does nothing, so each listener is called at most
     * once per notify.
     */
    public synchronized void addListener(Listener listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }

    }

    /**
     * Removing a listener that is absent does nothing.
     */
    public synchronized void removeListener(Listener listener) {
        if (this.listeners.contains(listener)) {
            this.listeners.remove(listener);
        }

    }

    /**
     * The lock is held while every listener runs; onUpdate must not add or remove listeners, as
     * the for-each would then throw ConcurrentModificationException.
     */
    public synchronized void notifyListeners() {
        for (Listener listener : this.listeners) {
            listener.onUpdate();
        }
    }

    /** Cancels the network tasks that have not started yet. */
    public void cancelAllTask() {
        NetworkTaskManagerProvider.getTaskManager().cancelAll();
    }

    /** cancelAllTask when subscribed. */
    public Completable cancelAllTaskAsync() {
        return Completable.fromAction(this::cancelAllTask);
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once the state exists, and the
     * locked re-check stops two threads from both creating it.
     */
    public NewBadgeState getNewBadgeState() {
        if (this.newBadgeState == null) {
            synchronized (badgeLock) {
                if (this.newBadgeState == null) {
                    this.newBadgeState = new NewBadgeState(this);
                }
            }
        }

        return this.newBadgeState;
    }

    static {
        // File names are appended directly, so these paths are only well formed if dataFolderPath
        // ends with a separator.
        regIdFilePath = BaseConfigHelper.dataFolderPath + "regid.txt";
        baiduIdFilePath = BaseConfigHelper.dataFolderPath + "BaiduID.txt";
    }

    public interface Listener {
        void onUpdate();
    }

    private static final class BadgeManagerHolder {
        static final NetworkManager instance = new NetworkManager();

        private BadgeManagerHolder() {
        }
    }

    /** The store of what the user has seen (new badges, latest viewed ids). */
    public NewBadgeState getCache() {
        return getNewBadgeState();
    }

    /** The network manager's work on the content lists. */
    public final class TaskManager {
        /** Keeps the locally known pack versions (pack id -> version) of the category, the versions its new badges are checked against. */
        public void checkPackVersions(String category, java.util.Map<Long, Long> packVersions) {
            // Stores the versions under the category key in the shared badge state.
            getNewBadgeState().put(category, packVersions);
        }
    }

    public TaskManager getTaskManager() {
        // Each call returns a new inner object, but all of them write to this manager's single
        // badge state.
        return new TaskManager();
    }
}
