/*
 * Runs the app's main screen in one of two forms: a business launcher (brand-code input, contact
 * link, store link) or a tabbed launcher whose pages live in a MainViewFlipper driven by a bottom
 * bar. Each tab is an InvokeAction in the tabs list. A bottom-bar click or an intent sets
 * currentTab, the flipper shows that child and creates its fragment on first display, and
 * pageListener then updates selection, page callbacks and analytics events. In consultation mode,
 * startInitConsultation runs an RxJava chain that enters the brand, activates it, loads settings
 * and downloads content behind a progress dialog, then restarts this activity in a fresh task.
 * Lifecycle callbacks are forwarded to the shared Support object, which also holds the activity's
 * disposables, and a back press may show a leave-ad dialog first.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.JobIntentService;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.controller.clflurry.TabSourceState;
import com.torletro.beautycircle.controller.clflurry.EntrySourceState;
import com.torletro.beautycircle.controller.clflurry.TabViewEvent;
import com.torletro.beautycircle.controller.clflurry.DiscoverStayEvent;
import com.torletro.beautycircle.controller.clflurry.TabClickEvent;
import com.torletro.beautycircle.controller.fragment.BottomBarFragment;
import com.torletro.beautycircle.controller.fragment.ExpandablePage;
import com.torletro.beautycircle.controller.fragment.LauncherPage;
import com.torletro.beautycircle.controller.fragment.ScrollablePage;
import com.torletro.beautycircle.controller.fragment.DiscoverFragment;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.service.notification.LocalNotificationServices;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LaunchDialogUtils;
import com.torletro.beautycircle.utility.ShareUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.LeaveAdListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAdPopupEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKTabLauncherEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.CLFlurryEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.IdSystemDataHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKInitDomainHandler;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DomainResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AccountStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.NoticeTextUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.UpgradeDialogUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.dau.DauPromoteUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LowMemoryRestriction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VersionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationShareImageUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.HeadsetMonitorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.DownloadProgressDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs.RateAppDialog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.utility.FirebaseUtils;
import com.pf.common.android.AppState;
import com.pf.common.android.PackageUtils;
import com.pf.common.AppContext;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.restart.RestartService;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.UrlParser;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;
import w.dialogs.LeaveAdDialog;

/**
 * Listens for account changes so the country can be set again, hosts the disposables of its Rx
 * subscriptions, and hands its dialog lock to AsyncTaskHelper users through support.
 */
public final class LauncherActivity
        extends BaseArcMenuActivity
        implements AccountManager.AccountInfoChangeListener, DisposableHost, LeaveAdListener, AsyncTaskHelper.Listener {
    /**
     * Set by onConsultationReady once consultation content is ready. It is static, so it outlives
     * the finished instance, and the relaunched LauncherActivity in the same process skips
     * startInitConsultation in onCreate. While it is false, the downloads receive !splashFlag as
     * true.
     */
    private static boolean splashFlag;
    /**
     * Built in the constructor with this activity. It receives every lifecycle call below and
     * holds the disposables, busy sessions and dialog lock that the other methods use.
     */
    private final BaseFragmentActivity.Support support;
    /**
     * Anonymous subclass whose busy sessions are opened through support, so billing progress
     * shares the activity's session handling. It is paused in onPause and set up again in
     * onResume.
     */
    private final BaseFragmentActivity.BillingHelper billingHelper;

    /** The busy-session and lifecycle support that this activity's pages use. */
    public BaseFragmentActivity.Support getSupport() {
        return support;
    }

    /**
     * Camera action for the Add tab, handed to the bottom bar in addLauncherTab. It does nothing
     * unless the Add tab's page has already been created and is a LauncherFragment.
     */
    private final class CameraTabRunnable implements Runnable {
        @Override
        public void run() {
            final LauncherPage last = getAddTabPage();
            if (last instanceof LauncherFragment) {
                new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_CAMERA).send();
                ((LauncherFragment) last).launchCamera(false);
            }
        }
    }

    /**
     * Launcher action for the Add tab. It puts the existing LauncherFragment back into launcher
     * mode and refreshes its content and banners before it sends the tab event and calls
     * showTutorial. Like the camera action, it is a no-op while the page does not exist yet.
     */
    private final class LauncherTabRunnable implements Runnable {
        @Override
        public void run() {
            final LauncherPage last = getAddTabPage();
            if (last instanceof LauncherFragment) {
                final LauncherFragment launcherFragment = (LauncherFragment) last;
                launcherFragment.setLauncherMode(true);
                launcherFragment.refreshLauncher();
                launcherFragment.refreshBanners(false);
                new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER).send();
                launcherFragment.showTutorial(false);
            }
        }
    }

    /**
     * ViewAnimator declared in the layout whose children match the page containers; pages are
     * added into those containers the first time they are shown. setActivity must be called before
     * the first setDisplayedChild, because it supplies the fragment manager, the tab list and the
     * default tab.
     */
    public static final class MainViewFlipper extends ViewAnimator {
        private LauncherActivity activity;
        private FragmentManager fragmentManager;
        private List<InvokeAction> tabs;
        private int defaultTab;
        private OnPageChangeListener pageListener;
        private Fragment primaryPage;
        /**
         * Stays true until the first setDisplayedChild, so that first call never notifies the
         * listener; initLauncher calls onPageSelected itself right after it.
         */
        private boolean initialSelection = true;

        public MainViewFlipper(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setActivity(LauncherActivity activity) {
            this.activity = Preconditions.checkNotNull(activity, "activity can't be null");
            fragmentManager = Preconditions.checkNotNull(activity.getSupportFragmentManager(), "FragmentManager can't be null");
            // The tabs list is shared by reference with the activity, while defaultTab is copied
            // as a plain int. createTabs must therefore have set defaultTab already, and
            // initLauncher calls it before initViewFlipper.
            tabs = activity.tabs;
            defaultTab = activity.defaultTab;
        }

        public void setOnPageChangeListener(@Nullable OnPageChangeListener pageListener) {
            this.pageListener = pageListener;
        }

        @Override
        public void setDisplayedChild(int whichChild) {
            // While PermissionChecker does not pass, every switch request is dropped, and the
            // current child and primary page stay as they are.
            if(!PermissionChecker.of(activity).pass()) {
                return;
            }
            final int pre = getDisplayedChild();
            // The requested index is read as a position in the full six-tab order, mapped to its
            // Tab, and then to that Tab's real position in tabs. Example: in launcher-only mode
            // tabs holds only Add, so a request for 3 maps to Tab.Add and position 0. A request
            // for 0 (Home) finds no match and falls back to defaultTab, which is 0 there.
            int sel = indexOfTab(tabForIndex(whichChild));
            super.setDisplayedChild(sel);
            // The page is created, if needed, before it becomes primary, so the primary page can
            // take its menu and visibility hints at once.
            setPrimaryPage(ensurePage(sel));
            // The listener is told only about a real change of child, and never on the very first
            // selection.
            if (sel != pre && pageListener != null && !initialSelection) {
                pageListener.onPageSelected(sel);
            }
            initialSelection = false;
        }

        /**
         * Fixed order of the full tab layout. Any other index gives null, which indexOfTab never
         * matches, so the default tab is used.
         */
        private static BottomBarFragment.Tab tabForIndex(int idx) {
            switch (idx) {
                case 0: return BottomBarFragment.Tab.Home;
                case 1: return BottomBarFragment.Tab.Search;
                case 2: return BottomBarFragment.Tab.Shop;
                case 3: return BottomBarFragment.Tab.Add;
                case 4: return BottomBarFragment.Tab.Notifications;
                case 5: return BottomBarFragment.Tab.Me;
            }
            return null;
        }

        /**
         * Linear scan that returns the first position holding the given Tab, or defaultTab when
         * the Tab is absent from the current list.
         */
        private int indexOfTab(BottomBarFragment.Tab tab) {
            int i = 0;
            for (InvokeAction a : tabs) {
                if (a.tab == tab) {
                    return i;
                }
                i++;
            }
            return defaultTab;
        }

        @Nullable
        private Fragment ensurePage(int idx) {
            // An existing page is returned as it is; it is added to a container only once.
            final InvokeAction a = tabs.get(idx);
            if (a.hasFragment()) {
                return a.peekFragment();
            } else {
                // The container is picked by position in tabs, not by Tab. In the full six-tab
                // list, built in the same order as tabForIndex, the two agree.
                final int containerId;
                switch (idx) {
                    case 0: containerId = R.id.discoveryPageContainer; break;
                    case 1: containerId = R.id.searchPageContainer; break;
                    case 2: containerId = R.id.shopPageContainer; break;
                    case 3: containerId = R.id.addPageContainer; break;
                    case 4: containerId = R.id.notificationsPageContainer; break;
                    case 5: containerId = R.id.mePageContainer; break;
                    default: return null;
                }
                // commitNowAllowingStateLoss adds the page synchronously, so it is attached before
                // setPrimaryPage runs, and it does not throw after the state has been saved. Any
                // failure is logged and null is returned, which clears the primary page.
                try {
                    final LauncherPage page = a.getOrCreateFragment();
                    fragmentManager.beginTransaction()
                            .add(containerId, page, fragmentTag(containerId, idx))
                            .commitNowAllowingStateLoss();
                    return page;
                } catch (Throwable error) {
                    Log.w("LauncherActivity",
                            "commitCorrespondingPage exception, containerId: " + containerId + ", index: " + idx + " + pageData: " + a.tab + ", class: " + a.pageClass, error);
                    return null;
                }
            }
        }

        /**
         * Builds a tag from the container id and the tab position, for example "MainViewFlipper:"
         * followed by the container id and ":3" for position 3.
         */
        private static String fragmentTag(int containerId, long idx) {
            return "MainViewFlipper:" + containerId + ":" + idx;
        }

        /**
         * Keeps exactly one page with its menu and user-visible hint switched on: the old primary
         * is switched off before the new one is switched on. Passing the current page again does
         * nothing.
         */
        private void setPrimaryPage(@Nullable Fragment page) {
            if (page != primaryPage) {
                if (primaryPage != null) {
                    primaryPage.setMenuVisibility(false);
                    primaryPage.setUserVisibleHint(false);
                }
                if (page != null) {
                    page.setMenuVisibility(true);
                    page.setUserVisibleHint(true);
                }
                primaryPage = page;
            }
        }

        /**
         * Callback for a new displayed position, called only after the first selection and only
         * when the child really changes.
         */
        public interface OnPageChangeListener {
            void onPageSelected(int position);
        }

    }

    /**
     * The Add tab's position whenever the full tab list is built. getAddTabPage uses 0 instead in
     * launcher-only mode.
     */
    private final static int addTabIndex = MainActivity.TabPage.ADD.getIndex();
    /**
     * Static name of the tab most recently left. It is set by the leave phase of reportTabEvent
     * and by addLauncherTab, and is sent as the origin with each TabClickEvent.
     */
    private static String lastTabName = "home";
    /**
     * Start of the stay that reportPageStay measures. It is reset after each report and first set
     * in initViews.
     */
    private long pageStartTime;
    /**
     * Start of the current tab view. It is set in onViewReady and again after each leave event,
     * and is sent with the next leave event as its start time.
     */
    private long leaveTime;
    /**
     * Cleared when a sign-in result arrives with RESULT_SIGNED_IN.
     */
    private boolean pendingRateUs;
    /**
     * Read from the DISPLAY_RATE_US extra in onCreate and used once: onResume clears it before
     * showing the rate dialog.
     */
    private boolean rateUsRequested;
    /**
     * Set from the launch intent in initContent. When true, initLauncher opens the Discovery tab
     * and then clears the flag.
     */
    private boolean shareIntent;
    /**
     * Long-press tutorial stub, looked up in initViews and inflated at most once by pageListener.
     */
    private ViewStub tutorialStub;
    private final static String KEY_TAB_INDEX = "CurTabIdx";

    /**
     * The page that was showing when the last tab change was reported. pageListener replaces it,
     * and the leave and click phases of reportTabEvent read it.
     */
    private LauncherPage currentPage;

    /**
     * All final helpers are built here, before onCreate, so support is ready when the first
     * lifecycle callback is forwarded to it.
     */
    public LauncherActivity() {
        support = new BaseFragmentActivity.Support(this);
        billingHelper = new BaseFragmentActivity.BillingHelper(this) {
            @Override
            public BusySession openDefaultSession() {
                return support.openDefaultSession();
            }

            @Override
            public BusySession openSession(long retainLevel, int resId) {
                return support.openSession(retainLevel, resId);
            }
        };
    }

    /** Called once by Globals at start: the Add tab (this app's launcher) opens first, so the first tab click reports it as its origin. */
    public static void initBottomBarConfiguration() {
        lastTabName = "ymk_launcher";
    }

    /**
     * Static, so it can be called without a launcher instance; it only raises the restartRequested
     * flag.
     */
    public static void requestRestart() {
        restartRequested = true;
    }

    /**
     * Every account change runs the automatic country selection again with this activity's
     * support. The user argument is not used.
     */
    @Override
    public void onAccountInfoChanged(UserInfo user){
        CountryPickerActivity.autoSetCountry(this,support);
    }

    /**
     * Disposables are stored in support together with those from the rest of the activity;
     * support.onActivityDestroy runs in onDestroy.
     */
    @Override
    public void addDisposable(Disposable disposable) {
        support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        support.removeDisposable(disposable);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        TraceLogger.TraceSection onCreateSection = TraceLogger.begin("LauncherActivity", "onCreate");
        // Business builds switch the window to fullscreen before any content is set.
        if (PackageUtils.isBusinessBuild()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Read before the views are built; onResume later acts on it once.
        final Intent intent = getIntent();
        if (intent != null)
            rateUsRequested = intent.getBooleanExtra("DISPLAY_RATE_US", false);

        TraceLogger.TraceSection finishAllActivitySetion = TraceLogger.begin("LauncherActivity", "Globals.finishAllActivity");
        // Pending global tasks run first, then BaseActivity.finishAllActivities, and both happen
        // before super.onCreate.
        Globals.runPendingTasks();
        BaseActivity.finishAllActivities();
        finishAllActivitySetion.close();

        launcherReady = false;

        TraceLogger.TraceSection superOnCreateSetion = TraceLogger.begin("LauncherActivity", "super.onCreate");
        // Every step in this method is wrapped in a TraceLogger section that is closed right after
        // the step; onCreateSection spans the whole method and is closed at the end.
        super.onCreate(savedInstanceState);
        superOnCreateSetion.close();

        TraceLogger.TraceSection baseOnCreateSetion = TraceLogger.begin("LauncherActivity", "mBaseSupport.onCreate");
        // Support is created only after super.onCreate has run.
        support.onActivityCreate(savedInstanceState);
        baseOnCreateSetion.close();

        TraceLogger.TraceSection setThemeSection = TraceLogger.begin("LauncherActivity", "setTheme");
        // The consultation theme must be set before setContentView so that the layout inflates
        // with it; other modes keep the manifest theme.
        if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()){
            setTheme(R.style.AppTheme);
        }
        setThemeSection.close();

        TraceLogger.TraceSection setContentViewSection = TraceLogger.begin("LauncherActivity", "setContentView");
        setContentView(R.layout.activity_ymkbc_main_cl);
        setContentViewSection.close();

        // Builds either the business launcher or the tabs. It must follow setContentView, because
        // every lookup in it uses findViewById.
        initViews(savedInstanceState);
        // The first launcher of a process in consultation mode prepares the brand (its settings and
        // content files) through startInitConsultation; onConsultationReady then sets splashFlag.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !splashFlag) {
            startInitConsultation(ConsultationModeUnit.getBrandId());
        }

        // Constructed only for its effect on this activity; the instance is not kept.
        new NoticeTextUnit(this);

        TraceLogger.TraceSection restartDialogOrAlreadyRestartSection = TraceLogger.begin("LauncherActivity", "checkOops");
        // Shows the restart message, if the launch intent carries one, before any other launch
        // dialog.
        checkRestartDialog();
        restartDialogOrAlreadyRestartSection.close();

        TraceLogger.TraceSection setLauncherActivitySection = TraceLogger.begin("LauncherActivity", "Globals.getInstance().setLauncherActivity");
        // Registers this instance globally; onDestroy clears it again with null.
        Globals.getInstance().setLauncherActivity(this);
        setLauncherActivitySection.close();

        TraceLogger.TraceSection upgradeNeededSection = TraceLogger.begin("LauncherActivity", "UpgradePromotion.promptIfNeeded");
        UpgradeDialogUnit.checkUpgradeNotice(this);
        upgradeNeededSection.close();

        TraceLogger.TraceSection addAccountInfoChangeListnerSection = TraceLogger.begin("LauncherActivity", "AccountManager.addAccountInfoChangeListener");
        // Paired with removeAccountInfoChangeListener in onDestroy, so account changes reach
        // onAccountInfoChanged only while this activity exists.
        AccountManager.addAccountInfoChangeListener(this);
        addAccountInfoChangeListnerSection.close();

        TraceLogger.TraceSection setupEventSessionIdSection = TraceLogger.begin("LauncherActivity", "BaseEvent.setupEventSessionId");
        // The launch intent is handled here, and each later intent is handled in onNewIntent.
        CLFlurryEvent.handleCrossIntent(getIntent());
        setupEventSessionIdSection.close();

        TraceLogger.TraceSection skinCareDailyConfigSection = TraceLogger.begin("LauncherActivity", "SkinCareDaily.addAccountInfoChangeListener");
        SkinCareDaily.addAccountInfoChangeListener();
        skinCareDailyConfigSection.close();
        TraceLogger.TraceSection brandModeStopSession = TraceLogger.begin("LauncherActivity", "stopBrandModeSession");
        // Also runs on each new intent; it has an effect only in consultation mode.
        stopBrandModeSession();
        brandModeStopSession.close();

        onCreateSection.close();
    }

    private void initViews(Bundle savedInstanceState) {
        // Prepare UI or properties related to content.
        setSplashFlagFromPrefs(true);
        // Legacy builds start selectedTab at INVALID instead of the default tab. This must happen
        // before initContent, whose first onPageSelected compares selectedTab with currentTab.
        if (PackageUtils.isLegacyBuild()) {
            selectedTab = MainActivity.TabPage.INVALID.getIndex();
        }
        initContent(savedInstanceState);

        // The first stay is measured from the moment the content is built.
        pageStartTime = System.currentTimeMillis();
        demoServerNotice = (TextView) findViewById(R.id.demo_server_notice);
        demoServerNoticeRef = demoServerNotice;

        // Looked up only after initContent, so the onPageSelected call made during initLauncher
        // runs while tutorialStub is still null and shows no tutorial.
        tutorialStub = (ViewStub)findViewById(R.id.bc_long_press_tutorial_panel);
        if(PackageUtils.isLegacyBuild())
            shareIntentFlag = false;
    }

    @Override
    protected ViewGroup.LayoutParams createContentLayoutParams(int pW, int pH) {
        return new ConstraintLayout.LayoutParams(pW, pH);
    }

    private void initContent(Bundle savedInstanceState) {
        // Must be read before initLauncher, which uses it to choose the first tab.
        shareIntent = ShareUtils.isShareIntent(getIntent());

        // A business build outside consultation mode gets the business launcher; every other case
        // builds the tabbed launcher. setupViewReady runs after either one.
        if (PackageUtils.isBusinessBuild() && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            initBusinessLauncher();

        } else {
            initLauncher(savedInstanceState);
        }

        setupViewReady();
    }

    private void initBusinessLauncher() {
        // Each view lookup in this method is null-checked, so a layout that lacks one of these
        // views only loses that feature.
        final ViewGroup businessLauncher = findViewById(R.id.business_launcher);
        if (businessLauncher == null) {
            return;
        }

        businessLauncher.setVisibility(View.VISIBLE);

        final View btnHiddenSetting = businessLauncher.findViewById(R.id.btn_hidden_setting);
        if (btnHiddenSetting != null) {
            // The first ACTION_DOWN opens a 600 ms window and resets the count, and each down
            // inside the window adds one. Release builds need 5 downs within that window, debug
            // builds need 1. Reaching the count opens SettingActivity and finishes this launcher.
            // Every touch is consumed by returning true.
            btnHiddenSetting.setOnTouchListener(new View.OnTouchListener() {
                private boolean tracking;

                private int tapCount;
                private final int requiredTaps = AppContext.isDebug() ? 1 : 5;

                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        if (!tracking) {
                            tracking = true;
                            tapCount = 0;

                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    tracking = false;
                                    tapCount = 0;
                                }
                            }, 600L);
                        }

                        ++tapCount;
                    }

                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && tapCount >= requiredTaps) {
                        final Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                        startActivity(intent);
                        LauncherActivity.this.finish();
                    }

                    return true;
                }
            });
        }

        final EditText inputConsultation = businessLauncher.findViewById(R.id.input_edit_text);
        if (inputConsultation != null) {
            // Forwards the keyboard action to the activity's onEditorAction, which starts
            // consultation with the typed code.
            inputConsultation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                    return LauncherActivity.this.onEditorAction(v, actionId, event);
                }
            });
        }

        final TextView titleContact = businessLauncher.findViewById(R.id.title_contact);
        if (titleContact != null) {
            // The contact string is formatted with an empty argument and parsed as HTML. It must
            // contain at least one link, because the first URLSpan is read without a length check.
            final CharSequence title = Html.fromHtml(AppContext.get().getString(R.string.business_launcher_contact, ""));
            final SpannableStringBuilder spannable = new SpannableStringBuilder(title);
            final URLSpan[] urlSpans = spannable.getSpans(0, title.length(), URLSpan.class);
            final int start = spannable.getSpanStart(urlSpans[0]);
            final int end = spannable.getSpanEnd(urlSpans[0]);
            final int flag = spannable.getSpanFlags(urlSpans[0]);
            // Replaces the first URL link with a clickable span over the same range and flags,
            // colours that range black, and then removes the URLSpan. A tap therefore runs the
            // domain lookup instead of opening the link in the text.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(final View widget) {
                    // Fetches the domain configuration on the io scheduler, composed with
                    // RxHangUpSingle for this activity, and handles the result on the main thread.
                    // The emitted string is ignored; the contact URL comes from
                    // YMKInitDomainHandler's stored response.
                    addDisposable(Single.fromFuture(YMKNetworkAPI.initDomain())
                                                    .subscribeOn(Schedulers.io())
                                                    .compose(RxHangUpSingle.create(ActivityChecker.of(LauncherActivity.this)))
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Consumer<String>() {
                                                           @Override
                                                           public void accept(final String s) throws Exception {
                                                               openDomainLink(s);
                                                           }

                                                           private void openDomainLink(final String s) throws Exception {
                                                               final DomainResponse domainResponse = YMKInitDomainHandler.getResponse();
                                                               // A missing response, business section or contact
                                                               // URL shows the contact dialog instead, and so does
                                                               // any error in the lookup.
                                                               if (domainResponse != null && domainResponse.getBusiness() != null && !TextUtils.isEmpty(domainResponse.getBusiness().contactUrl)) {
                                                                   ActivityNavigator.openUrl(LauncherActivity.this, domainResponse.getBusiness().contactUrl, true);

                                                               } else {
                                                                   showContactDialog();
                                                               }
                                                           }
                                                       },

                                                       new Consumer<Throwable>() {
                                                           @Override
                                                           public void accept(final Throwable e) throws Exception {
                                                               onDomainError(e);
                                                           }

                                                           private void onDomainError(final Throwable e) throws Exception {
                                                               showContactDialog();
                                                           }
                                                       })
                    );
                }

                private void showContactDialog() {
                    // Message-only dialog whose OK button just dismisses it.
                    new AlertDialog.Builder(LauncherActivity.this)
                            .setNoTitle()
                            .setMessage(ConsultationModeUnit.getContactMessage())
                            .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                }
                            })
                            .show();
                }
            }, start, end, flag);

            spannable.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, flag);
            spannable.removeSpan(urlSpans[0]);

            titleContact.setText(spannable);
            titleContact.setMovementMethod(LinkMovementMethod.getInstance());
        }

        final TextView titleDownloadYMK = businessLauncher.findViewById(R.id.title_download_ymk);
        if (titleDownloadYMK != null) {
            // Builds the store link by adding an id parameter to the market URL; the parsed Uri is
            // the format argument of the download string, which is rendered as HTML with a
            // clickable link.
            final UrlParser parser = new UrlParser(AppInfo.MARKET_URL);
            parser.addParam("id", "com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover");

            titleDownloadYMK.setText(Html.fromHtml(AppContext.get().getString(R.string.business_launcher_download, Uri.parse(parser.toUrl()))));
            titleDownloadYMK.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Looked up on the whole activity, not inside businessLauncher. The "S" entry is shown
        // only when generateBrandListPage emits a non-empty URL, and a tap opens that URL in a web
        // view. An empty URL or an error hides the entry.
        final TextView secretConsultationMenu = findViewById(R.id.y4b_secret_menu);
        if (secretConsultationMenu != null) {
            addDisposable(ConsultationModeUnit.generateBrandListPage()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<String>() {
                           @Override
                           public void accept(final String s) throws Exception {
                               setSecretMenu(secretConsultationMenu, s);
                           }

                           private void setSecretMenu(final TextView secretConsultationMenu, final String y4BUrl) throws Exception {
                               if (!StringUtils.isNullOrEmpty(y4BUrl)) {
                                   secretConsultationMenu.setVisibility(View.VISIBLE);
                                   secretConsultationMenu.setText("S");
                                   secretConsultationMenu.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(final View v) {
                                           openConsultation(y4BUrl, v);
                                       }
                                   });

                               } else {
                                   secretConsultationMenu.setVisibility(View.GONE);
                               }
                           }

                           private void openConsultation(final String y4BUrl, final View v) {
                               ActivityNavigator.openWebView(LauncherActivity.this, y4BUrl, "");
                           }
                       },

                       new Consumer<Throwable>() {
                           @Override
                           public void accept(final Throwable throwable) throws Exception {
                               hideSecretMenu(secretConsultationMenu, throwable);
                           }

                           private void hideSecretMenu(final TextView secretConsultationMenu, final Throwable throwable) throws Exception {
                               secretConsultationMenu.setVisibility(View.GONE);
                           }
                       })
            );
        }
    }

    /**
     * Only the Done action is handled. All whitespace is removed, so " ab 12 " becomes "ab12", and
     * a non-empty result starts consultation with it. Done is consumed even when the text is
     * empty; any other action returns false so the default handling runs.
     */
    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final String trim = v.getText().toString().replaceAll("\\s+","");
            if (!TextUtils.isEmpty(trim)) {
                startInitConsultation(trim);
            }

            return true;

        } else {
            return false;
        }
    }

    /**
     * Shows the progress dialog, then runs a Completable chain on io: enter consultation with the
     * input, restore and activate the brand, load brand settings, then the content downloads. The
     * dialog is dismissed when the chain ends. Success restarts the launcher through
     * onConsultationReady; failure shows a dialog with exit and retry.
     */
    private void startInitConsultation(final String inputString) {
        ConsultationModeUnit.log("Test_Log", "startInitConsultation");
        final TraceLogger.TraceSection downloadSkuAndCustomerLogos = TraceLogger.begin("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos");
        Log.d("Test_Log", "before show progress");
        final DownloadProgressDialog progressDialog = new DownloadProgressDialog(this, true, R.layout.business_download_progress_dialog);
        if(QuickLaunchPreferenceHelper.LaunchFlags.isUpdating())
            progressDialog.setMessage(R.string.splash_updating);
        // The dialog is only shown when permissions pass, but the chain runs either way.
        if (PermissionChecker.of(this).pass()) {
            progressDialog.show();
        }
        Log.d("Test_Log", "before call initConsultation");
        // Both values are read before the mode is entered and written back by
        // activateBrandFromPrefs after enterConsultationModeWithBrand has run, so they keep their
        // values across that call.
        final String lastBrandName = QuickLaunchPreferenceHelper.getLastBrandName();
        final String lastWebUrl = QuickLaunchPreferenceHelper.getLastWebUrl();

        addDisposable(ConsultationModeUnit.enterConsultationModeWithBrand(this, inputString)
                .subscribeOn(Schedulers.io())
                .andThen(Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return activateBrandFromPrefs(lastBrandName, lastWebUrl);
                    }
                }))
                .andThen(Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return initBrandSettings();
                    }
                }))
                .andThen(Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return initCompletableFor(progressDialog);
                    }
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
                    @Override
                    public void run() throws Exception {
                        dismissProgress(progressDialog);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                           @Override
                           public void run() throws Exception {
                               onConsultationReady();
                           }
                       },

                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) throws Exception {
                                showInitError(progressDialog, throwable);
                            }

                            private void showInitError(final DownloadProgressDialog progressDialog, final Throwable throwable) throws Exception {
                                ConsultationModeUnit.log("Test_Log", "enter consultation and download failed", throwable);
                                Log.e("LauncherActivity", "ConsultationModeUnit.downloadSkuAndCustomerLogos", throwable);
                                // When support's expired flag is set, the failure is only logged
                                // and no retry dialog is shown.
                                if (BaseFragmentActivity.Support.isExpiredFlagSet()) {
                                    return;
                                }

                                new ConsultationDialog(LauncherActivity.this, ConsultationModeUnit.getErrorMessage(throwable))
                                        .setOnExitListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                exitApp(dialog, which);
                                            }
                                        })
                                        .setOnRetryListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                dismissOnRetry(progressDialog, dialog, which);
                                            }
                                        })
                                        .show();
                            }

                            // Runs the pending global tasks before finishing and killing the
                            // process, so they are not lost with it.
                            private void exitApp(final DialogInterface dialog, final int which) {
                                Globals.runPendingTasks();
                                finish();
                                Process.killProcess(Process.myPid());
                            }

                            // Retry dismisses the old progress dialog and runs the whole chain
                            // again with the same input; a new dialog is created for it.
                            private void dismissOnRetry(final DownloadProgressDialog progressDialog, final DialogInterface dialog, final int which) {
                                progressDialog.dismiss();
                                startInitConsultation(inputString);
                            }
                        }));

        Log.d("Test_Log", "after call initConsultation");
        // Network monitoring starts right away and does not wait for the chain above.
        ConsultationShareImageUnit.startMonitorNetworkCondition();
        Log.d("Test_Log", "after call startMonitorNetworkCondition");
        downloadSkuAndCustomerLogos.close();
    }

    /**
     * Restores the saved brand name and web URL, installs a SkuGroup built from the consultation
     * SKU ids into the SkuManager2 instance, and returns the brand activation Completable.
     */
    private CompletableSource activateBrandFromPrefs(final String lastBrandName, final String lastWebUrl) throws Exception {
        QuickLaunchPreferenceHelper.setLastBrandName(lastBrandName);
        QuickLaunchPreferenceHelper.setLastWebUrl(lastWebUrl);
        final SkuGroup skuGroup = new SkuGroup(ConsultationModeUnit.getSkuIds());
        SkuManager2.getInstance().setSkuGroup(skuGroup);
        return ConsultationModeUnit.launchBrandActivation(this);
    }

    private static CompletableSource initBrandSettings() throws Exception {
        return ConsultationModeUnit.initBrandSettings();
    }

    private CompletableSource initCompletableFor(final DownloadProgressDialog progressDialog)
            throws Exception {
        return createInitCompletable(progressDialog);
    }

    /**
     * Closes the download progress dialog once the chain has finished, whether it succeeded or
     * failed.
     */
    private static void dismissProgress(final DownloadProgressDialog progressDialog)
            throws Exception {
        progressDialog.dismiss();

        final TraceLogger.TraceSection setupInputSkuIdSection = TraceLogger.begin("LauncherActivity", "setupInputSkuIdAfterDbInitialized");
        setupInputSkuIdSection.close();
    }

    /**
     * In accessibility mode the headset monitor is registered first; a failure there is logged and
     * does not stop the restart that follows.
     */
    private void onConsultationReady()
            throws Exception {
        if (ConsultationModeUnit.isAccessibilityMode()) {
            try {
                HeadsetMonitorHelper.INSTANCE.register(AppContext.get());
            } catch (Throwable e) {
                Log.e("Test_Log", "register head set monitor for accessibility failed", e);
            }
        }

        ConsultationModeUnit.log("Test_Log", "enter consultation and download finished, start set splash flag");
        // Setting this before the relaunch is what lets the new instance's onCreate skip
        // startInitConsultation.
        splashFlag = true;
        ConsultationModeUnit.log("Test_Log", "enter consultation and download finished, complete set splash flag");

        // CLEAR_TASK together with NEW_TASK starts a new LauncherActivity at the root of a cleared
        // task, and this instance finishes itself as well.
        final Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK
        );
        startActivity(intent);
        LauncherActivity.this.finish();
    }

    /**
     * Builds the download chain only in consultation mode while ConsultationModeUnit is not yet
     * initialised; otherwise it completes at once. The andThen arguments are created when this
     * method runs, while the locale Runnable runs only on subscription. A throw while building,
     * for example from getBrandInfo, becomes an error Completable, so the subscriber's error
     * dialog handles it.
     */
    private CompletableSource createInitCompletable(final DownloadProgressDialog progressDialog) {
        ConsultationModeUnit.log("Test_Log", "initConsultation begin create consultation completable");
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !ConsultationModeUnit.isInitialized()) {
            try {
                return Completable.fromRunnable(
                        new Runnable() {
                            @Override
                            public void run() {
                                setLocaleBeforeDownload();
                            }
                        })
                        .andThen(SkuSetUnit.loadAllSkuSets())
                        .andThen(IdSystemDataHelper.query(ConsultationModeUnit.getBrandInfo().getIdSystemId(), NetworkTaskManager.TaskPriority.NORMAL).ignoreElement())
                        .andThen(consultationCompletable(progressDialog))
                        .andThen(ConsultationModeUnit.prepareLooks())
                        .andThen(ConsultationModeUnit.prepareLogos());

            } catch (Throwable e) {
                ConsultationModeUnit.log("Test_Log", "create init consultation completable failed", e);
                return Completable.error(e);
            }

        } else {
            ConsultationModeUnit.log("Test_Log", "consultation not enable, just complete init consultation flow");
            return Completable.complete();
        }
    }
    /**
     * Applies the consultation locale to this activity before the SKU loading and downloads that
     * follow it in the chain.
     */
    private void setLocaleBeforeDownload() {
        ConsultationModeUnit.log("Test_Log", "finish enter consultation mode, set locale before download");
        LocaleUtils.setLocale(this, ConsultationModeUnit.getLocale(), false);
        ConsultationModeUnit.log("Test_Log", "finish enter consultation mode, finish set locale before download");
    }

    /**
     * When extra content is needed, the two downloads run merged and the step completes once both
     * have completed; otherwise only the SKU and logo download runs. The third argument is true
     * until splashFlag has been set in this process.
     */
    private CompletableSource consultationCompletable(final DownloadProgressDialog progressDialog) {
        if (ConsultationModeUnit.isExtraDownloadNeeded()) {
            return Completable.merge(ImmutableList.of(
                    ConsultationModeUnit.downloadSkuAndCustomerLogos(this, progressDialog, !splashFlag),
                    ConsultationModeUnit.downloadConsultationExtras()
            ));

        } else {
            return ConsultationModeUnit.downloadSkuAndCustomerLogos(this, progressDialog, !splashFlag);
        }
    }

    /**
     * Order matters here. The bottom bar is found first, so addLauncherTab can hand it the Add
     * actions. tabs is cleared and rebuilt before the flipper takes the list and defaultTab.
     */
    private void initLauncher(Bundle savedInstanceState) {
        initBottomBar();
        tabs.clear();
        createTabs(savedInstanceState);
        initViewFlipper();

        // The first tab is chosen in priority order. A share intent selects Discovery; otherwise
        // the saved index is used, or INVALID when there is none. If the result is INVALID, the
        // TabPage extra is used, and failing that defaultTab. Example: a fresh start with no extra
        // on the full list ends on the Add tab.
        if (shareIntent) {
            currentTab = MainActivity.TabPage.DISCOVERY.getIndex();
            shareIntent = false;
        } else {
            currentTab = savedInstanceState == null ? MainActivity.TabPage.INVALID.getIndex() : savedInstanceState.getInt(KEY_TAB_INDEX, MainActivity.TabPage.INVALID.getIndex());
        }

        if (currentTab == MainActivity.TabPage.INVALID.getIndex()) {
            MainActivity.TabPage tab = (MainActivity.TabPage) getIntent().getSerializableExtra(TAB_PAGE);
            if (tab != null) {
                currentTab = tab.getIndex();
            } else {
                currentTab = defaultTab;
            }
        }
        // When Discovery opens first, its page can only be known here if it was restored from
        // saved state.
        if (currentTab == MainActivity.TabPage.DISCOVERY.getIndex()) {
            LauncherPage lastFragment = tabs.get(currentTab).peekFragment();
            if (lastFragment instanceof ScrollablePage) {
                scrollablePage = (ScrollablePage) lastFragment;
            }
        }
        // This first setDisplayedChild does not notify the listener, so onPageSelected is called
        // directly to run the selection logic once.
        viewFlipper.setDisplayedChild(currentTab);
        pageListener.onPageSelected(currentTab);

        loadAccountName();
        // On the first activity emission from support, the extra layout stub is inflated once and
        // set up; errors from that subscription are ignored.
        addDisposable(
                activityObservable()
                        .take(1L)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                inflateExtraLayout((Activity) o);
                            }

                            public void inflateExtraLayout(Activity activity) throws Exception {
                                ((ViewStub) findViewById(R.id.ymkbcExtraLayout)).inflate();
                                setupExtraLayout((Bundle) null);
                            }
                        }, Functions.emptyConsumer())
        );
    }

    private interface TabCallback {
        void onTabShown();
    }

    /**
     * Ordered tab entries. A position in this list is the flipper child index, the saved tab
     * index, currentTab and selectedTab.
     */
    private final List<InvokeAction> tabs = new ArrayList<>();
    /**
     * Main-thread handler used for the delayed hiding of the long-press tutorial.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MainViewFlipper viewFlipper;
    private BottomBarFragment bottomBarFragment;
    /**
     * Starts as Discovery and is overwritten by createTabs before the flipper reads it.
     */
    private int defaultTab = MainActivity.TabPage.DISCOVERY.getIndex();
    /**
     * The tab requested most recently. It is set before each setDisplayedChild, and onPageSelected
     * compares it with selectedTab.
     */
    private int currentTab;

    /** The ADD tab, where an idle consultation returns to, is showing. */
    public boolean isOnConsultationTab() {
        return currentTab == addTabIndex;
    }
    /**
     * The tab last counted by pageListener. When it differs from currentTab, the next
     * onPageSelected reports the stay on it and then catches up.
     */
    private int selectedTab = defaultTab;

    /**
     * The full list holds Home, Search, Shop, Add, Notifications and Me, in the same order as
     * tabForIndex, and opens on Add. Launcher-only mode keeps just the Add tab, at position 0.
     */
    private void createTabs(Bundle savedInstanceState) {
        if (!LowMemoryRestriction.isLauncherOnly()) {
            tabs.add(new InvokeAction(BottomBarFragment.Tab.Home, BcLib.getDiscoverPageClass(), emptyCallback, savedInstanceState));
            tabs.add(new InvokeAction(BottomBarFragment.Tab.Search, BcLib.getSearchPageClass(), emptyCallback, savedInstanceState));
            tabs.add(new InvokeAction(BottomBarFragment.Tab.Shop, BcLib.getShopPageClass(), emptyCallback, savedInstanceState));
            addLauncherTab(savedInstanceState);
            tabs.add(new InvokeAction(BottomBarFragment.Tab.Notifications, BcLib.getNotificationsPageClass(), emptyCallback, savedInstanceState));
            tabs.add(new InvokeAction(BottomBarFragment.Tab.Me, BcLib.getMePageClass(), emptyCallback, savedInstanceState));
            defaultTab = addTabIndex;
        } else {
            tabs.clear();
            addLauncherTab(savedInstanceState);
            defaultTab = 0;
        }
    }

    private void addLauncherTab(Bundle savedInstanceState) {
        // Whenever the bottom bar exists, it gets the Add tab's camera and launcher actions. The
        // bar is hidden in consultation mode or launcher-only mode.
        tabs.add(new InvokeAction(BottomBarFragment.Tab.Add, LauncherFragment.class, emptyCallback, savedInstanceState));
        if (bottomBarFragment != null) {
            bottomBarFragment.setAddTabActions(true, new CameraTabRunnable(), new LauncherTabRunnable());
            // Marks the launcher as the tab last left, so the first tab click reports it as its
            // origin.
            lastTabName = "ymk_launcher";
            if(QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() || LowMemoryRestriction.isLauncherOnly()) {
                hideBottomBar();
            }
        }
    }

    /**
     * One tab entry: its Tab, its page class, a callback, and the page once it has been created or
     * restored. A restored page is found in the saved state under the class name, the same key
     * onSaveInstanceState uses; an IllegalStateException leaves it null so it is created again
     * later.
     */
    private class InvokeAction {
        final BottomBarFragment.Tab tab;
        final Class<?> pageClass;
        final TabCallback callback;

        @Nullable
        LauncherPage fragment;

        InvokeAction(BottomBarFragment.Tab tab, Class<?> pageClass, TabCallback callback, Bundle savedInstanceState) {
            // The page class must implement LauncherPage; any other class makes the constructor
            // throw.
            if (!LauncherPage.class.isAssignableFrom(pageClass)) throw new RuntimeException();

            this.tab = tab;
            this.pageClass = pageClass;
            this.callback = callback;

            if (savedInstanceState != null) {
                try {
                    fragment = (LauncherPage) getSupportFragmentManager().getFragment(savedInstanceState, pageClass.getName());
                } catch (IllegalStateException e) {
                    fragment = null;
                }
            }
        }

        LauncherPage peekFragment() {
            return fragment;
        }

        /**
         * Creates the page through its no-argument constructor on first use and keeps it. A
         * failure is logged and returns null, and the next call tries again.
         */
        @Nullable LauncherPage getOrCreateFragment() {
            if (fragment != null) {
                return fragment;
            }

            try {
                return (fragment = (LauncherPage) pageClass.newInstance());
            } catch (Throwable e) {
                Log.e("LauncherActivity", "createFragmentInstance", e);
            }

            return null;
        }

        boolean hasFragment() {
            return (fragment != null);
        }
    }

    /**
     * Reports how long selectedTab was shown. Example: a page shown from 10,000 ms to 25,000 ms
     * gives a stay of 15,000. An index outside tabs returns at once without resetting
     * pageStartTime.
     */
    private void reportPageStay() {
        if (selectedTab < 0 || selectedTab >= tabs.size()) return;

        long stayTime = System.currentTimeMillis() - pageStartTime;
        LauncherPage fragment = tabs.get(selectedTab).peekFragment();
        String pageId = null;
        long totalUpTimes = 0;
        long totalDownTimes = 0;
        boolean newerIcon = false;
        long pageRefresh = 0;
        long productWallCheck = 0;
        // Only the Discover page produces an event. Its up and down counters are cleared after
        // being read, so each report counts only its own stay.
        if (selectedTab == MainActivity.TabPage.DISCOVERY.getIndex() && BcLib.getDiscoverPageClass().isInstance(fragment)) {
            DiscoverFragment discoverFragment = (DiscoverFragment) fragment;

            pageRefresh = discoverFragment.getPageRefreshCount();
            totalUpTimes = discoverFragment.totalUpTimes;
            totalDownTimes = discoverFragment.totalDownTimes;
            productWallCheck = discoverFragment.getProductWallCheckCount();
            discoverFragment.totalUpTimes = 0;
            discoverFragment.totalDownTimes = 0;
            pageId = "DiscoverPage";
        }
        // The bottom bar's new-icon flag is read and cleared even when no event is sent.
        if (bottomBarFragment != null) {
            newerIcon = bottomBarFragment.newIconShown;
            bottomBarFragment.newIconShown = false;
        }
        if (pageId != null) {
            new DiscoverStayEvent(pageId, stayTime, pageRefresh, totalUpTimes, totalDownTimes, newerIcon, productWallCheck);
        }
        pageStartTime = System.currentTimeMillis();
    }

    /**
     * Only Discovery sets the source; on any other tab the previous value stays.
     */
    private void setTabSource() {
        if (currentTab == MainActivity.TabPage.DISCOVERY.getIndex()) {
            TabSourceState.source = "bc_discover";
        }
    }

    /**
     * There are three phases. "show" names the given page by its class. "leave" names currentPage,
     * not the argument, sends the time from leaveTime to now, records lastTabName and restarts
     * leaveTime. "click" needs currentPage to be non-null but names the given page, with
     * lastTabName as its origin. In each phase, a page of none of the known classes counts as
     * ymk_launcher.
     */
    private void reportTabEvent(LauncherPage fragment, String eventPhase) {
        if ("show".equals(eventPhase)) {
            if (fragment == null) {
                return;
            }
            if (BcLib.getDiscoverPageClass().isInstance(fragment)) {
                new TabViewEvent("home");
            } else if (BcLib.getSearchPageClass().isInstance(fragment)) {
                new TabViewEvent("search");
            } else if (BcLib.getShopPageClass().isInstance(fragment)) {
                new TabViewEvent("shop");
            } else if (BcLib.getNotificationsPageClass().isInstance(fragment)) {
                new TabViewEvent("notifications");
            } else if (BcLib.getMePageClass().isInstance(fragment)) {
                new TabViewEvent("me");
            } else {
                new TabViewEvent("ymk_launcher");
            }
        } else if ("leave".equals(eventPhase)) {
            if (currentPage == null) {
                return;
            }
            Long endTime = System.currentTimeMillis();
            if (BcLib.getDiscoverPageClass().isInstance(currentPage)) {
                new TabViewEvent("home", leaveTime, endTime);
                lastTabName = "home";
            } else if (BcLib.getSearchPageClass().isInstance(currentPage)) {
                new TabViewEvent("search", leaveTime, endTime);
                lastTabName = "search";
            } else if (BcLib.getShopPageClass().isInstance(currentPage)) {
                new TabViewEvent("shop", leaveTime, endTime);
                lastTabName = "shop";
            } else if (BcLib.getNotificationsPageClass().isInstance(currentPage)) {
                new TabViewEvent("notifications", leaveTime, endTime);
                lastTabName = "notifications";
            } else if (BcLib.getMePageClass().isInstance(currentPage)) {
                new TabViewEvent("me", leaveTime, endTime);
                lastTabName = "me";
            } else {
                new TabViewEvent("ymk_launcher", leaveTime, endTime);
                lastTabName = "ymk_launcher";
            }
            leaveTime = System.currentTimeMillis();
        } else if ("click".equals(eventPhase)) {
            if (currentPage == null) {
                return;
            }
            if (BcLib.getDiscoverPageClass().isInstance(fragment)) {
                // Home and Search clicks also set the entry source to in_app; the other tabs leave
                // it unchanged.
                new TabClickEvent("home", lastTabName);
                EntrySourceState.source = "in_app";
            } else if (BcLib.getSearchPageClass().isInstance(fragment)) {
                new TabClickEvent("search", lastTabName);
                EntrySourceState.source = "in_app";
            } else if (BcLib.getShopPageClass().isInstance(fragment)) {
                new TabClickEvent("shop", lastTabName);
            } else if (BcLib.getNotificationsPageClass().isInstance(fragment)) {
                new TabClickEvent("notifications", lastTabName);
            } else if (BcLib.getMePageClass().isInstance(fragment)) {
                new TabClickEvent("me", lastTabName);
            } else {
                new TabClickEvent("ymk_launcher", lastTabName);
            }
        }
    }

    private void initViewFlipper() {
        // Must follow createTabs, because setActivity takes tabs and defaultTab at this point.
        viewFlipper = (MainViewFlipper) findViewById(R.id.mainViewFlipper);
        viewFlipper.setActivity(this);
        viewFlipper.setOnPageChangeListener(pageListener);
    }

    private void initBottomBar() {
        // The bottom bar comes from the layout and may be absent; without it, its shadow is hidden
        // and tab selection comes only from intents and saved state.
        bottomBarFragment = (BottomBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_bottombar_panel);
        if (bottomBarFragment != null) {
            bottomBarFragment.setOnTabSelectListener(tabSelectListener);
        }
        final View bottomBarShadow = findViewById(R.id.fragment_bottombar_shadow);
        if (bottomBarShadow != null) {
            bottomBarShadow.setVisibility(bottomBarFragment != null ? View.VISIBLE : View.GONE);
        }
    }

    private void loadAccountName() {
        // Only once the app state is ready: marks the view ready and fetches the account token on
        // the background executor.
        if (AppState.isReady()) {
            setupViewReady();
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return AccountManager.getAccountToken();
                }
            }.executeOnExecutor(PromisedTask.BACKGROUND_EXECUTOR);
        }
    }

    /**
     * Detaches the listener and drops the reference, so later bottom-bar clicks no longer reach
     * this activity.
     */
    private void releaseBottomBar() {
        if (bottomBarFragment != null) {
            bottomBarFragment.setOnTabSelectListener(null);
            bottomBarFragment = null;
        }
    }

    /**
     * Shared no-op callback used by every tab created in createTabs.
     */
    private final TabCallback emptyCallback = new TabCallback() {
        @Override
        public void onTabShown() {
        }
    };

    private final MainViewFlipper.OnPageChangeListener pageListener = new MainViewFlipper.OnPageChangeListener() {
        private View tutorialView;
        // Closing the tutorial turns it off in BcLib, shows it selected and pressed, and hides it
        // 800 ms later.
        private final View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BcLib.setShowLongPressTutorial(false);
                tutorialView.setSelected(true);
                tutorialView.setPressed(true);
                mainHandler.postDelayed(hideRunnable, 800L);
            }
        };
        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                tutorialView.setVisibility(View.GONE);
            }
        };

        @Override
        public void onPageSelected(int position) {
            // The tutorial is shown only on the Discovery position while BcLib asks for it; it is
            // inflated once and reused on later selections.
            final boolean showTutorialView = BcLib.shouldShowLongPressTutorial() && position == MainActivity.TabPage.DISCOVERY.getIndex();
            if (showTutorialView && tutorialStub != null) {
                if (tutorialView == null) {
                    tutorialView = tutorialStub.inflate();
                }
                tutorialView.setVisibility(View.VISIBLE);
                tutorialView.findViewById(R.id.bc_long_press_tutorial_close).setOnClickListener(closeClickListener);
            }
            boolean tabChanged = false;

            // A change is detected from selectedTab against currentTab, not from position. On a
            // change, leaving Discovery calls onLeavePage, the stay of the old tab is reported,
            // and selectedTab catches up.
            if (selectedTab != currentTab) {
                tabChanged = true;
                if (selectedTab == MainActivity.TabPage.DISCOVERY.getIndex()) {
                    LauncherPage lastFragment = tabs.get(selectedTab).peekFragment();
                    if (BcLib.getDiscoverPageClass().isInstance(lastFragment)) {
                        DiscoverFragment discoverFragment = (DiscoverFragment) lastFragment;
                        discoverFragment.onLeavePage();
                    }
                }
                reportPageStay();
                selectedTab = currentTab;
            }

            // The arc menu is shown on every tab except Add.
            showArcMenu(position != MainActivity.TabPage.ADD.getIndex());
            onTabChanged(position);

            // The selected position gets the bottom-bar highlight, fresh badges, its callback, the
            // scrollable page reference, onPageSelected and a show event. Every other page that
            // exists gets onPageUnselected.
            if (position >= 0 && position < tabs.size()) {
                for (int i = 0; i < tabs.size(); ++i) {
                    InvokeAction action = tabs.get(i);
                    if (action == null) {
                        continue;
                    }
                    if (position == i) {
                        BottomBarFragment bottomBarFragment = getBottomBar();
                        if (bottomBarFragment != null) {
                            bottomBarFragment.setSelectedTab(action.tab, true);
                            bottomBarFragment.refreshBadges();
                        }
                        if (action.callback != null) {
                            action.callback.onTabShown();
                        }
                        LauncherPage fragment = action.peekFragment();
                        if (fragment instanceof ScrollablePage) {
                            scrollablePage = (ScrollablePage) fragment;
                        }
                        if (fragment != null) {
                            fragment.onPageSelected(position);
                        }
                        reportTabEvent(fragment, "show");
                        // On a change, the click is reported before the leave, so the click
                        // carries the lastTabName recorded by the previous leave, and only then
                        // does currentPage move to the new page.
                        if (tabChanged) {
                            reportTabEvent(fragment, "click");
                            reportTabEvent(currentPage, "leave");
                            currentPage = fragment;
                        }
                        setTabSource();
                    } else if (action.hasFragment()) {
                        action.peekFragment().onPageUnselected();
                    }
                }
            }
        }
    };

    @Override
    @Nullable
    public LauncherPage getCurrentPage(){
        // The page at the displayed child, or null when the flipper is missing, the index is out
        // of range, or the page has not been created yet.
        if (viewFlipper != null) {
            final int index = viewFlipper.getDisplayedChild();
            if (index >= 0 && index < tabs.size()) {
                return tabs.get(index).peekFragment();
            }
        }
        return null;
    }

    private com.perfectcorp.billing.BillingListeners.PurchaseListener billingListener = new com.perfectcorp.billing.BillingListeners.PurchaseListener(){
    };

    private final BottomBarFragment.OnTabSelectListener tabSelectListener = new BottomBarFragment.OnTabSelectListener() {
        @Override
        public boolean onTabSelected(BottomBarFragment.Tab tab) {
            // A disabled flipper rejects the selection by returning false.
            if (!viewFlipper.isEnabled()) return false;

            // The first entry with the clicked Tab becomes currentTab and is shown. True is
            // returned even when that Tab is not in the list.
            for (int i = 0; i < tabs.size(); ++i) {
                if (tabs.get(i).tab == tab) {
                    currentTab = i;
                    viewFlipper.setDisplayedChild(i);
                    break;
                }
            }
            return true;
        }
    };

    private final static String TAB_PAGE = "TabPage";
    private static final String LIST_MODE = "ListMode";

    /**
     * In launcher-only mode the Add page is at 0, otherwise at addTabIndex; an index past the end
     * of the list gives null.
     */
    private LauncherPage getAddTabPage() {
        final int addIndex = LowMemoryRestriction.isLauncherOnly() ? 0 : addTabIndex;
        if (addIndex < tabs.size()) {
            return tabs.get(addIndex).peekFragment();
        } else {
            return null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets later reads of getIntent, such as handleBrandIntent in
        // onResume and the share handling, see the new extras.
        setIntent(intent);
        // A ListMode extra is passed on to the Me list through a bundle carrying the same key.
        MeTabItem.MeListMode mode = (MeTabItem.MeListMode) intent.getSerializableExtra(LIST_MODE);
        if (mode != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(LIST_MODE, mode);
            onMeListModeChanged(bundle);
        }
        final MainActivity.TabPage tabPage = (MainActivity.TabPage) intent.getSerializableExtra(TAB_PAGE);
        // The tab switches only when the TabPage differs from currentTab and the flipper exists,
        // as it does only for the tabbed launcher.
        if (tabPage != null && tabPage.getIndex() != currentTab && viewFlipper != null) {
            currentTab = tabPage.getIndex();
            viewFlipper.setDisplayedChild(currentTab);
            pageListener.onPageSelected(currentTab);
        }
        CLFlurryEvent.handleCrossIntent(getIntent());
        stopBrandModeSession();
    }

    @Override
    protected void onDestroy() {
        // The cached leave-ad dialog is destroyed, then the listeners, support and the global
        // launcher reference are released before the final stay report.
        if (dialog != null) {
            dialog.destroy();
        }
        AccountManager.removeAccountInfoChangeListener(this);
        support.onActivityDestroy();
        Globals.getInstance().setLauncherActivity((LauncherActivity) null);
        releaseBottomBar();
        cleanUpOnDestroy();
        // Entry source is reset to in_app whenever the launcher is destroyed.
        EntrySourceState.source = "in_app";
        reportPageStay();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The current tab's view ends at each pause with a leave event.
        support.onActivityPause();
        billingHelper.pause();
        reportTabEvent(currentPage, "leave");
        super.onPause();
    }

    @Override
    protected void onResume() {
        TraceLogger.TraceSection onResumeSection = TraceLogger.begin("LauncherActivity", "onResume");
        Log.d("onBackSlow", "Enter launcher onResume, timestamp: " + System.currentTimeMillis());
        TraceLogger.TraceSection baseOnResumeSetion = TraceLogger.begin("LauncherActivity", "mBaseSupport.onResume");
        // Support resumes before super.onResume, matching the order used in onCreate and onStart.
        support.onActivityResume();
        baseOnResumeSetion.close();
        TraceLogger.TraceSection superOnResumeSetion = TraceLogger.begin("LauncherActivity", "super.onResume");
        super.onResume();
        superOnResumeSetion.close();

        // View-ready work is posted to the next layout pass of the visible launcher.
        scheduleViewReady();
        TraceLogger.TraceSection launcherSection = TraceLogger.begin("LauncherActivity", "new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send()");
        new YMKTabLauncherEvent(YMKTabLauncherEvent.Operation.YMK_LAUNCHER_SHOW).send();
        launcherSection.close();
        TraceLogger.TraceSection handleBrandIntentSetion = TraceLogger.begin("LauncherActivity", "enterConsultationMode");
        // Runs on every resume. Brand extras are removed once activation runs, so the same intent
        // does not activate again.
        handleBrandIntent();
        handleBrandIntentSetion.close();
        TraceLogger.TraceSection fetchConfigSetion = TraceLogger.begin("LauncherActivity", "FirebaseUtils.fetchConfig");
        FirebaseUtils.fetchConfig(AppContext.isDebug(), R.xml.remote_config_defaults);
        fetchConfigSetion.close();
        billingHelper.setPurchaseListener(billingListener);
        // After billing setup, the leave-ad state is refreshed through preloadLeaveAdSession.
        billingHelper.runAfterSetup(new Runnable() {
            @Override
            public void run() {
                preloadLeaveAdSession();
            }
        });
        if (rateUsRequested) {
            rateUsRequested = false;
            showRateUs();
        }
        onResumeSection.close();
    }

    /**
     * Posts dismissLeaveAd to the UI thread, because it touches views and dialogs.
     */
    private void preloadLeaveAdSession() {
        AppContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissLeaveAd();
            }
        });
    }

    /**
     * Shows the rate dialog and resets the launch counter and shown state in PreferenceHelper.
     */
    private void showRateUs() {
        new RateAppDialog(this)
                .show();
        PreferenceHelper.resetRateUsCounter();
        PreferenceHelper.setRateUsLaunchCount(0);
        PreferenceHelper.setRateUsShown();
    }

    /**
     * Does nothing for purchasers. Otherwise the Add page's ad state is refreshed and the cached
     * leave-ad dialog is destroyed, so the next back press builds a new one.
     */
    private void dismissLeaveAd() {
        if (IAPInfo.getInstance().isPurchased()) return;
        final LauncherPage last = getAddTabPage();
        if (last instanceof LauncherFragment) {
            ((LauncherFragment) last).refreshAdState();
        }
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.destroy();
            dialog = null;
        }
    }

    /**
     * Has an effect only in consultation mode.
     */
    private static void stopBrandModeSession() {
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            ConsultationModeUnit.stopBrandModeSession();
        }
    }

    private void scheduleViewReady() {
        View targetView;
        // Legacy builds wait on the flipper, others on the business launcher view. If that view is
        // missing, onViewReady never runs; the PermissionChecker wrapper is applied to the posted
        // action.
        if (PackageUtils.isLegacyBuild()) {
            targetView = viewFlipper;
        } else {
            targetView = findViewById(R.id.business_launcher);
        }
        if (targetView != null)
            targetView.post(PermissionChecker.wrap(PermissionChecker.of(this), new Runnable() {
                @Override
                public void run() {
                    onViewReady();
                }
            }));
    }

    private void onViewReady() {
        // Shows any pending launch dialog; both callbacks handle a share intent with the current
        // intent.
        LaunchDialogUtils.showIfNeeded(this,
                new Runnable() {
                    @Override
                    public void run() {
                        shareCallbackA();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        shareCallbackB();
                    }
                });

        // In consultation mode the status-bar padding is removed.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            findViewById(R.id.bc_status_bar_padding).setVisibility(View.GONE);
        }
        setTabSource();
        // The first tab view is timed from the point the view is ready.
        leaveTime = System.currentTimeMillis();
        setupViewReady();
    }

    private void shareCallbackA() {
        ShareUtils.handleShareIntent(LauncherActivity.this, getIntent());
    }

    private void shareCallbackB() {
        ShareUtils.handleShareIntent(LauncherActivity.this, getIntent());
    }

    @Override
    protected void onPostResume() {
        final TraceLogger.TraceSection onPostResumeSection = TraceLogger.begin("LauncherActivity", "onPostResume");
        super.onPostResume();
        onPostResumeSection.close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        final TraceLogger.TraceSection onWindowFocusChangedSection = TraceLogger.begin("LauncherActivity", "onWindowFocusChanged=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        onWindowFocusChangedSection.close();
        // The trace buffer is written out on each focus change, after the superclass has handled
        // it.
        TraceLogger.flush();
        support.onWindowFocusChanged(hasFocus);
    }

    @Override
    public Observable<Activity> activityObservable() {
        return support.activityObservable();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each page that exists and is added is saved under its class name, the key InvokeAction
        // reads back on restore. The displayed child index is saved as the current tab.
        for (InvokeAction a : tabs) {
            if (a.hasFragment() && ActivityIntentSource.checkNotNull(a.peekFragment()).isAdded()) {
                getSupportFragmentManager().putFragment(outState, a.pageClass.getName(),
                        a.peekFragment());
            }
        }
        if (viewFlipper != null) {
            currentTab = viewFlipper.getDisplayedChild();
            outState.putInt(KEY_TAB_INDEX, currentTab);
        }
        support.onSaveState(outState);
    }

    @Override
    protected void onStart() {
        final TraceLogger.TraceSection onStartSection = TraceLogger.begin("LauncherActivity", "onStart");
        // The session starts before the launcher page's own start sends its banner event.
        support.onActivityStart();
        final TraceLogger.TraceSection superOnStartSection = TraceLogger.begin("LauncherActivity", "super.onStart");
        super.onStart();
        superOnStartSection.close();

        // The notification job is queued on each start, after super.onStart.
        final TraceLogger.TraceSection updateLocalNotifications = TraceLogger.begin("LauncherActivity", "updateLocalNotifications");
        updateLocalNotifications();
        updateLocalNotifications.close();
        // The migration dialog check runs on every start, after notifications are queued.
        ConsultationModeUnit.showMigrationDialog(this);
        onStartSection.close();
    }

    @Override
    protected void onStop() {
        support.onActivityStop();
        super.onStop();
        // Each stop records the launch time, schedules the next promotion and stores the leave
        // time.
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleNext("LauncherActivity");
        com.perfectcorp.rulenotification.RuleNotificationUtils.setAppLeaveTime(System.currentTimeMillis());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RegistrationActivity.REQUEST_SIGN_IN: {
                // A successful sign-in clears the pending rate-us request.
                if (pendingRateUs && resultCode == RegistrationActivity.RESULT_SIGNED_IN) {
                    pendingRateUs = false;
                }
                break;
            }
            case Intents.REQUEST_SHARE_IN: {
                // A share-in result is passed to handlePostResult, and the returned post JSON is
                // parsed and stored as the shared post.
                if (resultCode == Intents.RESULT_SHARE_IN) {

                    handlePostResult(this, data);
                    if (data != null) {
                        final Post post = Model.fromJson(Post.class, data.getStringExtra("ShareInPost"));
                        BCTileImage.setSharedPost(post);
                    }
                }
                break;
            }
            // Results for this request code are handled only with RESULT_OK; the parsed post is
            // logged.
            case 48165: {
                if (resultCode == Activity.RESULT_OK) {
                    handlePostResult(this, data);
                    if (data != null) {
                        final Post post = Model.fromJson(Post.class, data.getStringExtra("Post"));
                        Log.d("SearchPost result: ", post);
                    }
                }
                break;
            }
        }

        // Every result is also forwarded to the displayed page, if that page has been created.
        if (viewFlipper != null) {
            int idx = viewFlipper.getDisplayedChild();
            if (idx >= 0 && idx < tabs.size()) {
                InvokeAction action = tabs.get(idx);
                if (action.hasFragment()) {
                    ActivityIntentSource.checkNotNull(action.peekFragment()).onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private BottomBarFragment getBottomBar() {
        return bottomBarFragment;
    }

    @Override
    public boolean isTaskRoot() {
        return super.isTaskRoot();
    }

    @Override
    public AsyncTaskHelper getDialogLock() {
        return support.getDialogLock();
    }

    @Override
    protected boolean handleBackPress() {
        if (viewFlipper != null) {
            // A back press on the Add tab sends a back event first.
            if (viewFlipper.getDisplayedChild() == addTabIndex){
                new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BACK, YMKLauncherEvent.Operation.CLICK).send();
            }
        }

        // When the leave ad applies, it is shown and the back press is consumed; otherwise the
        // superclass handles it.
        if (shouldShowLeaveAd()) {
            showLeaveAdDialog();
            return true;
        }
        return super.handleBackPress();
    }

    public boolean isLauncherPageShown() {
        final LauncherPage last = getCurrentPage();
        return (last instanceof LauncherFragment);
    }

    private void updateLocalNotifications() {
        try {
            // Queues the local-notification work with job id 1001; any throw is logged, so onStart
            // carries on.
            JobIntentService.enqueueWork(getApplicationContext(), LocalNotificationServices.class, 1001,
                    new Intent("com.torletro.beautycircle.service.notification.REQUEST")
                            .setClass(getApplicationContext(), LocalNotificationServices.class));
        } catch (Throwable t) {
            Log.logException("LauncherActivity", t);
        }
    }

    private void checkRestartDialog() {
        // A dialog appears only when RestartService finds a restart message in the launch intent.
        CharSequence reason = RestartService.getRestartMessage(getIntent());
        if (reason != null) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.app_restarted)
                    .setMessage(reason)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
        }
    }

    /**
     * Cached leave-ad dialog. It is created by preloadLeaveAdInternal or showLeaveAdDialog,
     * replaced after each dismissal, and destroyed by dismissLeaveAd and onDestroy.
     */
    LeaveAdDialog dialog;

    private boolean shouldShowLeaveAd() {
        // The leave ad applies only when its ad id is enabled, this is the task root, memory is
        // not restricted, no launch dialog is showing, and the current page is not expanded.
        return AdController.isAdEnabled(AdConfig.getInstance().leaveAdId) &&
                isTaskRoot() &&
                !LowMemoryRestriction.isRestricted()&&
                !LaunchDialogUtils.isShowing()&&
                !isExpandablePageOpen();
    }

    private boolean isExpandablePageOpen(){
        if (getCurrentPage() instanceof ExpandablePage)
            return ((ExpandablePage)getCurrentPage()).isExpanded();
        return false;
    }

    private void showLeaveAdDialog() {
        if (dialog == null) {
            dialog = new LeaveAdDialog(LauncherActivity.this);
        }

        // Each dismissal destroys the dialog that was shown and creates a new one, so the next
        // back press has a ready dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (LauncherActivity.this.dialog != null) {
                    LauncherActivity.this.dialog.setOnDismissListener(null);
                    LauncherActivity.this.dialog.destroy();
                }
                LauncherActivity.this.dialog = new LeaveAdDialog(LauncherActivity.this);
            }
        });

        YMKAdPopupEvent.sendShow(YMKAdPopupEvent.Page.LAUNCHER);
        dialog.show();
    }

    /**
     * Waits for AdController to be initialised, then builds the dialog on the main thread.
     */
    public void preloadLeaveAd() {
        AdController.runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                preloadLeaveAdInternal();
            }
        });
    }

    private void preloadLeaveAdInternal() {
        Globals.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                TraceLogger.TraceSection section = TraceLogger.begin("LauncherActivity", " - onPreloadLeaveAd - Runnable.run");
                // The dialog is built only when the leave ad would apply and none is cached yet.
                if (shouldShowLeaveAd() && dialog == null) {
                    TraceLogger.TraceSection sectionConstruct = TraceLogger.begin("LauncherActivity", " - onPreloadLeaveAd - construct LeaveAdPresentDialog");
                    dialog = new LeaveAdDialog(LauncherActivity.this);
                    sectionConstruct.close();
                }
                section.close();
            }
        });
    }

    private void handleBrandIntent() {
        final Intent intent = getIntent();
        // Runs only for intents that carry a BrandId.
        if (intent == null || !intent.hasExtra("BrandId")) {
            return;
        }

        AlertDialog majorVersionMismatchDialog = null;
        if (PackageUtils.isLegacyBuild()) {
            majorVersionMismatchDialog = new AlertDialog.Builder(this)
                    .setNoTitle()
                    .setNegativeButton(R.string.confirm_leave, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitApp(dialog, which);
                        }

                        private void exitApp(DialogInterface dialog, int which) {
                            Globals.runPendingTasks();
                            finish();
                            Process.killProcess(Process.myPid());
                        }
                    })
                    .setPositiveButton(R.string.common_download_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openDownloadPageAction(dialog, which);
                        }

                        private void openDownloadPageAction(DialogInterface dialog, int which) {
                            PackageUtils.openPlayStore(LauncherActivity.this, "xxxxxxxxxxxxxx", "", "");
                        }
                    })
                    .setMessage(R.string.migration_dialog_message_after_launcher)
                    .setCancelable(false)
                    .show();

        } else if (intent.hasExtra("requiredAppVer")) {
            // Example: a required version of 3.2.0 against a current 3.1.5 compares below zero and
            // shows the update dialog. If either version parses to ZERO, the check is skipped.
            final VersionUtils.Version requiredVersion = VersionUtils.parseVersion(intent.getStringExtra("requiredAppVer"));
            final VersionUtils.Version currentVersion = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
            if (currentVersion != VersionUtils.Version.ZERO && requiredVersion != VersionUtils.Version.ZERO &&
                    VersionUtils.VERSION_COMPARATOR.compare(currentVersion, requiredVersion) < 0) {

                majorVersionMismatchDialog = new AlertDialog.Builder(this)
                        .setNoTitle()
                        .setNegativeButton(R.string.confirm_leave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitAppUpdate(dialog, which);
                            }

                            private void exitAppUpdate(DialogInterface dialog, int which) {
                            }
                        })
                        .setPositiveButton(R.string.dialog_update_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                updateAppAction(dialog, which);
                            }

                            private void updateAppAction(DialogInterface dialog, int which) {
                                PackageUtils.openPlayStore(LauncherActivity.this, "xxxxxxxxxxxxxx", "", "");
                            }
                        })
                        .setMessage(R.string.Message_Dialog_required_app_ver)
                        .setCancelable(false)
                        .show();
            }
        }

        // While a version dialog is shown, activation is skipped and the brand extras stay on the
        // intent, so the check runs again on the next resume.
        if (majorVersionMismatchDialog != null) {
            return;
        }

        final Runnable brandActivationAction = new Runnable() {
            @Override
            public void run() {
                // Runs only while this activity is alive. It reads the brand, server and Activate
                // extras, then removes them so this intent is not handled twice.
                if (ActivityChecker.isAlive(LauncherActivity.this)) {
                    final String brandId = intent.getStringExtra("BrandId");
                    final String server = intent.getStringExtra("Server");
                    boolean activate = false;
                    if (intent.hasExtra("Activate")) {
                        activate = intent.getBooleanExtra("Activate", false);
                    }

                    intent.removeExtra("BrandId");
                    intent.removeExtra("Server");
                    intent.removeExtra("Activate");

                    // The named server decides whether updates are allowed and whether it is a
                    // test server; the Activate extra decides whether activation blocks.
                    final ConsultationModeUnit.Server chosenServer = ConsultationModeUnit.Server.fromName(server);
                    final boolean chosenServerAllowUpdate = chosenServer.isAllowUpdate();
                    final boolean chosenServerIsTest = chosenServer.isTestServer();

                    final ConsultationModeUnit.ConsultationConfig config = new ConsultationModeUnit.ConsultationConfig.Builder()
                            .setBlockingActivation(activate)
                            .setAllowDownload(true)
                            .setAllowUpdate(chosenServerAllowUpdate)
                            .setTestBed(chosenServerIsTest)
                            .build();

                    // A brand from a link is (again) activated on each launch (launchBrandActivation).
                    ConsultationModeUnit.setFromDeepLink(true);
                    ConsultationModeUnit.activateBrandWithConfig(LauncherActivity.this, support, brandId, config);
                }
            }
        };

        // Already in consultation mode with a brand: the current and requested brand ids are
        // checked with a ResourcePairRequest. A valid status activates the new brand. An invalid
        // status or an error shows the activation error dialog, whose action restarts consultation
        // with the current brand.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !TextUtils.isEmpty(ConsultationModeUnit.getBrandId())) {
            // show already enabled messaging
            final Runnable showAlreadyEnabledDialogAction = new Runnable() {
                @Override
                public void run() {
                    if (ActivityChecker.isAlive(LauncherActivity.this)) {
                        new AlertDialog.Builder(LauncherActivity.this)
                                .setNoTitle()
                                .setMessage(R.string.business_error_already_enabled)
                                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        startInitConsultation(ConsultationModeUnit.getBrandId());
                                    }
                                })
                                .show();
                    }
                }
            };

            addDisposable(new NetworkRequests.ResourcePairRequest(ConsultationModeUnit.getBrandId(), intent.getStringExtra("BrandId"))
                    .execute()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onStatus((AccountStatusResponse) o);
                            }

                            public void onStatus(AccountStatusResponse status) throws Exception {
                                if (status.isValid()) {
                                    brandActivationAction.run();

                                } else {
                                    ConsultationModeUnit.showActivationErrorDialog(LauncherActivity.this, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            retryBrand(dialog, which);
                                        }

                                        private void retryBrand(DialogInterface dialogInterface, int i) {
                                            startInitConsultation(ConsultationModeUnit.getBrandId());
                                        }
                                    });
                                }
                            }
                        },

                        new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onError((Throwable) o);
                            }

                            public void onError(Throwable throwable) throws Exception {
                                ConsultationModeUnit.showActivationErrorDialog(LauncherActivity.this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retryBrand(dialog, which);
                                    }

                                    private void retryBrand(DialogInterface dialogInterface, int i) {
                                        startInitConsultation(ConsultationModeUnit.getBrandId());
                                    }
                                });
                            }
                        }));

        } else {
            brandActivationAction.run();
        }
    }

    private void hideBottomBar() {
        if (bottomBarFragment != null) {
            // commitAllowingStateLoss lets the bar be hidden even after the state has been saved.
            getSupportFragmentManager().beginTransaction().hide(bottomBarFragment).commitAllowingStateLoss();
        }
    }

    public BaseSupport getBaseSupport() {
        return support;
    }
}
