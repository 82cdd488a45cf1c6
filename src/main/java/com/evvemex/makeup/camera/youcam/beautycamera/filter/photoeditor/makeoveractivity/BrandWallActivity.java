/*
 * Hosts a web shop screen that also carries a draggable camera panel, and routes deep links and
 * redirect intents to other screens. Lifecycle callbacks pass through a shared Support helper, and
 * the camera panel control is created either in initControls or on first use by its getter.
 * handleDeepLink checks the URI scheme, parses the URI once and branches on its host. onNewIntent
 * picks an IntentUnit from the new intent's extras, runs its new-intent step at once and stores it
 * so onResume runs its resume step once and then drops it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.BaseWebShopActivity;
import com.torletro.beautycircle.service.notification.OnGoingLiveNotificationService;
import com.torletro.beautycircle.view.LauncherCameraView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ViewSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ConfigProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.pip.CameraPanelListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.pip.CameraPanelUIControl;
import com.perfectcorp.utility.DeepLinkParser;
import com.pf.common.AppContext;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * 品牌墙模块。
 */
public class BrandWallActivity extends BaseWebShopActivity implements ConfigProvider, CameraPanelUIControl.CameraPanelTransition.CameraPanelTransitionListener, CameraPanelListener {

    private static final String TAG = "BrandWallActivity";
    /**
     * Shared helper that gets the activity's create, start, pause, stop and destroy calls, and
     * supplies the busy indicator, the dialog lock, back-press handling and the default view
     * session; getConfig also returns it.
     */
    private final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);
    /**
     * Each call to createPanelUIControl replaces this, so initControls overwrites any instance the
     * getter made earlier.
     */
    private CameraPanelUIControl panelControl;
    private LauncherCameraView launcherView;
    private View liveNotificationView;

    /**
     * When set, closeBusyIndicator closes this session instead of hiding the Support indicator.
     */
    private BusySession busySession;
    /**
     * Set by onNewIntent and consumed once by the next onResume.
     */
    private IntentUnit pendingUnit;

    /**
     * Passed to the camera panel control; onDown returns true so the detector keeps receiving the
     * rest of the gesture.
     */
    private final GestureDetector gestureDetector = new GestureDetector(
            AppContext.getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return true;
                }
            });

    @Override
    public BaseSupport getConfig() {
        return support;
    }

    /**
     * Returns false only when the scheme is none of the four accepted ones: three come from
     * resources and one is the literal "ycsbc". For any accepted scheme it returns true, even when
     * no host branch matches.
     */
    @Override
    public boolean handleDeepLink(Uri uri){
        Log.debug(TAG," handleDeepLink:" + uri);
        // Check DeepLink scheme
        String scheme = uri.getScheme();
        if (StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme)
                || StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme)
                || StringUtils.isEqual("ycsbc", scheme)
                || StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme)) {
            final DeepLinkParser.DeepLinkParseResult parseResult = DeepLinkParser.parse(uri);

            // With the app scheme, the URI always goes to this package's DeepLinkActivity,
            // whatever the host is.
            if (StringUtils.isEqual(Globals.getInstance().getString(R.string.appscheme), scheme)) {
                final Intent intent = new Intent().setClass(this, DeepLinkActivity.class).setData(uri);

                // BACK_TARGET_FINISH is set for the makeupcam or trymakeupcamlooks hosts, or for
                // the action host with action a_trymakeupcamlooks or a_trysku; for example, the
                // action host with an empty action gets no extra.
                if (!TextUtils.isEmpty(parseResult.host) && (parseResult.host.equals(getString(R.string.host_makeupcam)) ||
                        parseResult.host.equals(getString(R.string.host_trymakeupcamlooks)) ||
                        (parseResult.host.equals(getString(R.string.action)) &&
                                !TextUtils.isEmpty(parseResult.action) && (parseResult.action.equals(getString(R.string.a_trymakeupcamlooks)) || parseResult.action.equals(getString(R.string.a_trysku))))))
                    intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);

                startActivity(intent);
                return true;

            } else if (parseResult.host.equals(getString(R.string.action)) ||
                    parseResult.host.equals(getString(R.string.host_makeupcam)) ||
                    parseResult.host.equals(getString(R.string.host_trymakeupcamlooks)) ||
                    parseResult.host.equals(Globals.getInstance().getString(R.string.bc_host_layout))) {
                // These hosts are claimed but nothing more is done with them.
                return true;

            } else if (parseResult.host.equals(Globals.getInstance().getString(R.string.bc_host_action_back))) {
                // Handle back press
                handleBackPress();

            } else if (parseResult.host.equals(Globals.getInstance().getString(R.string.bc_host_post))) {
                // Try to open the specific post
                openPost(parseResult.id, "");

            } else if (parseResult.host.equals(getString(R.string.host_redirect))) {
                // Try to open redirect URL
                startActivity(new Intent().setClass(this,
                        (!StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme), scheme) &&
                                !StringUtils.isEqual(Globals.getInstance().getString(R.string.bc_scheme_ybc), scheme))
                                ? DeepLinkActivity.class
                                : com.torletro.beautycircle.controller.activity.DeepLinkActivity.class)
                        .setData(uri));
            } else if (parseResult.host.equals(getString(R.string.bc_host_live))) {
                // Live host: a missing or empty SourceType query parameter becomes "DeepLink"
                // before the live screen opens.
                String sourceType = uri.getQueryParameter("SourceType");
                if (TextUtils.isEmpty(sourceType)) {
                    sourceType = "DeepLink";
                }

                // open live
                Intents.openLive(this, parseResult.id, sourceType);
            } else if (parseResult.host.equals(getString(R.string.bc_host_profile))) {
                // goto BC profile
                startActivity(new Intent().setClass(this,
                        com.torletro.beautycircle.controller.activity.DeepLinkActivity.class)
                        .setData(uri));
            }
            // The remaining branches work as follows: the back host runs handleBackPress and the
            // post host opens the post by id. The redirect host goes to this package's
            // DeepLinkActivity, except with bc_scheme or bc_scheme_ybc, which use the beautycircle
            // one. The profile host always uses the beautycircle one.
            return true;
        }
        // Unrecognised scheme, so the caller can try another handler.
        return false;
    }

    /**
     * 隐藏全局的一些view
     */
    @Override
    public void closeBusyIndicator(String title){
        // The title is not used; the session is cleared after closing, so a second call falls back
        // to hiding the Support indicator.
        if (busySession != null){
            busySession.close();
            busySession = null;
        } else {
            support.hideBusyIndicator();
        }
    }

    /**
     * 面板打开时隐藏 live 通知布局。
     * @param isOpen    是否打开
     */
    @Override
    public void onPanelTransition(boolean isOpen) {
        // The live notification stays visible unless the panel is opening.
        int visibility = View.VISIBLE;
        if (isOpen) {
            visibility = View.GONE;
            // Opening the panel: touches on the launcher view are measured against the dragged
            // panel view, and the floating controller is hidden.
            final View ptfView = getCameraPanelUIControl().getDragLayout().getDraggedView();
            launcherView.setTouchReferenceView(ptfView);
            getFloatingController().hide();
        } else {
            // Closing the panel: the touch reference goes back to the full-screen focus area, the
            // live notification service gets work queued, and the live button and bottom bar are
            // refreshed.
            View referenceView = findViewById(R.id.item_focus_area_full_screen_camera);
            launcherView.setTouchReferenceView(referenceView);

            final Intent intent = OnGoingLiveNotificationService.createIntent(AppContext.getContext(), 0);
            JobIntentService.enqueueWork(getApplicationContext(), OnGoingLiveNotificationService.class, 1002, intent);

            updateLiveButton();
            updateBottomBar();
        }

        // This stays null until initViews has found the view inside the launcher view.
        if (liveNotificationView != null) {
            liveNotificationView.setVisibility(visibility);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Support is prepared before the base onCreate runs.
        support.onActivityCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void handleIntent(Intent intent) {
        // Redirect data comes from the RedirectUrl and SourceType extras; a null intent is
        // ignored.
        if (intent != null) {
            final String redirectUrl = intent.getStringExtra("RedirectUrl");
            final String sourceType = intent.getStringExtra("SourceType");
            handleRedirect(redirectUrl, sourceType);
        }
    }

    private void handleRedirect(@Nullable String redirectUrl, @Nullable String sourceType) {
        // A null or empty URL does nothing. With a network, the default session is shown before
        // the URL opens; without one, the no-network state is shown.
        if (!TextUtils.isEmpty(redirectUrl)) {
            if (ConnectionUtils.isNetworkAvailable()) {
                ViewSession session = (ViewSession)support.openDefaultSession();
                session.setVisible(true);
                openRedirectUrl(redirectUrl, sourceType);
            } else {
                showNoNetwork(true);
            }
        }
    }

    @Override
    protected void onPause() {
        // Support pauses first, then the base activity, then the camera panel.
        support.onActivityPause();
        super.onPause();
        getCameraPanelUIControl().pause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After state is restored, the panel transition is replayed without animation so the panel
        // shows its restored position at once.
        getCameraPanelUIControl().getTransition().setAnimated(false).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after running, so a later resume does not repeat the action.
        if (pendingUnit != null) {
            pendingUnit.actionOnResume();
            pendingUnit = null;
        }
    }

    @Override
    protected void onDestroy() {
        support.onActivityDestroy();
        super.onDestroy();
    }

    /**
     *  处理返回键
     */
    @Override
    public boolean handleBackPress() {
        // If the Support dialog lock is not acquired, with 400 ms as its timeout argument, the
        // base class handles the back press; otherwise Support decides whether to consume it.
        if (!support.getDialogLock().acquire(400L, TimeUnit.MILLISECONDS, (View) null)) {
            return super.handleBackPress();
        }

        return support.tryConsumeBackPress();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Must come before IntentUnit.create, because the unit constructors read the URL or data
        // from activity.getIntent().
        setIntent(intent);
        Intents.processNewIntent(intent);
        // The new-intent step runs now; the resume step waits for onResume.
        pendingUnit = IntentUnit.create(BrandWallActivity.this, intent);
        pendingUnit.actionOnNewIntent();
    }


    @Override
    protected void onStart() {
        super.onStart();
        support.onActivityStart();
    }

    @Override
    protected void onStop() {
        support.onActivityStop();
        super.onStop();
    }

    /**
     * 检测该 uri 是否由相机面板处理。
     * @param uri    uri
     * @return true  是
     */
    @Override
    public boolean canHandleUri(Uri uri) {
        // Delegates entirely to the static check on CameraPanelUIControl.
        return CameraPanelUIControl.canHandle(uri);

    }

    private CameraPanelUIControl createPanelUIControl() {
        // Registers this activity as the panel listener every time a new control is built.
        panelControl = new CameraPanelUIControl(this, gestureDetector);
        panelControl.setListener(this);
        return panelControl;
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Binds the launcher view to the focus area, the panel's drag layout and the product info
        // container; the getter creates the panel here if initControls has not yet done so.
        final View productInfoContainer = findViewById(R.id.product_info_container);
        final View referenceView = findViewById(R.id.item_focus_area_full_screen_camera);

        launcherView = (LauncherCameraView)findViewById(R.id.pip_camera_reference_view);
        launcherView.bindViews(referenceView, getCameraPanelUIControl().getDragLayout(), productInfoContainer);
        liveNotificationView = launcherView.findViewById(R.id.ycs_live_notification);
    }

    @Override
    protected void initControls() {
        super.initControls();
        createPanelUIControl();
    }

    public CameraPanelUIControl getCameraPanelUIControl() {
        if (panelControl == null) {
            createPanelUIControl();
        }
        return panelControl;
    }

    /**
     * Holds the activity weakly, so a stored pending unit does not keep a destroyed activity in
     * memory.
     */
    private static abstract class IntentUnit {
        protected final WeakReference<BrandWallActivity> activityRef;

        static IntentUnit create(BrandWallActivity activity, Intent intent) {
            // Any TabPage extra forces the default unit. Otherwise a RedirectUrl extra wins over a
            // data URI, and with neither the default unit is used.
            if (intent.getSerializableExtra("TabPage") == null) {
                if (intent.getStringExtra("RedirectUrl") != null) {
                    return new RedirectIntentUnit(activity);
                } else if (intent.getData() != null) {
                    return new DeepLinkIntentUnit(activity);
                }
            }

            return new DefaultIntentUnit(activity);
        }

        IntentUnit(BrandWallActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public abstract void actionOnNewIntent() ;
        public abstract void actionOnResume() ;
    }

    private static class RedirectIntentUnit extends IntentUnit {
        private final String redirectUrl;

        RedirectIntentUnit(BrandWallActivity activity) {
            super(activity);
            // The URL is taken from the activity's current intent, which onNewIntent has just
            // replaced.
            redirectUrl = activity.getIntent().getStringExtra("RedirectUrl");
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug(TAG, " [RedirectIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
        }

        @Override
        public void actionOnResume() {
            Log.debug(TAG, " [RedirectIntentUnit] actionOnResume");
            BrandWallActivity activity = activityRef.get();
            // The redirect runs on resume only when the permission check passes, and it runs with
            // no source type.
            if (PermissionChecker.check(activity).pass()) {
                activity.handleRedirect(redirectUrl, null);
            }
        }
    }

    private static class DeepLinkIntentUnit extends IntentUnit {
        private final Uri data;

        DeepLinkIntentUnit(BrandWallActivity activity) {
            super(activity);
            // The data is captured when the unit is built; the deep link is handled right away on
            // the new intent, and the resume step only logs.
            data = activity.getIntent().getData();
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug(TAG, " [DeeplinkIntentUnit] actionOnNewIntent");
            BrandWallActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleDeepLink(data);
            }
        }

        @Override
        public void actionOnResume() {
            Log.debug(TAG, " [DeeplinkIntentUnit] actionOnResume");
        }
    }

    /**
     * Used when no redirect or deep link applies; both steps only log.
     */
    private static class DefaultIntentUnit extends IntentUnit {

        DefaultIntentUnit(BrandWallActivity activity) {
            super(activity);
        }

        @Override
        public void actionOnNewIntent() {
            Log.debug(TAG, " [DefaultIntentUnit] actionOnNewIntent");
        }

        @Override
        public void actionOnResume() {
            Log.debug(TAG, " [DefaultIntentUnit] actionOnResume");
        }
    }
}
