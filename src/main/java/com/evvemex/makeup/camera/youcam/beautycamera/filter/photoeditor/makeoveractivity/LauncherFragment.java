/*
 * Drives the home page of the app's pager: a ListView whose header rows hold the banner pager, a
 * tile strip, the camera buttons and a cards layout, with a post feed below them. onCreateView
 * builds the list and its headers, onActivityCreated binds views and listeners, and onStart
 * rebuilds the banner pager. onResume and onPageSelected reload tiles, cards and ad state, while
 * onPause and onPageUnselected re-arm per-visit flags such as dfpPending, oneOnOnePending and
 * launcherSetup. Tile clicks share one lock, tileBusy plus setTilesClickable(false), which
 * onResume or a failure callback releases; most clicks start another screen and finish the
 * activity. Two rotating promote tiles use RotatingBanner, delayed main-thread runnables and
 * TileVisibilityChecker to rotate and to send de-duplicated show events, while static fields such
 * as bannerRefreshNeeded, launchCount, alertShown and firstAnimation are shared by every instance
 * in the process.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.FollowingPostAdapter;
import com.torletro.beautycircle.controller.adapter.HoroscopeAdapter;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.cards.live.LiveBrandCard;
import com.torletro.beautycircle.controller.cards.live.LiveScheduleCard;
import com.torletro.beautycircle.controller.clflurry.BcEventState;
import com.torletro.beautycircle.controller.clflurry.TrendingEvent;
import com.torletro.beautycircle.controller.fragment.HoroscopeFragment;
import com.torletro.beautycircle.controller.fragment.ScrollablePage;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.BrandWallInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.torletro.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.torletro.uma.countly.CountlyClient;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.DisposableHost;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.LeaveAdListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Meri_Add_Wali_Class;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.appindex.AppIndexClient;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.EventHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDailyHoroscopeEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherBannerEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherCardEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherPromoteTileEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherTileClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneConsultationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKResultPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSavingPageEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSkincareLivecam;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.VenusModelInitializer;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Camera;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.LiveDemoConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkLimits;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.UserPreferences;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuRequester;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.LiveShowCardHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview.WaitingCursorHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.PhotoQuality;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ResultPageBCActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppPreloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LauncherUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LowMemoryRestriction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ModelSyncHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.TileVisibilityChecker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdTileController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerPrototype;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.RotatingBanner;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CheckPurchaseTask;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.BAChatMenuActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.VideoConsultationUserActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFeatures;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.android.DeviceFlags;
import com.pf.common.android.DeviceUtils;
import com.pf.common.database.CacheDatabase;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.gl.GlConfig;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.permission.PermissionBuilder;
import com.torletro.beautycircle.BcLib;
import com.pf.common.check.Checks;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.rx.schedulers.MoreSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.BaiduAutoUpdateUtils;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StatusTracker;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.DeviceSupport;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import w.HorizontalScrollView;
import w.IndicatorView;
import w.ScrollView;
import w.SnapScrollTouchListener;
import w.dialogs.AlertDialog;

/**
 * As a NetworkManager.Listener it receives onUpdate, which redraws the new badges;
 * registerNetworkListener adds it in onActivityCreated and unregisterNetworkListener removes it in
 * onDestroyView.
 */
@SuppressWarnings("IfCanBeSwitch")
public class LauncherFragment extends ScrollablePage implements BaseArcMenuActivity.ArcMenuListener, NetworkManager.Listener {
    private static final String LT = "LauncherFragment";
    private static final String LTB = "LauncherTileBanner";
    /**
     * Incremented only by refreshBanners while AdController.isAdEnabled() holds. updateAdFlags
     * compares it with adCountThreshold, so with the default threshold of 2 the first refresh
     * (count 1) cannot show the banner ad and the second (count 2) can. onPageSelected also hands
     * it to LiveShowCardHelper.
     */
    private static int launchCount;
    /**
     * One-shot for checkSystemUpdate. It is set before the rules are checked, so the check runs at
     * most once per process whether or not a dialog appears.
     */
    private static boolean alertShown;
    /**
     * Created once per process when the class loads; every StatusManager.setImageIds and
     * setCurrentImageId call in this class passes it.
     */
    public static final UUID sessionId = UUID.randomUUID();
    /**
     * Static and written in several places: onCreateView sets it, refreshBanners copies its
     * argument into it, and CountlyListener.onSessionStarted clears it. updateAdFlags and setupBanners read it.
     */
    private static boolean bannerRefreshNeeded = true;
    /**
     * 1000 ms, the length of the slide of cardsLayout from bottomSpace up to 0 in
     * showHoroscopeCard.
     */
    private static final long ANIMATION_DURATION = TimeUnit.SECONDS.toMillis(1L);
    /**
     * Static, so only the first cards animation in the process gets the OvershootInterpolator;
     * showHoroscopeCard clears it right after starting that animation.
     */
    private static boolean firstAnimation = true;

    private ObservableRelativeLayout skinCareTile;
    private ObservableRelativeLayout promoteTile1;
    private ObservableRelativeLayout promoteTile2;
    private ObservableRelativeLayout brandWallBtn;
    private ObservableRelativeLayout oneOnOneTile;
    private ObservableRelativeLayout oneOnOneBaTile;
    /**
     * Guard for setupTileClicks: true once the promote tiles are bound, cleared by onPause and
     * onPageUnselected so the next visit binds them again.
     */
    private boolean launcherSetup;
    /**
     * Only refreshLauncher reads it; setLauncherMode writes it.
     */
    private boolean launcherMode;
    private View makeupCamBtn;
    private View extraBtn;
    private View settingBtn;
    private View skinCareCamBtn;
    private ImageView oneToOneImage;
    private ImageView oneToOneBackground;
    private TextView oneToOneTitle;
    TextView tryMoreCamBtn;
    private ViewPager bannerPager;
    private LiveViewPager liveOverlayPager;
    /**
     * Replaced by each setupBanners call. refreshBanners and onPageUnselected call destroy on it,
     * and onStop, onDestroy and onPageUnselected hand it to LauncherBannerRequest.resetBanners.
     */
    private LauncherBannerRequest.BannerPagerController bannerController;
    private IndicatorView bannerIndicator;
    private AppIndexClient appIndexClient;
    private AppIndexClient.AppIndexAction appIndexAction;
    /**
     * Set in onActivityCreated so the first onStart refreshes banners even before
     * setUserVisibleHint(true) has arrived; onStart clears it on the pass where it acts. onResume
     * reads it as well.
     */
    private boolean needsInitialLoad;
    /**
     * When true, the next trackLauncherShow calls builder.backFromFeature() and clears it. It is set again
     * whenever the page is hidden or a tile leaves for another screen.
     */
    private boolean showEventPending;
    private ListView listView;
    private Observable<Boolean> adStateObservable;
    private View.OnLayoutChangeListener dfpLayoutListener;
    private View.OnLayoutChangeListener oneOnOneLayoutListener;
    /**
     * Counted before trackLauncherShow runs, so the value 1 marks this instance's first resume.
     */
    private int resumeCount;
    private HoroscopeFragment horoscopeFragment;
    private LinearLayout cardsLayout;
    private View horoscopeView;
    private LiveScheduleCard liveScheduleCard;
    private LiveBrandCard liveBrandCard;
    private ResultPageBCActionUnit resultPageUnit;
    private View mainHeader;
    private View cameraHeader;
    /**
     * The launcher_bottom_space dimension: setupHoroscopeCard pushes cardsLayout down by it and
     * showHoroscopeCard animates the offset back to 0.
     */
    private float bottomSpace;
    private View noNetworkView;
    private View liveShowCardView;
    private LiveShowCardHelper liveShowCardHelper;
    /**
     * Set when LiveShowCardHelper reports its card scrolled into view; showHoroscopeCard then
     * turns horoscope auto-slide off.
     */
    private boolean horoscopeScrolled;
    /**
     * Mirrors whether connectivityReceiver is registered, so it is unregistered at most once; both
     * the receiver and onDestroy clear it before unregistering.
     */
    private boolean receiverRegistered;
    private PfBasePostListAdapter postAdapter;
    /**
     * Gate for trackTrendingShow: the first call sets it and loadLaunchContent clears it, so at
     * most one trending show event goes out per load.
     */
    private boolean pendingCheck;
    /**
     * tilesVisibility judges the horizontal tile strip and its promote tiles; mainAreaVisibility
     * judges the banner pager inside the main area. Both are built in onActivityCreated and
     * released in onDestroyView.
     */
    private TileVisibilityChecker tilesVisibility;
    private TileVisibilityChecker mainAreaVisibility;
    private ImageView bannerTile;
    /**
     * Wall-clock time in ms when the current DEDEFP banner was shown; checkDfpBannerExpiry
     * measures elapsed time from it. oneOnOneShownTime plays the same role for the one-on-one
     * tile.
     */
    private long dfpShownTime;
    private RotatingBanner dfpRotation;
    private RotatingBanner oneOnOneRotation;
    private BannerPrototype.ResolvedBanner dfpBanner;
    private HorizontalScrollView tilesScrollView;
    private long oneOnOneShownTime;
    private BannerPrototype.ResolvedBanner oneOnOneBanner;
    private String minimumVersion;
    private int minAge;
    private AdController adController;
    /**
     * bannerAdCount is re-read from preferences by updateAdFlags, and onPageSelected compares it
     * with adCountLimit before loading ads. showBannerAd is what updateAdFlags decides and
     * setupBanners passes on; adSettingPending is read by updateAdFlags.
     */
    private int bannerAdCount;
    private boolean showBannerAd;
    private boolean adSettingPending;
    /**
     * Set true by the horoscope show callbacks, and by the fail callback when a network is
     * available; while true, onPageSelected and onRetry skip addCardsLayout. onDestroy clears it.
     */
    boolean horoscopeVisible;
    // to track fragment visibility
    private boolean userVisible;
    private VisibilityScrollView cardVisibility;
    /**
     * The lock shared by the tile clicks: a click that sees it true returns at once. onResume
     * clears it, as do the update-dialog, error and consultation-dialog callbacks that keep the
     * user on this page.
     */
    boolean tileBusy;
    private ObservableRelativeLayout naturalMakeupBtn;
    private ObservableRelativeLayout dfpParent;
    private ObservableRelativeLayout nativeAdTile;
    /**
     * Created in onCreateView with the host activity; only naturalMakeupClick calls it, right
     * before finishing the activity.
     */
    Meri_Add_Wali_Class meraAD;
    /**
     * Built with this fragment when the instance is constructed; onActivityCreated attaches
     * nativeAdTile to it, and onDestroyView and updateNativeAdTile release it.
     */
    private final AdTileController adTileController = AdTileController.create(this);
    /**
     * Starts true, so the first onResume after the list exists only clears it; each later resume
     * reloads the launch content and re-arms card show tracking.
     */
    private boolean skipResumeRefresh = true;
    /** The position of a selection that came before the page had a view, else -1. */
    private int selectedBeforeView = -1;
    /**
     * true means the tile loads on the next updateDfpTile. That call clears the flag, and onPause
     * and onPageUnselected set it again, so each visit loads the tile once.
     */
    private boolean dfpPending = true;
    /**
     * Same per-visit rule as dfpPending, applied by refreshOneOnOneRotation.
     */
    private boolean oneOnOnePending = true;
    /**
     * Defaults kept when loadAdConfig finds no ad info or a non-positive value: with both at 2,
     * the banner ad needs a launchCount of at least 2 and a stored show count below 2.
     */
    private int adCountThreshold = 2;
    private int adCountLimit = 2;

    /**
     * Maps server card ids to views inside cardsLayout; ImmutableMap keeps this insertion order
     * when updateCardVisibility walks it. card_trending has no entry, so updateTrendingVisibility
     * reads it from the raw list instead.
     */
    private final Map<String, Integer> cardIdMap = new ImmutableMap.Builder<String, Integer>()
            .put("card_horoscope", R.id.launcher_card_horoscope)
            .put("card_live_brand_schedule", R.id.live_brand_schedule_cards)
            .put("card_live_schedule", R.id.live_schedule_container)
            .put("card_target", R.id.bcCardTarget)
            .put("card_feature_room", R.id.bcCardFeatureRoom)
            .build();

    private final LauncherBannerRequest.BannerQueryListener bannerStateListener = new LauncherBannerRequest.BannerQueryListener() {
        @Override
        public void onQueryFlagChanged(boolean needRefresh) {
            Log.d(LT, "needRefresh:" + needRefresh);
            // onQueryFlagChanged(false) is a no-op. Otherwise the refresh runs 200 ms later, and only if the
            // activity passes PermissionChecker, activity.isLauncherPageShown() is true, a controller exists and the
            // fragment is resumed. A refresh that misses these conditions is dropped, not retried.
            if (!needRefresh) {
                return;
            }
            final LauncherActivity activity = (LauncherActivity) getActivity();
            if (activity != null) {
                AppContext.postDelayed(() -> refreshIfReady(activity), 200L);
            }
        }

        private void refreshIfReady(LauncherActivity activity) {
            if (PermissionChecker.of(activity).pass() && activity.isLauncherPageShown() && bannerController != null && isResumed()) {
                Log.d(LT, "refresh launcher banner");
                // The old controller is reset before refreshBanners destroys it and builds a new
                // one; refreshBanners gets the static flag as it stands, whatever onCreateView, an
                // earlier refresh or CountlyListener last set.
                LauncherBannerRequest.resetBanners(bannerController);
                refreshBanners(bannerRefreshNeeded);
            }
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private final Consumer<Object> bannerAction = new Consumer<Object>() {
        @Override
        public void accept(Object o) throws Exception {
            ensureModelsAndAds();
            initVenusModel();
            checkSystemUpdate();
        }

        private void ensureModelsAndAds() {
            ModelSyncHelper.fetchModels();
        }

        private void initVenusModel() {
            // AsyncTask.THREAD_POOL_EXECUTOR keeps the initialization off the main thread; any
            // Throwable is caught and logged, so a failure never reaches the Rx chain that called
            // accept.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                VenusModelInitializer.initialize();
                            } catch (Throwable t) {
                                Log.e(LT, "VenusModel init failed.", t);
                            }
                        }
                    }
            );
        }
    };

    @SuppressWarnings("FieldCanBeLocal")
    private final Consumer<Object> consultationAction = new Consumer<Object>() {
        @Override
        public void accept(Object o) throws Exception {
            subscribeSkuDownloads();
            // Fire-and-forget: completion does nothing and errors go to
            // RxSchedulers.ERROR_CONSUMER.
            CheckPurchaseTask.INSTANCE.checkPurchase().subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
        }

        private void subscribeSkuDownloads() {
            // onPreloadDone runs on the main thread only after openDatabase completes; a failure
            // goes to the error consumer and skips every step in onPreloadDone.
            Completable
                    .fromRunnable((Runnable) AppPreloader.Jobs::openDatabase)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onPreloadDone, RxSchedulers.ERROR_CONSUMER);
        }

        private void onPreloadDone() throws Exception {
            UserInfo userInfo = AccountManager.getUserInfo();
            // A signed-in user gets a BA check; for a guest any stored BA info is cleared.
            if (userInfo != null) {
                checkVideoConsultation(userInfo.id);
            } else {
                VideoConsultationUtility.clearBaInfo();
            }

            if (getActivity() != null && getActivity().getIntent() != null) {
                Intent intent = getActivity().getIntent();
                // The extra defaults to true and is rewritten to false on the same intent, so
                // later emissions skip the query. Example: the first emission reads true, fetches
                // SKUs and stores false; the second reads false and skips.
                if (intent.getBooleanExtra("FLAG_QUERY_SKU", true)) {
                    intent.putExtra("FLAG_QUERY_SKU", false);
                    SkuRequester.fetchSkus(getActivity());
                }
            }
            // These two clears run after every preload, whether or not SKUs were queried.
            SkuUnit.clearSkuWhiteList();
            SkuSetUnit.clearExcludedSkuSetIds();
        }
    };

    /**
     * Kept as fields so Globals.removeMainThreadCallback can cancel exactly the instance that was
     * posted; onPause and onPageUnselected do so.
     */
    private final Runnable dfpRunnable = () -> checkDfpBannerExpiry();

    private final Runnable oneOnOneRunnable = () -> checkOneOnOneBannerExpiry();

    /**
     * Added in onPause and onPageUnselected and removed in onPageSelected and onDestroy, so follow
     * changes made while this page is hidden reach the feed. The bundle carries the keys
     * followFlag and userId.
     */
    private final RefreshManager.RefreshListener refreshListener = new RefreshManager.RefreshListener() {
        @Override
        public void onEvent(Bundle bundle) {
            if (bundle != null) {
                boolean isFollow = bundle.getBoolean("followFlag");
                long fuid = bundle.getLong("userId");
                // The single follow state is written only for a user the adapter already tracks;
                // the posts are refreshed either way.
                if (postAdapter != null && postAdapter.followStates != null && postAdapter.followStates.get(fuid) != null) {
                    postAdapter.setFollowState(Long.valueOf(fuid), Boolean.valueOf(isFollow));
                }
                // Refresh all related posts to show updated following action
                if (postAdapter != null) {
                    postAdapter.refreshPosts();
                }
            }
        }
    };

    /**
     * Registered by showHoroscopeCard(false), the path where the horoscope failed with no network
     * available.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts on the first broadcast that finds a connection: the receiver unregisters
            // itself, clears the flag onDestroy checks, then calls onRetry() to try adding the cards
            // again.
            if (ConnectionUtils.isNetworkAvailable() && context != null) {
                receiverRegistered = false;
                ConnectionUtils.unregisterReceiver(context.getApplicationContext(), connectivityReceiver);
                LauncherFragment.this.onRetry();
            }
        }
    };

    private final AdCallback adListener = new AdCallback() {
    };

    /**
     * Unlike most tiles this one does not finish the activity, so the lock stays until onResume. A
     * busy lock or a null context drops the click before any event is sent.
     */
    private final View.OnClickListener brandWallClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (tileBusy || getContext() == null) {
                return;
            }

            YMKLauncherEvent.Builder builder = new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BRAND_WALL, YMKLauncherEvent.Operation.CLICK);
            builder.send();
            tileBusy = true;
            setTilesClickable(false);
            String targetUrl = LauncherUtility.getBrandWallUrl();
            ActivityNavigator.openBrandWall(getContext(), targetUrl);
        }
    };

    private final View.OnClickListener naturalMakeupClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) return;

            // Both click events go out and the saving and result page sources are recorded as
            // NATURAL and EDIT_PHOTO before the lock is taken.
            YMKLauncherTileClicksEvent launcherTileClicksEvent = new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.NaturalMakeup);
            launcherTileClicksEvent.send();
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NATURAL, YMKLauncherEvent.Operation.CLICK).send();
            YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.NATURAL);
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.EDIT_PHOTO);

            tileBusy = true;
            setTilesClickable(false);
            if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                EventHelper.setCamType(EventHelper.CamType.PHOTO_MAKEUP);
            }
            // StatusManager is reset, session id -1 and no image ids under sessionId, before the
            // picker intent is built and started.
            StatusManager.getInstance().setSessionId(-1L);
            StatusManager.getInstance().setImageIds(null, sessionId);
            LibraryPickerActivity.State state = new LibraryPickerActivity.State("editView");
            Intent intent = ActivityNavigator.createPhotoPickerIntent(getContext(), state);
            startActivity(intent);
            meraAD.ADD_Chalao();
            finishActivity();
            // Set after finishing, so if this instance is shown again its next trackLauncherShow
            // calls builder.backFromFeature().
            showEventPending = true;
        }
    };

    private final View.OnClickListener oneOnOneClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set on oneOnOneBaTile in onActivityCreated; the regular one-on-one tile uses
            // OneOnOneClickListener instead.
            if (tileBusy) return;
            tileBusy = true;
            setTilesClickable(false);
            // When VideoConsultationUtility.needsUpdate(minimumVersion) is true, a dialog is shown instead,
            // and its button handler unlocks the tiles. The click event is logged only on the
            // other path.
            if (VideoConsultationUtility.needsUpdate(minimumVersion)) {
                VideoConsultationUtility.showUpdateDialog(getActivity(), this::onVideoConsultRetry);
            } else {
                YMKLauncherEvent.Builder builder = new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.BEAUTY_ADVISER, YMKLauncherEvent.Operation.CLICK);
                builder.send();

                PermissionBuilder _pb = VideoConsultationUtility.permissionBuilder(getActivity()).build();
                _pb.request(
                                new PermissionBuilder.PermissionGrantedAction(_pb) {
                                    @Override
                                    public void onGranted() {
                                        // On grant the chat menu opens with
                                        // FLAG_ACTIVITY_CLEAR_TOP and this activity finishes, so
                                        // the lock is left taken on this path.
                                        Intent intent = new Intent(getAppContext(), BAChatMenuActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finishActivity();
                                    }
                                },
                                this::onVideoConsultError
                        );
            }
        }

        // Both callbacks only undo the lock taken at the start of onClick, so the user can tap a
        // tile again.
        private void onVideoConsultRetry(DialogInterface dialog, int which) {
            tileBusy = false;
            setTilesClickable(true);
        }

        private void onVideoConsultError(Throwable e) throws Exception {
            tileBusy = false;
            setTilesClickable(true);
        }
    };

    private final View.OnClickListener looksClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) return;
            tileBusy = true;
            setTilesClickable(false);
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Templates).send();
            NetworkManager networkManager = NetworkManager.getInstance();
            // setNewBadgeClicked runs before the LOOKS click event is sent, and only while the
            // Extras item still carries its new badge; a null NetworkManager skips it.
            if (networkManager != null && networkManager.getNewBadgeState().isNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
                YMKLauncherEvent.setNewBadgeClicked(true);
            }
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LOOKS, YMKLauncherEvent.Operation.CLICK).send();
            Intent intent = new Intent(getAppContext(), MoreMakeupActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    private final LauncherUtility.TileListener tileClick1 = new LauncherUtility.TileListener() {
        @Override
        public void onClick(View v) {
            // Handed to LauncherUtility.bindPromoteTile with PROMOTE_TILE_1_ACTION in
            // setupTileClicks. It takes the lock and opens getAction() on the host activity
            // without finishing it.
            if (tileBusy) return;
            tileBusy = true;
            setTilesClickable(false);
            getAction().open(LauncherFragment.this.getActivity());
        }
    };

    private final LauncherUtility.TileListener tileClick2 = new LauncherUtility.TileListener() {
        @Override
        public void onClick(View v) {
            // Same as tileClick1 for promoteTile2; onActivityCreated also sets it directly as
            // promoteTile2's click listener.
            if (tileBusy) return;
            tileBusy = true;
            setTilesClickable(false);
            getAction().open(LauncherFragment.this.getActivity());
        }
    };

    /**
     * Dims the camera button to 0.25 alpha on press and restores 1.0 on release or cancel. onTouch
     * always returns true, so the view's own click handling never sees these events and a click
     * happens only through the performClick below.
     */
    private final View.OnTouchListener makeupCamTouch = new View.OnTouchListener() {
        private void animateAlpha(View view, boolean normal) {
            view.setAlpha(normal ? 1.0f : 0.25f);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d("YMK173022-0001", "ACTION_DOWN");
                    animateAlpha(v, false);
                    Log.d("YMK173022-0001", "ACTION_DOWN after doAnimation");
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d("YMK173022-0001", "ACTION_UP");
                    float eventX = event.getX();
                    float eventY = event.getY();
                    // Example: on a 200 px wide button an ACTION_UP at x = 210, or at y = -5, only
                    // restores alpha, while x = 120 inside the height clicks first.
                    if (eventX < 0 || eventX > v.getWidth() || eventY < 0 || eventY > v.getHeight()) {
                        // The button has been dragged out of the bound, treat this event as a cancel action.
                        animateAlpha(v, true);
                    } else {
                        Log.d("YMK173022-0001", "ACTION_UP performClick start");
                        v.performClick();
                        Log.d("YMK173022-0001", "ACTION_UP performClick end");
                        animateAlpha(v, true);
                    }
                    Log.d("YMK173022-0001", "ACTION_UP after doAnimation");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.d("YMK173022-0001", "ACTION_CANCEL");
                    animateAlpha(v, true);
                    Log.d("YMK173022-0001", "ACTION_CANCEL after doAnimation");
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private final View.OnClickListener makeupCamClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The lock is checked before the device check, so a busy page shows no
            // unsupported-device toast; skinCareClick checks them in the other order.
            if (tileBusy) return;

            if (isDeviceUnsupported()) return;

            tileBusy = true;
            setTilesClickable(false);
            // Camera permissions come from CameraCtrl, split into required and optional sets; the
            // events and the camera launch wait for onGranted.
            PermissionBuilder _pb = PermissionHelper.builder(getActivity(), R.string.permission_camera_fail)
                    .required(CameraCtrl.getRequiredPermissions())
                    .optional(CameraCtrl.getOptionalPermissions())
                    .build();
            _pb.request(
                            new PermissionBuilder.PermissionRequestAction(_pb, 1) {
                                @Override
                                public void onGranted() {
                                    YMKLauncherTileClicksEvent launcherTileClicksEvent = new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Makeup);
                                    launcherTileClicksEvent.send();
                                    new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.VTO, YMKLauncherEvent.Operation.CLICK).send();
                                    // A synthetic ACTION_CANCEL at (-1, -1) goes through
                                    // makeupCamTouch and restores full alpha before the camera
                                    // opens. The activity is not finished here, so onResume later
                                    // releases the lock.
                                    v.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, -1.0F, -1.0F, 0));
                                    ActivityNavigator.openCamera(getActivity());
                                }
                            },
                            RxSchedulers.ERROR_CONSUMER
                    );
        }
    };

    private final View.OnClickListener settingClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tileBusy) return;
            tileBusy = true;
            setTilesClickable(false);
            new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Setting).send();

            // The new-badge flag is recorded before the SETTING click event, and only while
            // LauncherSettingItem is still new.
            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null && networkManager.getNewBadgeState().isNew(NewBadgeState.BadgeItemType.LauncherSettingItem)) {
                YMKLauncherEvent.setNewBadgeClicked(true);
            }

            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SETTING, YMKLauncherEvent.Operation.CLICK).send();
            // Consultation mode has its own settings page (country, feedback, and on to the secret page).
            Intent intent = new Intent(getAppContext(), QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() ? ConsultationSettingActivity.class : SettingActivity.class);
            startActivity(intent);
            finishActivity();
        }
    };

    private final View.OnClickListener dfpClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The deep link comes from the view tag written by setupDfpTileContent. This click
            // takes no lock and does not finish the activity; the CLICK event uses the current
            // dfpBanner.
            Uri deepLink = (Uri) v.getTag();
            openDeepLink(deepLink);
            trackPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner);
        }
    };

    /**
     * Registered in onActivityCreated and removed in onDestroyView. On any account change it
     * clears cached follow states and BA info, then re-checks BA status only for a signed-in user.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            if (postAdapter != null && postAdapter.followStates != null) {
                postAdapter.followStates.clear();
            }
            VideoConsultationUtility.clearBaInfo();
            if (userInfo != null) {
                checkVideoConsultation(userInfo.id);
            }
        }
    };

    /**
     * Shared by the tiles passed to setupPressStates: 0.25 alpha while pressed, 1.0 otherwise.
     */
    private final ObservableRelativeLayout.PressStateChangeListener pressStateListener = new ObservableRelativeLayout.PressStateChangeListener() {
        @Override
        public void onPressStateChanged(ObservableRelativeLayout layout, boolean active) {
            layout.setAlpha(active ? 0.25f : 1.0f);
        }
    };

    /**
     * Registered in onCreateView and removed in onDestroy. It forces a feed reload and, once the
     * list exists and the fragment is resumed, asks the server for the card list again.
     */
    private final AccountManager.AccountListener accountLoginListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.d();
            if (postAdapter != null) {
                postAdapter.needRefresh = true;
                postAdapter.reload();
            }
            if (listInitialized && isResumed()) {
                requestCardList();
            }
        }
    };

    private final View.OnClickListener skinCareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isDeviceUnsupported runs first, so its toast appears even while another tile is
            // busy. This tile also requires ActivityChecker.isAlive.
            if (!isDeviceUnsupported() && !tileBusy && ActivityChecker.isAlive(getActivity())) {
                YMKSkincareLivecam.setSource(YMKSkincareLivecam.Source.LAUNCHER);
                tileBusy = true;
                setTilesClickable(false);
                PermissionBuilder _pb = PermissionHelper.builder(getActivity(), R.string.permission_camera_fail)
                        .required(CameraCtrl.getRequiredPermissions())
                        .optional(CameraCtrl.getOptionalPermissions())
                        .build();
                _pb.request(
                                new PermissionBuilder.PermissionRequestAction(_pb, 1) {
                                    @Override
                                    public void onGranted() {
                                        launchSkinCareCam();
                                    }
                                },
                                RxSchedulers.ERROR_CONSUMER
                        );
            }
        }
    };

    /**
     * Builds the list and its headers. Header order fixes list positions: mainHeader,
     * cameraHeader, then the optional live show card. cardsLayout is added later by addCardsLayout
     * and so comes after them. Which layout pair is inflated depends on
     * QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TraceLogger.TraceSection _trace = TraceLogger.begin(LT, "onCreateView");
        adStateObservable = adTileController.getAdState();
        View rootView = inflater.inflate(R.layout.fragment_launcher, container, false);
        // initList builds the scrollable list with the given footer layout; listInitialized is set
        // right after, and later lifecycle methods test it before touching the list.
        initList(inflater, rootView, null, Integer.valueOf(R.layout.bc_view_pf_footer));
        listInitialized = true;

        listView = (ListView) scrollableView;
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            mainHeader = inflater.inflate(R.layout.launcher_main_layout, listView, false);
            cameraHeader = inflater.inflate(R.layout.launcher_camera_layout, listView, false);
        } else {
            mainHeader = inflater.inflate(R.layout.launcher_main_new_layout, listView, false);
            cameraHeader = inflater.inflate(R.layout.launcher_camera_new_layout, listView, false);
        }
        // The live-camera tile in either home: its click opens a consultation brand's deep link or the live camera.
        if (!LowMemoryRestriction.isRestricted()) {
            View liveCamTile = cameraHeader.findViewById(R.id.launcherLiveCamBtn);
            liveCamTile.setVisibility(View.VISIBLE);
            liveCamTile.setOnClickListener(new LiveCamTileClickListener(this));
        }
        // Remove footer to remove space for list view
        if (shouldRemoveFooter()) {
            listView.removeFooterView(footerView);
        }

        listView.addHeaderView(mainHeader, null, false);
        listView.addHeaderView(cameraHeader, null, false);
        View liveShowCardView = this.liveShowCardView;
        if (liveShowCardView != null) {
            listView.addHeaderView(liveShowCardView, null, false);
        }
        listView.setHeaderDividersEnabled(false);

        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            setupTrendingListLayout();
        }
        AccountManager.addAccountListener(accountLoginListener);
        adController = new AdController();
        loadAdConfig();
        // Every view creation resets the static flag to true, replacing a false left by
        // CountlyListener or an earlier refreshBanners.
        bannerRefreshNeeded = true;
        _trace.close();

        final File lockDirectory = new File(DownloadFolderHelper.getAcneAnimationFolder());
        // The folder from DownloadFolderHelper.getAcneAnimationFolder() is the unzip target, so its presence means the
        // animation is already unpacked. The download runs only when AcneDaily.isAcneEnabled() holds and the
        // folder is missing.
        if (AcneDaily.isAcneEnabled() && !lockDirectory.exists()) {
            // The Disposable goes to the activity's DisposableHost; with no activity the download
            // is skipped for this view.
            DisposableHost activity = (DisposableHost) getActivity();
            if (activity != null) {
                activity.addDisposable(loadAcneTurnHeadAnimation());
            }
        }
        meraAD = new Meri_Add_Wali_Class(getActivity());
        return rootView;
    }

    /**
     * Fetches the download list for the one item name, then on the computation scheduler downloads
     * and unzips the first item. Errors at each stage are only logged. The returned Disposable
     * covers the list request; the Disposable of the file download started from its result is not
     * kept.
     */
    public static Disposable loadAcneTurnHeadAnimation() {
        return new NetworkRequests.NetworkListRequest(Lists.newArrayList("ymk_acne_turn_head_animation"))
                .execute()
                .observeOn(Schedulers.computation())
                .subscribe((Consumer<DownloadResponse>) LauncherFragment::handleDownloadResponse,
                        (Consumer<Throwable>) LauncherFragment::logDownloadItemError);
    }

    /** The acne resources the skin-care pages need: the one acne item the tree downloads (the turn-head animation). */
    public static Disposable downloadAcneResources() {
        return loadAcneTurnHeadAnimation();
    }

    private static void handleDownloadResponse(DownloadResponse response) throws Exception {
        Log.d(LT, "GetDownloadItemResponse success");
        // Only the first item is used; an empty item list makes get(0) throw and nothing is
        // downloaded.
        DownloadResponse.DownloadItem downloadItem = response.getItems().get(0);
        downloadAcneAnimation(downloadItem.uri);
    }

    private static void logDownloadItemError(Throwable throwable) throws Exception {
        Log.e(LT, "GetDownloadItemResponse error" + throwable);
    }

    /**
     * Downloads under DownloadFolderHelper.getRootFolderPath() and unzips into getAcneAnimationFolder(), the
     * folder onCreateView checks for.
     */
    private static Disposable downloadAcneAnimation(URI uri) {
        // The archive lands in the root download folder, and unzipDownloadedFile then extracts it
        // into the acne animation folder.
        File rootFile = new File(DownloadFolderHelper.getRootFolderPath());
        return new FileDownloadRequest()
                .setUri(uri)
                .setFolder(rootFile)
                .setRetryLimit(NetworkLimits.getRetryLimit())
                .setTaskManager(NetworkTaskManagerProvider.getTaskManager())
                .submit()
                .toSingle().observeOn(Schedulers.computation())
                .subscribe((Consumer<DownloadCompleteEvent>) downloadFile -> unzipDownloadedFile(rootFile, downloadFile),
                        (Consumer<Throwable>) LauncherFragment::logDownloadError);
    }

    private static void unzipDownloadedFile(File rootFile, DownloadCompleteEvent downloadFile) throws Exception {
        Log.d(LT, "download success");
        String path = DownloadFolderHelper.getAcneAnimationFolder();
        // The target folder is created with its parents when missing, then the archive unpacks
        // into it.
        File saveFolder = new File(path);
        if (!saveFolder.exists()) {
            saveFolder.mkdirs();
        }
        UnzipHelper.unzip(downloadFile.getFile(), saveFolder);
    }

    private static void logDownloadError(Throwable throwable) throws Exception {
        Log.e(LT, "download error " + throwable);
    }

    /**
     * Releases what onCreateView and showHoroscopeCard registered. The controller goes to
     * LauncherBannerRequest.resetBanners here only when activity.isLauncherPageShown() is false; onStop covers the true case.
     */
    @Override
    public void onDestroy() {
        AccountManager.removeAccountListener(accountLoginListener);
        RefreshManager.followNotifier.removeListener(refreshListener);
        if (receiverRegistered) {
            receiverRegistered = false;
            ConnectionUtils.unregisterReceiver(AppContext.get(), connectivityReceiver);
        }
        horoscopeVisible = false;
        // The ad controller is paused with the activity before being destroyed; onPageUnselected
        // does the same pair.
        if (adController != null) {
            adController.pause(getActivity());
            adController.destroy();
        }

        if (liveShowCardHelper != null) {
            liveShowCardHelper.release();
        }

        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null && !activity.isLauncherPageShown()) {
            if (bannerController != null)
                LauncherBannerRequest.resetBanners(bannerController);
        }

        super.onDestroy();
    }

    @Override
    public void onListCreated() {
        super.onListCreated();
        footerView.setBackgroundColor(Color.parseColor("#DFDFDF"));
    }

    /**
     * Adds a fresh cardsLayout as the last list header, removing the previous one first so only
     * one cards header exists. When the new layout is not visible and the page is not in
     * consultation mode, the cards are set up and the card list requested; otherwise show events
     * are only re-checked.
     */
    private void addCardsLayout() {
        if (getContext() == null) {
            return;
        }
        if (cardsLayout != null) {
            listView.removeHeaderView(cardsLayout);
        }
        cardsLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.launcher_cards_layout, listView, false);
        listView.addHeaderView(cardsLayout, null, false);
        if (cardsLayout.getVisibility() != View.VISIBLE && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            setupCardViews();
            setupHoroscopeCard();
        } else {
            trackCardShown(true, true, true, true);
        }
    }

    /**
     * True in consultation mode or launcher-only low-memory mode. The same test zeroes the bottom
     * space in computeHeight, so header sizing matches whether the footer is present.
     */
    private boolean shouldRemoveFooter() {
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() || LowMemoryRestriction.isLauncherOnly();
    }

    /**
     * Sizes the headers from the screen once, after which the listener removes itself. If the
     * activity fails ActivityChecker.isAlive, the listener stays attached for the next layout pass.
     */
    private void setupTrendingListLayout() {
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            // mainHeight is the width divided by 8/7; the fallback divides widthPixels by 8/6,
            // which is three quarters of the width.
            final float ratioA = 8.0f / 7.0f;
            final float ratioB = 8.0f / 6.0f;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                TraceLogger.TraceSection _trace = TraceLogger.begin(LT, "mTrendingList.onLayoutChange");
                Activity activity = getActivity();
                if (ActivityChecker.isAlive(activity)) {
                    // Main header height is ColorUtils.dpToPx(screenWidthDp) divided by 8/7, i.e. times
                    // 7/8: a value of 1080 gives 945.
                    int mainHeight = (int) (ColorUtils.dpToPx(activity.getResources().getConfiguration().screenWidthDp) / ratioA);
                    int cameraHeight = computeHeight(v, mainHeight);
                    if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                        setCameraHeight(cameraHeight);
                    }
                    setMainHeight(mainHeight);
                    v.removeOnLayoutChangeListener(this);
                }
                _trace.close();
            }

            // Camera height is the list's measured height minus the main header and the bottom
            // space. Example: measured 2000, main 945 and bottom 100 give 955. If that is below
            // launcher_camera_area_container_height, the main height is recomputed from
            // widthPixels times 3/4: 1080 px gives 810, so 2000 − 810 − 100 = 1090.
            private int computeHeight(View v, int mainHeight) {
                int bottomSpace = shouldRemoveFooter() ? 0 :
                        (int) Globals.getInstance().getResources().getDimension(
                                R.dimen.launcher_bottom_space);
                int cameraHeight = v.getMeasuredHeight() - mainHeight
                        - bottomSpace;
                if (cameraHeight < Globals.getInstance().getResources()
                        .getDimension(R.dimen.launcher_camera_area_container_height)) {
                    mainHeight = (int) (Globals.getInstance().getResources()
                            .getDisplayMetrics().widthPixels / ratioB);
                    cameraHeight = v.getMeasuredHeight() - mainHeight
                            - bottomSpace;
                }
                return cameraHeight;
            }

            private void setCameraHeight(int cameraHeight) {
                // setLayoutParams is skipped when the height already matches.
                if (cameraHeader.getLayoutParams().height != cameraHeight) {
                    ViewGroup.LayoutParams layoutParams = cameraHeader.getLayoutParams();
                    layoutParams.height = cameraHeight;
                    cameraHeader.setLayoutParams(layoutParams);
                }
            }

            private void setMainHeight(int height) {
                final AbsListView.LayoutParams params = (AbsListView.LayoutParams) mainHeader.getLayoutParams();
                params.height = height;
                // The new height is applied through Globals.postToMainThread, on a later
                // main-thread pass instead of inside onLayoutChange.
                Globals.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mainHeader.setLayoutParams(params);
                    }
                });
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        TraceLogger.TraceSection _trace = TraceLogger.begin(LT, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        needsInitialLoad = true;
        cardVisibility = new VisibilityScrollView(getContext());
        // findViewById here is the private helper that also searches the list headers, so views
        // inside mainHeader and cameraHeader resolve even though they live in the list.
        bannerPager = (ViewPager) findViewById(R.id.launcher_banner_viewpager);
        liveOverlayPager = (LiveViewPager) findViewById(R.id.liveOverlayPager);
        // LiveViewPager passes each touch to bannerPager first, so swipes on the overlay also
        // reach the banners.
        liveOverlayPager.setDelegateView(bannerPager);
        bannerIndicator = (IndicatorView) findViewById(R.id.launcher_banner_viewpager_indicator);
        extraBtn = findViewById(R.id.launcherExtra);
        settingBtn = findViewById(R.id.launcherSettingButton);
        naturalMakeupBtn = (ObservableRelativeLayout) findViewById(R.id.launcherNaturalMakeupBtn);
        oneOnOneTile = (ObservableRelativeLayout) findViewById(R.id.one_on_one);
        oneOnOneBaTile = (ObservableRelativeLayout) findViewById(R.id.one_on_one_ba);
        oneToOneImage = (ImageView) findViewById(R.id.one_to_one_tile_image_view);
        oneToOneBackground = (ImageView) findViewById(R.id.one_to_one_tile_background);
        oneToOneTitle = (TextView) findViewById(R.id.one_to_one_tile_title);
        dfpParent = (ObservableRelativeLayout) findViewById(R.id.launcher_dfp_parent);
        nativeAdTile = (ObservableRelativeLayout) findViewById(R.id.launcher_native_ad_tile);
        adTileController.attach(nativeAdTile);

        promoteTile1 = (ObservableRelativeLayout) findViewById(R.id.launcherPromoteTile1);
        promoteTile2 = (ObservableRelativeLayout) findViewById(R.id.launcherPromoteTile2);

        // Consultation mode gets the camera-area skin-care button, otherwise the tile in the
        // strip; only one of skinCareTile and skinCareCamBtn is assigned, so the other stays null.
        setupBrandWallTile();
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            setupSkinCareCamButton();
        } else {
            setupSkinCareTile();
        }

        makeupCamBtn = findViewById(R.id.launcherMakeupCamBtn);
        makeupCamBtn.setOnTouchListener(makeupCamTouch);
        makeupCamBtn.setOnClickListener(makeupCamClick);

        // The hint shows only outside consultation mode and until
        // PreferenceHelper.isNoCameraHintShown() is true; KitKat and older get a different string.
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !PreferenceHelper.isNoCameraHintShown()) {
            tryMoreCamBtn = (TextView) findViewById(R.id.tryMoreCamBtn);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                tryMoreCamBtn.setText(R.string.skin_makeup_try_them);
            }
            tryMoreCamBtn.setVisibility(View.VISIBLE);
        }

        bannerTile = (ImageView) findViewById(R.id.launcher_banner_tile);

        naturalMakeupBtn.setOnClickListener(naturalMakeupClick);
        oneOnOneBaTile.setOnClickListener(oneOnOneClick);
        promoteTile2.setOnClickListener(tileClick2);
        extraBtn.setOnClickListener(looksClick);
        settingBtn.setOnClickListener(settingClick);

        // One scroll listener fans out to both helpers in a fixed order: TileScrollListener first,
        // then BottomBarScrollListener.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private final List<AbsListView.OnScrollListener> listeners = ImmutableList.of(new TileScrollListener(), new BottomBarScrollListener());

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                for (AbsListView.OnScrollListener listener : listeners) {
                    listener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                for (AbsListView.OnScrollListener listener : listeners) {
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });

        tilesScrollView = (HorizontalScrollView) findViewById(R.id.launcherTilesScrollView);
        ViewGroup tilesRegion = (ViewGroup) findViewById(R.id.launcherTilesRegion);
        // SnapScrollTouchListener handles the tile strip's touches; its scroll-state callback, set
        // below outside consultation mode, sends the tile show events once the strip is idle.
        SnapScrollTouchListener touchHelper = new SnapScrollTouchListener(tilesScrollView, tilesRegion, false, null, true);
        tilesScrollView.setOnTouchListener(touchHelper);

        // Only these views count for tilesVisibility; trackLauncherHidden reports how many of them
        // were seen through getSeenTileCount.
        tilesVisibility = new TileVisibilityChecker(tilesRegion, dfpParent, brandWallBtn, nativeAdTile, promoteTile1, promoteTile2, oneOnOneTile, oneOnOneBaTile);
        mainAreaVisibility = new TileVisibilityChecker(findViewById(R.id.launcher_main_area), bannerPager);

        showEventPending = true;

        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            touchHelper.setOnScrollStateChangedListener(scrollState -> onTilesScrollStateChanged(scrollState));
        }

        if (!StoreProvider.CURRENT.isChina()) {
            YMKNetworkAPI.initDomain();
        }

        registerNetworkListener();

        Log.d(LT, "setIntentFromCamera to false");
        // Each time the launcher's activity is created, StatusManager drops camera, live-makeup,
        // detected-item, beauty mode and makeup mode state left by earlier screens.
        StatusManager.getInstance().setIntentFromCamera(false);
        StatusManager.getInstance().setIntentFromLiveCamera(false);
        StatusManager.getInstance().setLiveMakeupMode(false);
        StatusManager.getInstance().setDetectedItems(Collections.emptyList());
        StatusManager.getInstance().setBeautyMode(BeautyMode.UNDEFINED);
        StatusManager.getInstance().setMakeupMode(MakeupMode.UNDEFINED, true);

        // 0 means not stored yet. The first run stores GlConfig.MAX_TEXTURE_SIZE, and later launches read the
        // saved value.
        int texMaxSize = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        if (texMaxSize == 0) {
            texMaxSize = GlConfig.MAX_TEXTURE_SIZE;
            PreferenceHelper.putInt("TEXTURE_MAX_SIZE", texMaxSize);
        }
        Log.d(LT, "GL_MAX_TEXTURE_SIZE=" + texMaxSize);

        // First launch only: high photo quality is set and the first-launch and last-launch
        // markers are stored.
        if (PreferenceHelper.isFirstLaunch()) {
            PreferenceHelper.setPhotoQuality(PhotoQuality.HIGH);
            PreferenceHelper.setFirstLaunchDone();
            PreferenceHelper.setLastLaunchTime();
            final Integer cpuCoreNum = DeviceUtils.getCpuCoreCount();
            if (cpuCoreNum != null) {
                cpuCoreNum.toString();
            }
        }

        ConsultationModeUnit.updatePreviewVisibility(findViewById(R.id.consultation_mode_preview_text));
        // In consultation mode, if ConsultationModeUnit.openBrandUrl returns false,
        // handleConsultationDeeplink may leave for the brand's landing page.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !isConsultationModeEnabled()) {
            handleConsultationDeeplink();
        }
        setupAppIndexing();

        // The anonymous subclass filters setEnabled, and PagerCallback ends the refresh spinner
        // after each page load.
        postAdapter = new FollowingPostAdapter(getActivity(), listView, R.layout.bc_view_item_following_post, null, null,
                new PagerCallback()) {
            @Override
            public void setEnabled(boolean empty) {
                // Forwards false whenever LowMemoryRestriction.isRestricted() holds, and empty otherwise.
                super.setEnabled(!LowMemoryRestriction.isRestricted() && empty);
            }
        };

        // Pull-to-refresh stays off until updateTrendingVisibility finds card_trending in the
        // server card list.
        swipeRefreshLayout.setEnabled(false);

        BaiduAutoUpdateUtils.INSTANCE.checkUpdate(getActivity());

        setupActivityBindings();

        _trace.close();

        // The logo opens test settings only when DeviceFlags.isDeveloperBuild() or TestConfigHelper.getInstance().isDebugEnabled()
        // holds.
        if (DeviceFlags.isDeveloperBuild() || TestConfigHelper.getInstance().isDebugEnabled()) {
            findViewById(R.id.launcherLogo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(getAppContext(), TestSettingActivity.class);
                    startActivity(intent);
                }
            });
        }
        // Replays a selection that arrived before the view existed, now that views and listeners
        // are bound, then clears the marker.
        if (selectedBeforeView >= 0) {
            onPageSelected(selectedBeforeView);
            selectedBeforeView = -1;
        }
    }

    private void onTilesScrollStateChanged(int scrollState) {
        // Show events go out only once the tiles are idle.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            Log.d(LTB, "send show event from OnScrollStateChangedListener");
            sendBannerShowEvents();
        }
    }

    /**
     * Both bindings are added to the activity's disposables, so they end with it. The toast
     * background color is set even when the activity fails ActivityChecker.isAlive.
     */
    private void setupActivityBindings() {
        FragmentActivity activity = getActivity();
        if (ActivityChecker.isAlive(activity)) {
            LeaveAdListener leaveListener = (LeaveAdListener) activity;
            DisposableHost baseActivity = (DisposableHost) activity;
            Observable<Activity> activities = leaveListener.activityObservable();
            baseActivity.addDisposable(bindBannerAction(activities));
            baseActivity.addDisposable(bindConsultationAction(activities));
        }
        ToastUtils.setBackgroundColor(ColorUtils.getColor(R.color.alert_dialog_background_color_pink));
    }

    private Disposable bindBannerAction(Observable<Activity> activities) {
        // take(1) makes bannerAction run once per binding; errors are swallowed by the empty
        // consumer.
        return activities.take(1L).observeOn(MoreSchedulers.mainThread()).subscribe(
                bannerAction, Functions.emptyConsumer()
        );
    }

    private Disposable bindConsultationAction(Observable<Activity> activities) {
        return activities.observeOn(MoreSchedulers.mainThread()).subscribe(
                consultationAction, Functions.emptyConsumer()
        );
    }

    private void setupSkinCareTile() {
        // Outside consultation mode the tile is shown and clicks run skinCareClick; in it the tile
        // is hidden with no listener.
        skinCareTile = (ObservableRelativeLayout) findViewById(R.id.launcherSkinCareTile);
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            skinCareTile.setVisibility(View.GONE);
        } else {
            skinCareTile.setVisibility(View.VISIBLE);
            skinCareTile.setOnClickListener(skinCareClick);
        }
    }

    private void setupSkinCareCamButton() {
        skinCareCamBtn = findViewById(R.id.launcherSkinCareCamBtn);
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            skinCareCamBtn.setVisibility(View.GONE);
        } else {
            skinCareCamBtn.setVisibility(View.VISIBLE);
            skinCareCamBtn.setOnClickListener(skinCareClick);
        }
    }

    private void setupBrandWallTile() {
        // In normal mode only the click is bound here; refreshBrandWallVisibility decides whether
        // the tile shows.
        brandWallBtn = (ObservableRelativeLayout) findViewById(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            brandWallBtn.setVisibility(View.GONE);
        } else {
            brandWallBtn.setOnClickListener(brandWallClick);
        }
    }

    /**
     * Shows the cached answer at once, then replaces both the view and the cache with the server
     * result. The key comes from AccountManager.getAccountScopedKey, so each key keeps its own value. On error the
     * cached visibility stays.
     */
    private void refreshBrandWallVisibility() {
        // The view is looked up on every call, and both onResume and onPageSelected call this, so
        // each of them sends a server query.
        brandWallBtn = (ObservableRelativeLayout) findViewById(R.id.launcherBrandWallBtn);
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return;
        }
        final String cacheKey = AccountManager.getAccountScopedKey("CUSTOM_KEY_LAUNCHER_BRAND_CACHE");
        if (CacheDatabase.getInstance().getBoolean(cacheKey)) {
            brandWallBtn.setVisibility(View.VISIBLE);
        } else {
            brandWallBtn.setVisibility(View.GONE);
        }
        BrandWallInfo.query().done(new PromisedTask.SimpleCallback() {
            @Override
            public void onDone(Object result) {
                onBrandWallInfo((BrandWallInfo) result);
            }

            protected void onBrandWallInfo(BrandWallInfo info) {
                boolean visible = LauncherUtility.isBrandWallVisible(info);
                CacheDatabase.getInstance().putBoolean(cacheKey, visible);
                brandWallBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(PromisedTask.TaskError error) {
                super.onError(error);
            }
        });
    }

    /**
     * The flag is cleared first, so repeat calls before the next onPause or onPageUnselected do nothing.
     */
    private void refreshOneOnOneRotation() {
        if (oneOnOnePending) {
            oneOnOnePending = false;

            // Ensure data / request is refreshed.
            if (oneOnOneRotation != null) {
                oneOnOneRotation.randomizeIndex();
            }

            checkOneOnOneAvailability();
        }
    }

    private void checkOneOnOneAvailability() {
        // The user id is read once before the request, so onOneOnOneAvailable sees the account as
        // it was when the check began.
        final Long baId = AccountManager.getUserId();
        final DisposableHost activity = (DisposableHost) getActivity();
        if (activity == null) {
            return;
        }

        // Fetch the DoNetworkManager config, run buildOneOnOneCheck on an io thread, then deliver
        // to the main thread. Any exception along the way, such as an unsupported device or
        // consultation turned off, lands in onOneOnOneCheckError and hides both tiles.
        activity.addDisposable(
                DoNetworkManager
                        .fetch()
                        .toSingle()
                        .flatMap(
                                new Function<DoNetworkManager, SingleSource<Boolean>>() {
                                    @Override
                                    public SingleSource<Boolean> apply(DoNetworkManager dnm) throws Exception {
                                        return buildOneOnOneCheck(dnm);
                                    }
                                }
                        )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<Boolean>() {
                                    @Override
                                    public void accept(Boolean passed) throws Exception {
                                        onOneOnOneAvailable(baId, passed);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable error) throws Exception {
                                        onOneOnOneCheckError(error);
                                    }
                                }
                        )
        );
    }

    private SingleSource<Boolean> buildOneOnOneCheck(DoNetworkManager dnm) throws Exception {
        if (!CameraFeatures.isSupportedDevice()) {
            throw new Exception("Device not supported");
        }

        // minimumVersion and minAge are refreshed, and enableConsult tested, only when the full
        // config path is present; otherwise the previous values stay and the check goes on.
        if (dnm != null && dnm.config != null
                && dnm.config.misc != null && dnm.config.misc.appVer != null) {
            minimumVersion = dnm.config.misc.appVer.minimum;
            minAge = dnm.config.misc.minAge;

            if (!dnm.config.enableConsult) {
                throw new Exception("doNetworkManager.initResponse.enableConsult = " + dnm.config);
            }
        }

        // A guest is refused whenever VideoConsultationUtility.needsLegalAgeConfirm() is true.
        if (VideoConsultationUtility.needsLegalAgeConfirm() && AccountManager.getUserInfo() == null) {
            throw new Exception("Guest user under valid age");
        }

        // Service hours and server time are fetched together; Single.zip fails if either fails,
        // and isServiceOpen combines them into the open flag.
        return Single.zip(
                DoNetworkBrand.getServiceHours().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                LauncherFragment::isServiceOpen
        );
    }

    private static Boolean isServiceOpen(
            DoNetworkBrand.ServiceHoursResult serviceHoursResult,
            DoNetworkMisc.ServerTime serverTime
    ) throws Exception {
        // Null inputs throw, which sends the chain to the error path and hides both tiles.
        if (serviceHoursResult == null || serverTime == null) {
            throw new IllegalArgumentException("serviceHoursResult == null || serverTime == null");
        }

        return VideoConsultationUtility.isInServiceTime(
                serviceHoursResult.getServiceHours(),
                serverTime.getTime()
        );
    }

    private void onOneOnOneAvailable(Long baId, Boolean serviceOpen) throws Exception {
        // A guest (null id) goes straight to the regular tile; a signed-in user is first looked up
        // as a BA.
        if (baId == null) {
            showOneOnOneTileContent(serviceOpen);
        } else {
            checkBaStatus(baId, serviceOpen);
        }
    }

    private void onOneOnOneCheckError(Throwable t) throws Exception {
        DoNetworkManager.getInstance().e(LT, "[checkOneOnOneTileShow] onError:" + t);
        // The hide is posted through AppContext.post rather than run in place.
        AppContext.post(() -> hideOneOnOneTile());
    }

    private void checkBaStatus(long userId, final Boolean serviceOpen) {
        // The Long from checkOneOnOneAvailability is unboxed here; the callbacks run later and
        // choose between the BA tile, the regular tile, and hiding both.
        DoNetworkBA.isBA(userId, true).done(
                new PromisedTask.SimpleCallback() {
                    @Override
                    public void onDone(Object userData) {
                        onBaResult((DoNetworkBA.Result) userData);
                    }

                    // A BA result shows only the BA tile. Otherwise the age from
                    // AccountManager.getAge(now) must reach minAge: with minAge 18, age 17 hides both
                    // tiles and 18 shows the regular one.
                    protected void onBaResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (result.getResult() != null) {
                            showBaOneOnOneTile();
                        } else if (AccountManager.getAge(new Date()) >= minAge) {
                            showOneOnOneTileContent(serviceOpen);
                            //recall to refresh valid sessions for user
                            VideoConsultationUtility.refreshSessions();
                        } else {
                            hideOneOnOneTile();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        // Shows the consult tile if need.
                        DoNetworkManager.getInstance()
                                .e(LT, "[onError]isBA:" + error);
                        // A failed BA lookup still shows the regular tile when YMKNetworkAPI.isNetworkAvailable()
                        // holds, and hides both tiles otherwise.
                        Globals.postToMainThread(() -> showTileIfOnline(serviceOpen));
                    }

                    private void showTileIfOnline(Boolean serviceOpen) {
                        if (YMKNetworkAPI.isNetworkAvailable()) {
                            showOneOnOneTileContent(serviceOpen);
                        } else {
                            hideOneOnOneTile();
                        }
                    }
                }
        );
    }

    /**
     * The BA tile and the regular tile are never shown together; each show method hides the other.
     */
    private void showBaOneOnOneTile() {
        oneOnOneBaTile.setVisibility(View.VISIBLE);
        oneOnOneTile.setVisibility(View.GONE);
    }

    private void showOneOnOneTileContent(final Boolean serviceOpen) {
        // When PermissionChecker fails, the banner content is left as it was, but the tile is
        // still made visible and the events and badges below still run.
        if (PermissionChecker.of(getActivity()).pass()) {
            // The old rotation's getIndex() seeds the new RotatingBanner; with no previous rotation it is
            // 0.
            int differentIndex = oneOnOneRotation == null ? 0 : oneOnOneRotation.getIndex();
            oneOnOneRotation = new RotatingBanner(
                    BannerUtils.BannerAdUnitType.ONE_ON_ONE, differentIndex
            );
            BannerPrototype.ResolvedBanner banner = oneOnOneRotation.getNextBanner();

            // No banner: a bundled drawable and the default title are shown, the background is
            // cleared, the click carries no deep link, and oneOnOneBanner becomes null so no
            // promote events or rotation follow.
            if (banner == null) {
                //load default image
                GlideImageLoader.with(oneOnOneTile)
                        .load(Integer.valueOf(R.drawable.ico_tile_ba_01_n))
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(oneToOneImage);
                oneToOneImage.setVisibility(View.VISIBLE);
                oneToOneTitle.setText(R.string.one_on_one_consultation_tile_default_new);
                // reset oneToOneBackground
                oneToOneBackground.setImageDrawable(null);
                oneOnOneTile.setOnClickListener(new OneOnOneClickListener(null));
                oneOnOneBanner = null;
            } else {
                //load banner
                GlideImageLoader.with(oneOnOneTile)
                        .load(banner.path)
                        .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                        .into(oneToOneBackground);
                // With a banner the background holds its image and the foreground icon is hidden;
                // the shown time and banner are recorded for checkOneOnOneBannerExpiry.
                oneToOneImage.setVisibility(View.GONE);
                oneToOneTitle.setText(banner.title);
                oneOnOneShownTime = System.currentTimeMillis();
                oneOnOneBanner = banner;
                oneOnOneTile.setOnClickListener(new OneOnOneClickListener(banner.uri));
                // Removing the pending runnable before posting keeps at most one rotation timer.
                // The delay uses the banner's zero-based index: position 1 reads getRotationPeriod
                // at index 0.
                Globals.removeMainThreadCallback(oneOnOneRunnable);
                postDelayed(oneOnOneRunnable, BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner.position - 1));
            }
        }

        oneOnOneTile.setVisibility(View.VISIBLE);
        // If the tile is visible, send the showing event.
        if (tilesVisibility.isVisible(oneOnOneTile)) {
            // Marking the campaign shown here makes trackPromoteTileImpression treat the next
            // visible check as already shown, so it does not resend.
            YMKLauncherPromoteTileEvent.setShown(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), true);
            trackPromoteTileEvent(
                    YMKLauncherPromoteTileEvent.Operation.SHOW,
                    BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(),
                    oneOnOneBanner
            );
            Log.d(LTB, "send mOneOnOneBtn show event in showVideoConsultationUserTile");
        } else {
            // The tile is not counted as visible yet, so a one-shot layout listener checks again
            // after layout. The same instance is reused if already created. onPause, onPageUnselected() and any
            // user scroll remove it.
            if (oneOnOneLayoutListener == null) {
                oneOnOneLayoutListener = new OneOnOneLayoutListener();
            }
            oneOnOneTile.addOnLayoutChangeListener(oneOnOneLayoutListener);
        }

        View newIcon = oneOnOneTile.findViewById(R.id.one_to_one_new_icon);
        if (newIcon != null) {
            newIcon.setVisibility(LauncherUtility.isNewBadgeVisible("TILE_NEW_BADGE_ONE_TO_ONE") ? View.VISIBLE : View.GONE);
        }

        View inServiceHoursIcon = oneOnOneTile.findViewById(R.id.in_service_hours_icon);
        if (inServiceHoursIcon != null && serviceOpen != null) {
            // The in-service icon shows only when the service is open and the new badge is hidden.
            // Example: open with no new badge shows it; closed, or with the badge visible, hides
            // it; a null serviceOpen skips this step.
            inServiceHoursIcon.setVisibility(!serviceOpen || LauncherUtility.isNewBadgeVisible("TILE_NEW_BADGE_ONE_TO_ONE") ? View.GONE : View.VISIBLE);
        }
        oneOnOneBaTile.setVisibility(View.GONE);
    }

    private void hideOneOnOneTile() {
        oneOnOneBaTile.setVisibility(View.GONE);
        oneOnOneTile.setVisibility(View.GONE);
    }

    private void preloadLeaveAd() {
        final Activity activity = getActivity();
        // Only a LauncherActivity host can preload the leave ad; any other host is ignored.
        if (activity instanceof LauncherActivity) {
            TraceLogger.TraceSection _trace = TraceLogger.begin(LT, "preloadLeaveAd");
            ((LauncherActivity) activity).preloadLeaveAd();
            _trace.close();
        }
    }

    /**
     * Quick-launch mode never shows this tile. Otherwise the tile loads once per pending cycle,
     * with dfpRotation.setIndex(0) called before the reload.
     */
    private void updateDfpTile() {
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            dfpParent.setVisibility(View.GONE);
            return;
        }
        if (dfpPending) {
            dfpPending = false;

            if (dfpRotation != null) {
                dfpRotation.setIndex(0);
            }
            loadDfpBanner();
        }
    }

    /**
     * With no banner yet, the tile is hidden and dfpRotation's callback waits for a download, then
     * calls loadDfpBanner again. Each load builds a new RotatingBanner seeded with the previous
     * one's getIndex(). A null bannerTile (view not bound) skips everything.
     */
    private void loadDfpBanner() {
        if (bannerTile == null) {
            return;
        }

        int differentIndex = dfpRotation == null ? 0 : dfpRotation.getIndex();
        dfpRotation = new RotatingBanner(
                BannerUtils.BannerAdUnitType.DEDEFP, differentIndex
        );

        BannerPrototype.ResolvedBanner banner = dfpRotation.getNextBanner();
        if (banner == null) {
            Log.d("TileBanner", "No Data, Add Callback and wait");
            dfpParent.setVisibility(View.GONE);
            // The listener sits on the new rotation; onDfpBannerDownloaded removes it before
            // reloading, so one download triggers one reload.
            dfpRotation.setListener(() -> onDfpBannerDownloaded());
        } else {
            Log.d("TileBanner", "Get banner: " + banner.path);
            setupDfpTileContent(banner);
            Globals.removeMainThreadCallback(dfpRunnable);
            // Same zero-based index rule as the one-on-one tile: position 2 reads the rotation
            // period at index 1.
            postDelayed(dfpRunnable, BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner.position - 1));
        }
    }

    private void onDfpBannerDownloaded() {
        Log.d("TileBanner", "Banner Downloaded");
        dfpRotation.setListener(null);
        // The reload is posted to the main thread rather than run inside the rotation's callback.
        Globals.postToMainThread(() -> reloadDfpBanner());
    }

    private void reloadDfpBanner() {
        loadDfpBanner();
    }

    private void setupDfpTileContent(BannerPrototype.ResolvedBanner banner) {
        // The tile shows the banner drawable and opens banner.uri through dfpClick; the tag is
        // written only when the banner has a uri.
        bannerTile.setImageDrawable(banner.getDrawable());
        dfpParent.setVisibility(View.VISIBLE);
        bannerTile.setOnClickListener(dfpClick);
        if (banner.uri != null) {
            bannerTile.setTag(banner.uri);
        }

        dfpShownTime = System.currentTimeMillis();
        dfpBanner = banner;

        // Visible now: mark the campaign shown and send SHOW. Not yet counted visible: a one-shot
        // DfpLayoutListener checks again after the next layout.
        if (tilesVisibility.isVisible(dfpParent)) {
            YMKLauncherPromoteTileEvent.setShown(BannerUtils.BannerAdUnitType.DEDEFP.getType(), true);
            trackPromoteTileEvent(
                    YMKLauncherPromoteTileEvent.Operation.SHOW,
                    BannerUtils.BannerAdUnitType.DEDEFP.getType(),
                    dfpBanner
            );
            Log.d(LTB, "send mDfpBtn show event in setupTileBannerContent");
        } else {
            if (dfpLayoutListener == null) {
                dfpLayoutListener = new DfpLayoutListener();
            }
            dfpParent.addOnLayoutChangeListener(dfpLayoutListener);
        }
    }

    /**
     * A null banner is never tracked. SHOW goes out once per campaign for each distinct banner.position:
     * if YMKLauncherPromoteTileEvent.getLastPosition(campaign) already equals banner.position it is skipped, otherwise
     * banner.position is recorded before sending. CLICK is always sent.
     */
    private static void trackPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation operation, String campaign, BannerPrototype.ResolvedBanner banner) {
        if (banner == null) {
            return;
        }

        if (operation == YMKLauncherPromoteTileEvent.Operation.SHOW) {
            // No need to track repeated displayed banner.
            if (YMKLauncherPromoteTileEvent.getLastPosition(campaign) == banner.position) {
                return;
            }
            YMKLauncherPromoteTileEvent.setLastPosition(campaign, banner.position);
        }
        YMKLauncherPromoteTileEvent.Builder builder = new YMKLauncherPromoteTileEvent.Builder(operation).setBanner(banner);
        new YMKLauncherPromoteTileEvent(builder).send();
    }

    /**
     * Static wrapper over Globals.postToMainThreadDelayed; Globals.removeMainThreadCallback
     * cancels from the same queue.
     */
    private static void postDelayed(Runnable runnable, long delayMs) {
        Globals.postToMainThreadDelayed(runnable, delayMs);
    }

    /**
     * Does nothing without a banner. Reloads only while dfpParent passes tilesVisibility.isVisible and the
     * banner has been up long enough.
     */
    private void checkDfpBannerExpiry() {
        if (dfpBanner == null) {
            return;
        }

        // Both sides are whole seconds, using the same BannerUtils.getRotationPeriod value that scheduled
        // dfpRunnable. With a value of 5000: 4,900 ms elapsed truncates to 4 and nothing happens,
        // while 5,000 ms or more reloads. With 5,999 the limit also truncates to 5, so 5,000 ms
        // already counts.
        if (tilesVisibility.isVisible(dfpParent) && (int) ((System.currentTimeMillis() - dfpShownTime) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner.position - 1) / 1000L) {
            loadDfpBanner();
        }
    }

    /**
     * Same whole-second rule as checkDfpBannerExpiry, applied only while oneOnOneTile passes
     * tilesVisibility.isVisible and a banner is set. The refresh passes null for serviceOpen, so the
     * in-service icon keeps its current state.
     */
    private void checkOneOnOneBannerExpiry() {
        if (tilesVisibility.isVisible(oneOnOneTile) && oneOnOneBanner != null && (int) ((System.currentTimeMillis() - oneOnOneShownTime) / 1000L)
                >= BannerUtils.getRotationPeriod(BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner.position - 1) / 1000L) {
            showOneOnOneTileContent((Boolean) null);
        }
    }

    private boolean isConsultationModeEnabled() {
        // Returns what ConsultationModeUnit.openBrandUrl returns; false makes onActivityCreated
        // try handleConsultationDeeplink.
        return ConsultationModeUnit.openBrandUrl(getActivity());
    }

    private void handleConsultationDeeplink() {
        // Skipped when the launching intent carries FLAG_PREVENT_GO_PROMOTION = true. For a brand
        // setting with an action URL the landing page opens and the activity finishes; if that
        // throws, the error is logged and an unsupported-deeplink dialog appears while the
        // launcher stays.
        if (getActivity() != null &&
                !getActivity().getIntent().getBooleanExtra("FLAG_PREVENT_GO_PROMOTION", false)) {
            if (ConsultationModeUnit.getBrandSetting().isActionUrl()) {
                try {
                    ActionUrlHelper.startActivityByActionUrl(ConsultationModeUnit.getBrandSetting().getLandingUrl(), getActivity(), new Intent());
                    getActivity().finish();
                } catch (Throwable e) {
                    Log.d(LT, "ActionUrlHelper.startActivityByActionUrl failed", e);
                    ConsultationLogger.logDebugWithError(LT, "ActionUrlHelper.startActivityByActionUrl failed", e);
                    ActionUrlHelper.showMessageDialog(
                            getActivity(),
                            R.string.Message_Dialog_unsupported_deeplink,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    return;
                }
            }
        }
    }

    private void setupAppIndexing() {
        appIndexClient = AppIndexClient.getInstance();
        Uri uri = Uri.parse("android-app://" + AppContext.get().getPackageName() + "/ymk/" +
                getResources().getString(R.string.host_launcher) +
                "/?Type=&SourceType=appindexing&SourceId=launcher");
        appIndexAction =
                appIndexClient.createAction(uri, getResources().getString(R.string.appindex_title_launcher), "Face Makeup Camera  - Makeover Studio");
    }

    private void registerNetworkListener() {
        // Paired with unregisterNetworkListener in onDestroyView: NetworkManager updates reach
        // onUpdate and account changes reach accountListener.
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.addListener(this);
        }
        AccountManager.addAccountListener(accountListener);
    }

    private void unregisterNetworkListener() {
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            networkManager.removeListener(this);
        }
        AccountManager.removeAccountListener(accountListener);
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached and postAdapter nulled first; the callbacks that test
        // postAdapter for null then skip their feed work.
        listView.setAdapter(null);
        postAdapter = null;
        unregisterNetworkListener();
        // Live and built-in banners are cleared, and release is called on the ad tile controller
        // and both visibility checkers.
        LauncherBannerRequest.clearLiveAndBuiltInBanners();
        adTileController.release();
        tilesVisibility.release();
        mainAreaVisibility.release();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        TraceLogger.TraceSection _trace = TraceLogger.begin(LT, "onResume");
        // resumeCount is bumped before super.onResume, so it is already 1 on the first
        // trackLauncherShow below.
        resumeCount++;
        super.onResume();

        if (liveShowCardHelper != null) {
            liveShowCardHelper.resume();
        }
        // Load user preferences every time user backs to LauncherActivity
        UserPreferences.getInstance().load();
        // setupPressStates installs pressStateListener and then clears the pressed state, so tiles
        // return to full alpha on each resume.
        dfpParent.setPressed(false);
        nativeAdTile.setPressed(false);
        setupPressStates(
                naturalMakeupBtn,
                oneOnOneBaTile,
                oneOnOneTile,
                skinCareTile,
                promoteTile1,
                promoteTile2,
                brandWallBtn
        );

        setupTileClicks();

        // Reset the camera button state with an ACTION_CANCEL event.
        long time = System.currentTimeMillis();
        // makeupCamTouch turns this cancel into alpha 1.0, undoing the dim from the press that
        // opened the camera.
        makeupCamBtn.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, -1, -1, 0));

        // The argument is true only on the first resume.
        if (userVisible || needsInitialLoad) {
            trackLauncherShow(resumeCount == 1);
        }

        if (listInitialized) {
            if (skipResumeRefresh) {
                skipResumeRefresh = false;
            } else {
                loadLaunchContent(true);
                trackCardShown(true, true, true, true);
            }
        }

        Globals.getInstance().setPendingTag((String) null);

        // The tiles are unlocked on every resume; a click that left for another screen took the
        // lock, and this is where that lock is released.
        setTilesClickable(true);

        tileBusy = false;

        updateBadges();

        // The image of the last editing session is released from ViewEngine, and StatusManager's
        // providers, current image id and image ids are reset.
        long userDataId = StatusManager.getInstance().getCurrentImageId();
        ViewEngine.getInstance().release(userDataId);
        StatusManager.getInstance().clearProviders();
        StatusManager.getInstance().setCurrentImageId(-1L, sessionId);
        StatusManager.getInstance().setImageIds(null, sessionId);

        BaseActivity.setPageSource("");
        // In live demo mode with the landscape camera enabled, the landscape camera screen opens
        // 2000 ms after each resume and the launcher finishes.
        if (LiveDemoConfigHelper.getInstance().isDemoMode() && LiveDemoConfigHelper.getInstance().isLandscapeCameraEnabled()) {
            Globals.postToMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    final Intent menuIntent = new Intent(getAppContext(), CameraLandscapeActivity.class);
                    startActivity(menuIntent);
                    finishActivity();
                }
            }, 2000L);
        }

        // needRefresh is set by accountLoginListener; while it is still set here the server card
        // list is fetched again.
        if (postAdapter != null && postAdapter.needRefresh)
            requestCardList();

        // Post positions, brand wall visibility and the DEDEFP tile are refreshed on every resume;
        // the tile itself reloads only when dfpPending was set by onPause.
        trackVisibleLauncherEvents();
        refreshBrandWallVisibility();
        updateDfpTile();

        _trace.close();
    }

    private void setupPressStates(ObservableRelativeLayout... tiles) {
        // Null tiles are skipped, such as skinCareTile in consultation mode, where
        // setupSkinCareTile never ran.
        for (ObservableRelativeLayout tile : tiles) {
            if (tile == null) continue;
            tile.setOnPressStateChangeListener(pressStateListener);
            tile.setPressed(false);
        }
    }

    private void setupHoroscopeCard() {
        // Caches the horoscope container and the no-network view, moves cardsLayout down by
        // launcher_bottom_space so showHoroscopeCard can slide it in, then asks for the card list.
        horoscopeView = findViewById(R.id.daily_horo_fragment);
        noNetworkView = findViewById(R.id.launcher_horoscope_no_network);
        bottomSpace = Globals.getInstance().getResources().getDimension(R.dimen.launcher_bottom_space);
        cardsLayout.setTranslationY(bottomSpace);
        requestCardList();
    }

    private void requestCardList() {
        // The list arrives on the main thread; errors are ignored, leaving the cards as they are.
        new NetworkRequests.TagListRequest()
                .execute()
                .observeOn(
                        AndroidSchedulers.mainThread()
                )
                .subscribe(
                        new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onCardList((List) o);
                            }

                            @SuppressWarnings("unchecked")
                            public void onCardList(List<String> cards) throws Exception {
                                applyCardIds(cards);
                            }
                        },
                        Functions.emptyConsumer()
                );
    }

    private boolean applyCardIds(Collection<String> cards) {
        // Returns false when there is no list or no cards layout yet; otherwise the three steps
        // run in this order.
        if (cards == null || cardsLayout == null) {
            return false;
        }

        // change visibility
        updateCardVisibility(cards);
        // re-order of card layout
        reorderCards(cards);
        // update trending visibility
        updateTrendingVisibility(cards);
        return true;
    }

    /**
     * This step only hides: a known card missing from the list goes GONE, while a listed card
     * keeps whatever visibility it already had.
     */
    private void updateCardVisibility(Collection<String> cards) {
        // Card view for live schedule is embedded inside another layout
        if (liveScheduleCard != null) {
            liveScheduleCard.setEnabled(new HashSet<>(cards).contains("card_live_schedule"));
        }

        // Hide every known card that is missing from the list.
        for (String id : cardIdMap.keySet()) {
            if ("card_live_schedule".equals(id) || cards.contains(id)) {
                continue;
            }
            final Integer viewId = cardIdMap.get(id);
            if (viewId == null) {
                continue;
            }
            View cardView = cardsLayout.findViewById(viewId);
            if (cardView == null) {
                continue;
            }
            cardView.setVisibility(View.GONE);
        }
    }

    private void reorderCards(Iterable<String> cards) {
        // Removing and re-adding each listed card moves it to the end, so listed cards end up
        // after unlisted ones, in list order. Example: [A, B, C] with list [C, A] becomes [A, B,
        // C] after C, then [B, C, A] after A. Unknown ids and missing views are skipped.
        for (String id : cards) {
            final Integer viewId = cardIdMap.get(id);
            if (viewId == null) {
                continue;
            }
            View cardView = cardsLayout.findViewById(viewId);
            if (cardView == null) {
                continue;
            }
            cardsLayout.removeView(cardView);
            cardsLayout.addView(cardView);
        }
    }

    private void updateTrendingVisibility(Collection<String> cards) {
        // The feed and pull-to-refresh are only ever switched on here, when card_trending is
        // listed and neither low-memory restriction nor consultation mode applies.
        if (cards.contains("card_trending") && postAdapter != null && !LowMemoryRestriction.isRestricted()
                && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            postAdapter.setEnabled(true);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    private void showHoroscopeCard(boolean contentVisible) {
        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }

        // A visible cardsLayout means the slide-in was already set up, so repeated callbacks do
        // nothing; a new cardsLayout from addCardsLayout allows it again.
        if (cardsLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        if (horoscopeScrolled) {
            horoscopeFragment.setAutoSlide(false);
        }

        // The animation waits for the horoscope to be ready, while the layout becomes visible
        // right away at its translated position.
        horoscopeFragment.whenReady(new Runnable() {
            @Override
            public void run() {
                // display surface after horoscope initialized
                if (!PermissionChecker.of(getActivity()).pass()) {
                    return;
                }

                // The cards slide from bottomSpace to 0 over ANIMATION_DURATION, starting after a
                // 100 ms delay.
                ObjectAnimator anim = ObjectAnimator.ofFloat(cardsLayout, View.TRANSLATION_Y, 0.0F).setDuration(ANIMATION_DURATION);
                anim.setStartDelay(100L);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // When the slide ends: result-page cards, leave-ad preload, and, unless
                        // memory is restricted, the feed starts loading.
                        setupResultPageCards();
                        preloadLeaveAd();
                        if (postAdapter != null && !LowMemoryRestriction.isRestricted()) {
                            postAdapter.start();
                        }
                        super.onAnimationEnd(animation);
                    }
                });

                if (firstAnimation) {
                    anim.setInterpolator(new OvershootInterpolator(4.0F));
                }
                anim.start();
                firstAnimation = false;
            }
        });

        cardsLayout.setVisibility(View.VISIBLE);
        // contentVisible false shows the no-network view and registers connectivityReceiver, which
        // later calls onRetry to rebuild the cards.
        noNetworkView.setVisibility(contentVisible ? View.GONE : View.VISIBLE);
        // register listener to detect network change, refresh the daily horoscope hint if needed
        if (!contentVisible) {
            final Context appContext = getAppContext();
            if (appContext != null) {
                receiverRegistered = true;
                ConnectionUtils.registerReceiver(appContext, connectivityReceiver);
            }
        }
    }

    private void trackCardShown(boolean visible, boolean showResult, boolean showLive, boolean showBrand) {
        // Each group runs only when its flag is set and its view is showing. visible = true
        // re-arms the one-shot trackers before checking, as lifecycle calls do; scroll calls pass
        // false, so each event fires once per reset.
        if (showLive && horoscopeView != null && horoscopeView.getVisibility() == View.VISIBLE) {
            if (visible) HoroscopeEventTracker.reset();
            boolean shown = cardVisibility.isViewVisible(horoscopeView);
            HoroscopeEventTracker.track(shown, shown && cardVisibility.isViewFullyVisible(horoscopeView));
        }

        if (showBrand && liveScheduleCard != null && liveScheduleCard.isShown()) {
            if (visible) CardEventHelper.reset();
            CardEventHelper.track(cardVisibility.isViewVisible(liveScheduleCard.getView()));
        }

        if (showResult && resultPageUnit != null) {
            if (visible) resultPageUnit.showVisibleCards();
            resultPageUnit.updateCardVisibility(cardVisibility);
        }
    }

    /**
     * Skipped under LowMemoryRestriction.isRestricted() or when the activity fails ActivityChecker.isAlive. The
     * horoscope fragment is created and committed only once, and later calls invoke
     * horoscopeFragment.refresh(). Both live cards are rebuilt on every call.
     */
    private void setupCardViews() {
        if (LowMemoryRestriction.isRestricted()) {
            return;
        }

        if (!ActivityChecker.isAlive(getActivity())) {
            return;
        }

        if (horoscopeFragment == null) {
            horoscopeFragment = new HoroscopeFragment();
            // Two show callbacks: the first also makes horoscopeView visible and checks the live
            // show event, the second only slides the cards in. Both mark horoscopeVisible.
            horoscopeFragment.setShowCallbacks(new Runnable() {
                @Override
                public void run() {
                    horoscopeVisible = true;
                    showHoroscopeCard(true);
                    if (horoscopeView != null) {
                        horoscopeView.setVisibility(View.VISIBLE);
                    }
                    trackCardShown(true, false, true, false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    horoscopeVisible = true;
                    showHoroscopeCard(true);
                    trackCardShown(true, false, false, false);
                }
            });

            horoscopeFragment.setFailCallback(new Runnable() {
                @Override
                public void run() {
                    // On failure with a network, the result-page cards are set up and their post
                    // task slides the cards in; with no network, the cards slide in with the
                    // no-network view.
                    if (YMKNetworkAPI.isNetworkAvailable()) {
                        horoscopeVisible = true;
                        setupResultPageCards();
                    } else {
                        horoscopeVisible = false;
                        showHoroscopeCard(false);
                    }
                }
            });

            horoscopeFragment.setListener(new HoroscopeAdapter.Listener() {
                @Override
                public void onRelatedPostClick(Tags.RelatedPosts post) {
                    new YMKDailyHoroscopeEvent
                            .Builder(YMKDailyHoroscopeEvent.Operation.CLICK_POST)
                            .setClickedCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE)
                            .send();
                }

                @Override
                public void onSeeMoreClick(Post post) {
                    new YMKDailyHoroscopeEvent
                            .Builder(YMKDailyHoroscopeEvent.Operation.SEE_MORE_HOROSCOPE)
                            .send();
                }
            });

            horoscopeFragment.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    new YMKDailyHoroscopeEvent
                            .Builder(YMKDailyHoroscopeEvent.Operation.SLIP)
                            .send();
                }
            });

            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.daily_horo_fragment, horoscopeFragment);
                // commitAllowingStateLoss does not throw when the host's state is already saved;
                // the fragment goes into the daily_horo_fragment container.
                transaction.commitAllowingStateLoss();
            }
        } else {
            horoscopeFragment.refresh();
        }

        // Both live cards are rebuilt on every call; the schedule card's show callback re-checks
        // only the brand show event.
        liveBrandCard = new LiveBrandCard(getActivity(), (ViewGroup) findViewById(R.id.live_brand_schedule_cards));

        liveScheduleCard = new LiveScheduleCard(getActivity(),
                findViewById(R.id.live_schedule_container),
                new LiveScheduleCard.ShowListener() {
                    @Override
                    public void onShow() {
                        trackCardShown(true, false, false, true);
                    }
                });

        liveScheduleCard.setClickListener(new LiveScheduleCard.ClickListener() {
            @Override
            public void onClick() {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.CLICK).send();
            }
        });
    }

    /**
     * Under LowMemoryRestriction.isRestricted() only the leave ad is preloaded. The unit's callback calls
     * showHoroscopeCard(true).
     */
    private void setupResultPageCards() {
        if (LowMemoryRestriction.isRestricted()) {
            preloadLeaveAd();
            return;
        }

        final LauncherActivity activity = (LauncherActivity) getActivity();
        if (!ActivityChecker.isAlive(activity)) {
            return;
        }

        String date = PreferenceHelper.getTargetAction();
        // The stored target action, feature room actions and thumbnail key from PreferenceHelper
        // go to ResultPageBCActionUnit along with the activity's support object.
        ArrayList ids = new ArrayList<>(PreferenceHelper.getFeatureRoomActions());
        String tags = PreferenceHelper.getThumbnailKey();
        resultPageUnit = new ResultPageBCActionUnit(date, ids, tags, activity.getSupport());

        // When the unit's post task runs, the cards slide in.
        resultPageUnit.setPostTask(new Runnable() {
            @Override
            public void run() {
                showHoroscopeCard(true);
            }
        });

        resultPageUnit.initCards(activity,
                findViewById(R.id.launcher_cards_area), cardVisibility, false);
    }

    /**
     * When LauncherBannerRequest.getTestBannerId() names a locked banner, the listener sets up the banners once
     * the file is ready, or shows the error, and closes the busy session in either case.
     * setupBanners also runs at the end of this method in every case.
     */
    public void refreshBanners(final boolean refreshAdBanner) {
        if (bannerController != null) {
            // The old controller is destroyed before new banners load; setupBanners at the end
            // assigns the replacement.
            bannerController.destroy();
        }

        boolean hasLockedBanner = !TextUtils.isEmpty(LauncherBannerRequest.getTestBannerId());
        FutureResultListener lockListener = null;
        if (hasLockedBanner && ActivityChecker.isAlive(getActivity())) {
            // The busy session stays open until the test banner file is ready or fails; both paths
            // close it on the main thread.
            final BusySession session = ((LauncherActivity) getActivity()).getSupport().openDefaultSession();
            lockListener = new FutureResultListener() {
                // done lets the success path set up banners only once; a failure also sets it, so
                // no later success runs after an error.
                private boolean done;

                @Override
                public void onSuccess(Object result) {
                    onFileReady((File) result);
                }

                public void onFileReady(File file) {
                    Globals.runOnMainThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Setup also waits for PermissionChecker; a success that
                                    // arrives while it fails leaves done false, so a later success
                                    // can still set up.
                                    if (!done && PermissionChecker.of(LauncherFragment.this.getActivity()).pass()) {
                                        done = true;
                                        setupBanners();
                                        session.close();
                                    }
                                }
                            }
                    );
                }

                @Override
                public void onFailure(final Throwable error) {
                    Globals.runOnMainThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    done = true;
                                    if (ActivityChecker.isAlive(getActivity())) {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage((CharSequence) ("Error happens while downloading banner '" + LauncherBannerRequest.getTestBannerId() + "'\n" +
                                                        String.valueOf(error)))
                                                .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                                                .show();
                                    }
                                    session.close();
                                }
                            }
                    );
                }
            };
        }
        // lockListener is null unless a test banner id is set and the activity is alive.
        LauncherBannerRequest.loadBanners(lockListener, LauncherBannerRequest.BannerLoadCallback.EMPTY_CALLBACK, bannerStateListener);

        if (AdController.isAdEnabled()) {
            // launchCount is static, so it counts across every instance in the process, and only
            // while AdController.isAdEnabled() is true. bannerRefreshNeeded must be assigned before
            // updateAdFlags, which reads it.
            ++launchCount;
            LauncherFragment.bannerRefreshNeeded = refreshAdBanner;
            updateAdFlags();
        }

        setupBanners();
    }

    public void updateNativeAdTile() {
        // A paying user loses the native ad tile; for a free user it is left as is.
        if (!IAPInfo.getInstance().isFreeUser()) {
            nativeAdTile.setVisibility(View.GONE);
            adTileController.release();
        }
    }

    public void refreshPostsForAds() {
        if (!IAPInfo.getInstance().isFreeUser()) {
            // The post list reloads 300 ms later, and only while IAPInfo.getInstance().isFreeUser() is false.
            listView.postDelayed(() -> refreshPostList(), 300L);
        }
    }

    private void refreshPostList() {
        if (postAdapter != null) {
            setRefreshing(true);
            postAdapter.clearPosts();
            postAdapter.loadPosts();
        }
    }

    /**
     * Hides the native tile and schedules a feed reload, each only for a user who is not a free
     * user.
     */
    public void refreshAdState() {
        updateNativeAdTile();
        refreshPostsForAds();
    }

    /**
     * Ads load only when AdController.isAdEnabled accepts the "ymk_android_launcher_banner_ad2" key.
     */
    private void maybeInitAds() {
        if (!AdController.isAdEnabled("ymk_android_launcher_banner_ad2")) {
            return;
        }

        loadAdBanner();
    }

    private void loadAdBanner() {
        if (adController != null) {
            adController.init(getActivity(), adListener,
                    AdConfig.getDefaultConfig(), true);
            adController.requestAd(adListener);
        }
    }

    private void loadAdConfig() {
        // Missing ad info keeps the current values. Otherwise adInfo.h sets the threshold and
        // adInfo.g the limit, each only when positive: h = 3 and g = 0 give threshold 3 and limit
        // 2.
        AdConfig.AdInfo adInfo = AdController.getAdInfo("ymk_android_launcher_banner_ad2");
        if (adInfo == null) {
            return;
        }
        adCountThreshold = (adInfo.h > 0) ? adInfo.h : 2;
        adCountLimit = (adInfo.g > 0) ? adInfo.g : 2;
    }

    /**
     * Decides showBannerAd for the next setupBanners call. bannerAdCount is re-read from
     * PreferenceHelper.getAdUnitShowCount first, so the limit check uses the stored value. When adSettingPending is
     * set and no refresh is wanted, only controller readiness counts. When neither flag is set,
     * showBannerAd keeps its previous value.
     */
    private void updateAdFlags() {
        bannerAdCount = PreferenceHelper.getAdUnitShowCount("ymk_android_launcher_banner_ad2");

        boolean controllerAdReady = adController != null && adController.getAdInfo() != null && adController.getAdInfo().hasContent();

        if (adSettingPending && !bannerRefreshNeeded) {
            showBannerAd = controllerAdReady;
        } else if (bannerRefreshNeeded) {
            // Example with threshold 2, limit 2 and a ready controller: launchCount 2 with a
            // stored count of 1 shows the ad; launchCount 1, or a stored count of 2, does not.
            showBannerAd = !(!controllerAdReady
                    || launchCount < adCountThreshold
                    || bannerAdCount >= adCountLimit);
        }
    }

    /**
     * The returned controller replaces bannerController, and every later LauncherBannerRequest.resetBanners
     * call and controller call uses it.
     */
    private void setupBanners() {
        bannerController = LauncherBannerRequest.setupBanners(
                getActivity(),
                LauncherFragment.this,
                bannerPager,
                liveOverlayPager,
                bannerIndicator,
                adListener,
                showBannerAd,
                bannerRefreshNeeded
        );
    }

    /**
     * Visible: all card show events are re-armed and checked. Hidden: the hidden event is sent
     * only once the view is bound (bannerTile set), and the next show calls builder.backFromFeature().
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if (userVisible) {
            // Becoming visible re-arms every one-shot card tracker and checks them at once.
            trackCardShown(true, true, true, true);
        } else {
            if (bannerTile != null) {
                trackLauncherHidden();
            }
            if (bannerController != null) {
                bannerController.cancelNextBanner();
            }
            showEventPending = true;
        }
    }

    private void trackVisibleLauncherEvents() {
        // Positions are recorded only once the adapter has items and the list shows past its first
        // row. Subtracting the header count makes them 1-based post positions: with 4 headers,
        // list positions 5 and 7 record posts 2 and 4.
        if (userVisible && listAdapter != null && listAdapter.getCount() > 0 && listView.getLastVisiblePosition() > 0
                && listView.getLastVisiblePosition() >= listView.getFirstVisiblePosition()) {
            YMKLauncherEvent.recordPostPosition(listView.getFirstVisiblePosition() - listView.getHeaderViewsCount() + 1);
            YMKLauncherEvent.recordPostPosition(listView.getLastVisiblePosition() - listView.getHeaderViewsCount() + 1);
        }
    }

    private void trackLauncherHidden() {
        // Tells the ad tile controller first, then sends a NONE event with the number of tiles
        // seen and scroll info, and clears hasScrolled for the next visit.
        adTileController.onHide();
        new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.NONE, YMKLauncherEvent.Operation.NONE).visibleTiles(tilesVisibility.getSeenTileCount()).withScrollInfo().send();
        YMKLauncherEvent.hasScrolled = false;
    }

    public void trackLauncherShow(boolean isFirstTime) {
        // Starts a new launcher event session before the show event, and records BC_login_status
        // as true or false from whether an account token exists.
        YMKLauncherEvent.resetSession();
        YMKLauncherEvent.isFirstTime = isFirstTime;
        YMKLauncherEvent.Builder builder = new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.LAUNCHER, YMKLauncherEvent.Operation.SHOW);
        if (showEventPending) {
            builder.backFromFeature();
            showEventPending = false;
        }
        builder.send();

        Bundle statusParams = new Bundle();
        statusParams.putString("BC_login_status", AccountManager.getAccountToken() == null ? "false" : "true");
        StatusTracker.getInstance().track("status", statusParams);
    }

    @Override
    public void onStart() {
        TraceLogger.TraceSection _trace = TraceLogger.begin(LT, "onStart");
        super.onStart();

        StatusManager.getInstance().setCurrentTag("launcher");
        StatusManager.getInstance().setActive(true);
        // App indexing connects and starts the action built in setupAppIndexing; onStop ends it
        // and disconnects.
        if (appIndexClient != null) {
            appIndexClient.connect();
            appIndexClient.startAction(appIndexAction);
        }
        // Banners are rebuilt when the page is visible or on the first start after
        // onActivityCreated, passing the current static refresh flag.
        if (userVisible || needsInitialLoad) {
            needsInitialLoad = false;
            refreshBanners(LauncherFragment.bannerRefreshNeeded);
        }

        _trace.close();
    }

    /**
     * When activity.isLauncherPageShown() is true the controller goes to LauncherBannerRequest.resetBanners here; onDestroy
     * covers the false case.
     */
    @Override
    public void onStop() {
        if (appIndexClient != null) {
            appIndexClient.endAction(appIndexAction);
            appIndexClient.disconnect();
        }

        if (bannerController != null) {
            // The pending banner advance is cancelled before the reset decision below.
            bannerController.cancelNextBanner();
        }

        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null && activity.isLauncherPageShown()) {
            if (bannerController != null)
                LauncherBannerRequest.resetBanners(bannerController);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // From here until the page is selected again, follow changes made elsewhere reach the feed
        // through refreshListener.
        RefreshManager.followNotifier.addListener(refreshListener);
        if (userVisible) {
            trackLauncherHidden();
        }

        if (listInitialized) {
            sendPostImpressions();
        }
        // Marks the launcher settings as seen; onUpdate shows the notice badge only after this is
        // stored.
        PreferenceHelper.putBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", true);
        launcherSetup = false;
        Globals.getInstance().setPendingTag("launcher");
        // Re-arms both promote tiles for the next visit and cancels their pending rotation checks
        // and one-shot layout listeners, as onPageUnselected does.
        dfpPending = true;
        Globals.removeMainThreadCallback(dfpRunnable);
        oneOnOnePending = true;
        Globals.removeMainThreadCallback(oneOnOneRunnable);

        if (dfpLayoutListener != null) {
            dfpParent.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }

        if (oneOnOneLayoutListener != null) {
            oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }
        super.onPause();
    }

    private void updateBadges() {
        // The More item is marked seen on each resume; the Extras and settings badges use
        // INVISIBLE, not GONE, so they keep their layout space.
        NetworkManager networkManager = NetworkManager.getInstance();
        if (networkManager != null) {
            NewBadgeState newBadgeState = networkManager.getNewBadgeState();
            newBadgeState.markSeen(NewBadgeState.BadgeItemType.MoreItem);

            View extraBadge = findViewById(R.id.launcherExtraNewIcon);
            if (extraBadge != null) {
                extraBadge.setVisibility(newBadgeState.isNew(NewBadgeState.BadgeItemType.ExtrasItem) ? View.VISIBLE : View.INVISIBLE);
            }

            View noticeBadge = findViewById(R.id.launcherNoticeNewIcon);
            if (noticeBadge != null) {
                noticeBadge.setVisibility(newBadgeState.isNew(NewBadgeState.BadgeItemType.LauncherSettingItem) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Tracks the click, then takes one path: the banner's deep link; the update dialog when
     * VideoConsultationUtility.needsUpdate(minimumVersion) is true; a brand lookup for guests; otherwise the
     * consultation screen.
     */
    private void onOneOnOneClick(Uri deepLink) {
        YMKLauncherEvent.Builder builder = new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.ONE_TO_ONE, YMKLauncherEvent.Operation.CLICK);
        builder.send();
        trackPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.CLICK, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);
        YMKOneToOneConsultationEvent.recordSource(YMKOneToOneConsultationEvent.Source.LAUNCHER_TILE.getValue(), null);

        if (deepLink != null) {
            openDeepLink(deepLink);
        } else if (VideoConsultationUtility.needsUpdate(minimumVersion)) {
            VideoConsultationUtility.showUpdateDialog(getActivity(), this::onConsultationDialogOk);
        } else if (AccountManager.getAccountToken() == null) {
            // A guest, with no account token, fetches the brand list; onBrandListLoaded or
            // onBrandListError then decides the next screen.
            final Activity activity = getActivity();
            if (ActivityChecker.isAlive(activity)) {
                ((DisposableHost) activity)
                        .addDisposable(
                                DoNetworkBrand
                                        .listBrands(AccountManager.getAccountToken(), 0L, 2)
                                        .toSingle()
                                        .observeOn(
                                                AndroidSchedulers.mainThread()
                                        )
                                        .subscribe(
                                                (Consumer<DoNetworkBrand.ListBrandResult>) result -> onBrandListLoaded(activity, result),
                                                (Consumer<Throwable>) error -> onBrandListError(activity, error)
                                        )
                        );
            }
        } else {
            Intent intent = new Intent(getAppContext(), VideoConsultationUserActivity.class);
            startActivity(intent);
            finishActivity();
        }
    }

    private void onConsultationDialogOk(DialogInterface dialog, int which) {
        // Dismissing the update dialog releases the lock taken by OneOnOneClickListener.
        tileBusy = false;
        setTilesClickable(true);
    }

    /**
     * Exactly one brand opens the consultation screen; more than one goes through
     * ActivityNavigator.openBrandWall. In both cases the activity finishes. A null or empty list calls
     * VideoConsultationUtility.showServerError and leaves the activity open.
     */
    private void onBrandListLoaded(Activity activity, DoNetworkBrand.ListBrandResult result) throws Exception {
        if (result != null && !CollectionUtils2.isEmpty((Collection) result.getBrands())) {
            if (result.getBrands().size() == 1) {
                activity.startActivity(new Intent(activity, VideoConsultationUserActivity.class));
            } else {
                ActivityNavigator.openBrandWall(getActivity(), null);
            }
            activity.finish();
            return;
        }
        VideoConsultationUtility.showServerError(activity);
    }

    /**
     * On error the activity finishes after VideoConsultationUtility.showServerError.
     */
    private static void onBrandListError(Activity activity, Throwable t) throws Exception {
        VideoConsultationUtility.showServerError(activity);
        activity.finish();
    }

    private void openDeepLink(Uri deepLink) {
        // Every banner deep link from this page opens through Intents.openUri with the labels
        // deeplink and launcher_banner.
        Intents.openUri(getActivity(), deepLink, "deeplink", "launcher_banner");
    }

    /**
     * Covers the tile-strip views only; makeupCamBtn, settingBtn and the skin-care views are not
     * listed, so for them only tileBusy stops a second click.
     */
    final void setTilesClickable(boolean enable) {
        naturalMakeupBtn.setClickable(enable);
        oneOnOneTile.setClickable(enable);
        oneOnOneBaTile.setClickable(enable);
        extraBtn.setClickable(enable);
        promoteTile1.setClickable(enable);
        promoteTile2.setClickable(enable);
        brandWallBtn.setClickable(enable);
    }

    @Override
    public void onUpdate() {
        // The Extras badge shows whenever it is new; the settings badge for a new NoticeItem shows
        // only after onPause has stored HAS_SET_SEEN_LAUNCHER_SETTING.
        if (WaitingCursorHelper.isNewBadge(NewBadgeState.BadgeItemType.ExtrasItem)) {
            WaitingCursorHelper.showNewBadge(getActivity(), findViewById(R.id.launcherExtraNewIcon), NewBadgeState.BadgeItemType.ExtrasItem);
        }

        if (WaitingCursorHelper.isNewBadge(NewBadgeState.BadgeItemType.NoticeItem) &&
                PreferenceHelper.getBoolean("HAS_SET_SEEN_LAUNCHER_SETTING", false)) {
            WaitingCursorHelper.showNewBadge(getActivity(), findViewById(R.id.launcherNoticeNewIcon), NewBadgeState.BadgeItemType.LauncherSettingItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 48148 refreshes the feed. Request code 100 with RESULT_OK hands the
        // captured photo to EditViewActivity as an ACTION_SEND stream; other codes and results do
        // nothing.
        switch (requestCode) {
            case 48148:
                if (postAdapter != null) {
                    postAdapter.refreshPosts();
                }
                break;
            case 100:
                Log.e("onActivityResult", "resultCode = " + resultCode);
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        String capturedPath = Camera.getInstance().getCapturedPath();
                        if (capturedPath == null) {
                            Log.e("onActivityResult", "capturedPath is null");
                            break;
                        }
                        // The captured path is cleared before use, so a later result cannot reopen
                        // the same file; the from-camera flag and current image id -9 under
                        // sessionId are set before the editor starts.
                        Camera.getInstance().setCapturedPath((String) null);
                        StatusManager.getInstance().setIntentFromCamera(true);
                        StatusManager.getInstance().setCurrentImageId(-9L, sessionId);
                        Intent intent = new Intent(getContext(), EditViewActivity.class);
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(capturedPath)));
                        intent.setAction(Intent.ACTION_SEND);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void scrollToTop(boolean animate) {
        // Whether to reload is decided before scrolling: only when the feed exists and the first
        // visible row is past the headers. Example: with 4 headers, first row 6 reloads and first
        // row 3 does not.
        boolean scroll = postAdapter != null && listView.getFirstVisiblePosition() > listView.getHeaderViewsCount();
        if (animate) {
            listView.smoothScrollToPosition(0, 0);
            // Must select to cancel smooth scrolling
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            }, 300L);
        } else {
            listView.setSelection(0);
            listView.smoothScrollBy(0, 0);
        }
        // The reload runs 300 ms later, after the scroll, with the refresh spinner on;
        // PagerCallback turns it off again.
        if (scroll)
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (postAdapter != null) {
                        setRefreshing(true);
                        postAdapter.loadPosts();
                    }
                }
            }, 300L);

        // Banner and tile show events are re-checked at the top; the tiles only outside
        // consultation mode.
        trackBannerImpression();
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            Log.d(LTB, "send show event from scrollToTop");
            sendBannerShowEvents();
        }
    }

    private void resetTileVisibility() {
        // Reset internal states.
        tilesVisibility.reset();
    }

    /**
     * The pager event goes out only on a change from not shown to shown; YMKLauncherBannerEvent.setPagerShown
     * records the state on every call.
     */
    private void trackBannerImpression() {
        mainAreaVisibility.reset();
        // mainAreaVisibility is reset first, so the pager's visibility is measured fresh.
        boolean shown = mainAreaVisibility.isVisible(bannerPager);
        boolean alreadyShown = YMKLauncherBannerEvent.isPagerShown();
        YMKLauncherBannerEvent.setPagerShown(shown);
        if (shown && !alreadyShown) {
            if (bannerController != null) {
                bannerController.reportCurrentBannerShown();
            }
        }
    }

    /**
     * Same transition rule per campaign; trackPromoteTileEvent still skips repeated banner.position
     * values.
     */
    private void trackPromoteTileImpression(View tile, String campaign, BannerPrototype.ResolvedBanner banner) {
        boolean shown = tilesVisibility.isVisible(tile);
        // Example: the tile was not shown and is now visible, so SHOW is tracked; on the next idle
        // scroll it is still visible and alreadyShown is true, so nothing is sent.
        boolean alreadyShown = YMKLauncherPromoteTileEvent.isShown(campaign);
        YMKLauncherPromoteTileEvent.setShown(campaign, shown);
        if (shown && !alreadyShown) {
            trackPromoteTileEvent(YMKLauncherPromoteTileEvent.Operation.SHOW, campaign, banner);
            if (banner != null)
                Log.d(LTB, banner.title + " send show event in in updateTileBannerByImpression");
        }
    }

    /**
     * Both expiry checks are handed to Globals.postToMainThread after the impressions are recorded.
     */
    private void sendBannerShowEvents() {
        trackPromoteTileImpression(dfpParent, BannerUtils.BannerAdUnitType.DEDEFP.getType(), dfpBanner);
        trackPromoteTileImpression(oneOnOneTile, BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(), oneOnOneBanner);
        // The expiry runnables are posted right away, so a banner past its period that is now
        // visible rotates after being reported.
        Globals.postToMainThread(dfpRunnable);
        Globals.postToMainThread(oneOnOneRunnable);
    }

    final boolean isDeviceUnsupported() {
        // Shows the unsupported-device toast as a side effect, so callers only return when it is
        // true.
        if (!DeviceSupport.isSupported()) {
            ToastUtils.show(R.string.Message_Dialog_Unsupport_Device);
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V findViewById(int id) {
        // Searches the fragment root, then mainHeader, cameraHeader and cardsLayout, returning the
        // first match. The unchecked cast means a wrong view type fails at the call site, not
        // here.
        View view = Checks.checkNotNull(getView()).findViewById(id);
        if (view == null && mainHeader != null) {
            view = mainHeader.findViewById(id);
        }
        if (view == null && cameraHeader != null) {
            view = cameraHeader.findViewById(id);
        }
        if (view == null && cardsLayout != null) {
            view = cardsLayout.findViewById(id);
        }
        return (V) view;
    }

    private Context getAppContext() {
        // Returns null when getContext() is null, that is when the fragment has no host.
        Context context = getContext();
        return context != null ? context.getApplicationContext() : null;
    }

    final void finishActivity() {
        // Does nothing when the fragment has no activity.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (getView() == null) {
            selectedBeforeView = position; // the activity selects its first page before the page has a view; onActivityCreated then selects it
            return;
        }
        if (getActivity() != null && liveShowCardView != null) {
            // A new LiveShowCardHelper is built on every selection while a live show card view
            // exists; it receives the static launchCount and stops horoscope auto-slide once its
            // card scrolls into view.
            liveShowCardHelper = new LiveShowCardHelper(getActivity(), liveShowCardView, launchCount, listView,
                    new LiveShowCardHelper.OnCardListener() {
                        @Override
                        public void onCardScrolledIntoView() {
                            if (horoscopeFragment != null)
                                horoscopeFragment.setAutoSlide(false);

                            horoscopeScrolled = true;
                        }
                    });
        }

        // Ad limits are re-read, and ads requested only while the count from the last
        // updateAdFlags is below the limit; before any update it is 0.
        loadAdConfig();
        if (bannerAdCount < adCountLimit) {
            maybeInitAds();
        }

        // The follow listener added on pause or unselect is removed while this page is selected.
        RefreshManager.followNotifier.removeListener(refreshListener);
        if (!horoscopeVisible) {
            addCardsLayout();
        }

        // firstScroll comes from ScrollablePage and decides whether loadLaunchContent waits for
        // the activity observable.
        loadLaunchContent(firstScroll);

        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(true);
        }

        if (liveBrandCard != null) {
            liveBrandCard.setActive(true);
        }

        setupTileClicks();
        refreshBrandWallVisibility();
        updateDfpTile();
    }

    /**
     * Binds the promote tiles once per visit; onPause and onPageUnselected clear launcherSetup.
     */
    private void setupTileClicks() {
        if (!launcherSetup) {
            LauncherUtility.bindPromoteTile(getActivity(), promoteTile1, tileClick1, LauncherUtility.PROMOTE_TILE_1_ACTION);
            LauncherUtility.bindPromoteTile(getActivity(), promoteTile2, tileClick2, LauncherUtility.PROMOTE_TILE_2_ACTION);
            launcherSetup = true;
        }
    }

    /**
     * The counterpart of onPageSelected. It stops the live cards, hands the banner controller to
     * LauncherBannerRequest.resetBanners, sends post impressions and resets the same per-visit state as
     * onPause, then cleans up ads and the live show card.
     */
    @Override
    public void onPageUnselected() {
        super.onPageUnselected();
        RefreshManager.followNotifier.addListener(refreshListener);

        if (liveScheduleCard != null) {
            liveScheduleCard.setActive(false);
        }
        if (liveBrandCard != null) {
            liveBrandCard.setActive(false);
        }

        if (bannerController != null) {
            LauncherBannerRequest.resetBanners(bannerController);
            // The controller is reset through LauncherBannerRequest before it is destroyed.
            bannerController.destroy();
        }

        launcherSetup = false;
        sendPostImpressions();
        dfpPending = true;
        Globals.removeMainThreadCallback(dfpRunnable);
        oneOnOnePending = true;
        Globals.removeMainThreadCallback(oneOnOneRunnable);

        if (dfpLayoutListener != null) {
            dfpParent.removeOnLayoutChangeListener(dfpLayoutListener);
            dfpLayoutListener = null;
        }

        if (oneOnOneLayoutListener != null) {
            oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
            oneOnOneLayoutListener = null;
        }

        if (adController != null) {
            adController.pause(getActivity());
            adController.destroy();
        }

        if (liveShowCardHelper != null) {
            liveShowCardHelper.release();
        }
    }

    /**
     * With smooth set, onLaunchLoaded waits for the first emission of leaveListener.activityObservable(), and is
     * skipped if the activity fails ActivityChecker.isAlive. Otherwise it runs immediately. Trending
     * show is tracked first when the list is past the first row.
     */
    private void loadLaunchContent(boolean smooth) {
        pendingCheck = false;

        if (listView != null && listView.getFirstVisiblePosition() > 0) {
            trackTrendingShow();
        }

        BcEventState.source = "launcher";

        // The ad tile controller is told the page is showing on every load, smooth or not.
        adTileController.onShow();

        if (smooth) {
            final FragmentActivity activity = getActivity();
            if (!ActivityChecker.isAlive(activity)) {
                return;
            }
            LeaveAdListener leaveListener = (LeaveAdListener) activity;
            ((DisposableHost) activity).addDisposable(
                    leaveListener.activityObservable()
                            .take(1L)
                            .subscribe(
                                    new Consumer<Object>() {
                                        @Override
                                        public void accept(Object o) throws Exception {
                                            onLaunchLoaded();
                                        }
                                    },
                                    Functions.emptyConsumer()
                            )
            );
        } else {
            onLaunchLoaded();
        }
    }

    /**
     * Tile state is reset before the impressions, so this visit's tiles count as unseen. The
     * one-on-one tile and resource preload run only when CameraFeatures.isSupportedDevice() holds.
     */
    private void onLaunchLoaded() {
        resetTileVisibility();
        trackBannerImpression();
        if (CameraFeatures.isSupportedDevice()) {
            refreshOneOnOneRotation();
            Globals.ResourcePreloader.of(true).start();
        }
    }

    private void trackTrendingShow() {
        // Constructs the trending show event once per loadLaunchContent cycle; both
        // loadLaunchContent and the list scroll call this.
        if (!pendingCheck) {
            pendingCheck = true;
            new TrendingEvent("show", "launcher", null, false, 0L);
        }
    }

    public void sendPostImpressions() {
        if (postAdapter != null) {
            // One trending event per post id the adapter recorded as shown; onPause and
            // onPageUnselected call this.
            for (Long postId : postAdapter.shownPostIds) {
                new TrendingEvent("launcher", postId.toString());
            }
        }
    }

    @Override
    public void onRetry() {
        // Cards are re-added only when the horoscope has not shown and the network is back; the
        // base class retry runs in every case.
        if (!horoscopeVisible && ConnectionUtils.isNetworkAvailable()) {
            addCardsLayout();
        }
        super.onRetry();
    }

    private void launchSkinCareCam() {
        // Checked against this fragment; with a failed check nothing opens and the tiles stay
        // locked until the next resume.
        if (PermissionChecker.of(this).pass()) {
            new YMKLauncherEvent.Builder(YMKLauncherEvent.TileType.SKINCARE, YMKLauncherEvent.Operation.CLICK).send();
            ActivityNavigator.openSkinCareCamera(getActivity());
            finishActivity();
        }
    }

    /**
     * Runs only for a BaseFragmentActivity host that passes PermissionChecker. A null or empty BA
     * result, or an error, calls VideoConsultationUtility.clearBaInfo().
     */
    private void checkVideoConsultation(long userId) {
        FragmentActivity activity = getActivity();
        if (PermissionChecker.of(activity).pass() && activity instanceof BaseFragmentActivity) {
            ((DisposableHost) activity).addDisposable(
                    Single.fromFuture(VideoConsultationUtility.isBA(userId, false))
                            .flatMap(LauncherFragment::fetchBaInfo)
                            .subscribeOn(Schedulers.io())
                            .cache()
                            .subscribe(Functions.emptyConsumer(), (Consumer<Throwable>) LauncherFragment::onVideoConsultationError)
            );
        }
    }

    private static SingleSource fetchBaInfo(DoNetworkBA.Result result) throws Exception {
        // A BA result loads that BA's info by its id; otherwise stored BA info is cleared.
        if (result != null && result.getResult() != null) {
            return VideoConsultationUtility.loadBaInfo(((DoNetworkBA.IsBAResult) result.getResult()).getBaId(), true);
        }
        VideoConsultationUtility.clearBaInfo();
        return null;
    }

    private static void onVideoConsultationError(Throwable t) throws Exception {
        Log.d(LT, "", t);
        VideoConsultationUtility.clearBaInfo();
    }

    private void checkSystemUpdate() {
        if (ActivityChecker.isAlive(getActivity()) && !alertShown) {
            alertShown = true;
            final LauncherActivity activity = (LauncherActivity) getActivity();
            boolean needUpdate = false;
            for (ABTestController.SystemUpdateRule rule : ABTestController.getSystemUpdateRules()) {
                // The first rule whose manufacturer and model match Build, ignoring case, decides;
                // break stops after it even when no update is needed.
                if (!rule.manufacturer.equalsIgnoreCase(Build.MANUFACTURER) || !rule.model.equalsIgnoreCase(Build.MODEL)) {
                    continue;
                }
                // The leading digits of Build.VERSION.INCREMENTAL are compared with
                // rule.validOSVer: "123.0.1" gives 123, so a rule with 130 asks for an update and
                // one with 120 does not. A value with no leading digits never asks.
                Matcher matcher = Pattern.compile("^(\\d+)").matcher(Build.VERSION.INCREMENTAL);
                if (matcher.find() && Integer.parseInt(matcher.group(1)) < rule.validOSVer) {
                    needUpdate = true;
                }
                break;
            }
            // OK only closes the dialog; the positive button opens the system update screen.
            if (needUpdate) {
                new AlertDialog.Builder(activity).setDefaultStyle()
                        .setNegativeButton(R.string.dialog_Ok, null)
                        .setPositiveButton(R.string.dialog_huawei_system_update_btn,
                                (dialog, which) -> openSystemUpdate(activity, dialog, which))
                        .setMessage(R.string.dialog_system_update_hint)
                        .show();
            }
        }
    }

    private void openSystemUpdate(final LauncherActivity activity, DialogInterface dialog, int which) {
        // A busy session covers the work: the intent is built on an io thread, composed with
        // RxHangUpSingle on this fragment's PermissionChecker, and doFinally closes the session on
        // success, error or dispose.
        final BusySession session = activity.getSupport().openDefaultSession();
        activity.addDisposable(
                Single.fromCallable((Callable<Intent>) LauncherFragment::buildSystemUpdateIntent)
                        .compose(RxHangUpSingle.create(PermissionChecker.of(this)))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(session::close)
                        .subscribe(
                                (Consumer<Intent>) activity::startActivity,
                                RxSchedulers.ERROR_CONSUMER
                        )
        );
    }

    private static Intent buildSystemUpdateIntent() throws Exception {
        // Starts from the generic system-update settings action; if a resolving activity belongs
        // to the package named below, the intent targets that component directly, otherwise the
        // generic intent is returned.
        Intent intent = new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
        for (ResolveInfo info : Globals.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if ("com.huawei.android.hwouc".equals(info.activityInfo.packageName)) {
                intent = new Intent().setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                break;
            }
        }
        return intent;
    }

    /**
     * onSessionStarted clears the static bannerRefreshNeeded, so the next updateAdFlags leaves
     * showBannerAd unless adSettingPending is set. onSessionEnded does nothing.
     */
    public static class CountlyListener implements CountlyClient.Listener {
        @Override
        public void onSessionStarted(String event, String userId) {
            bannerRefreshNeeded = false;
        }

        @Override
        public void onSessionEnded(String event, String userId) {
        }
    }

    /**
     * Answers visibility against listView, not against itself; onActivityCreated builds it,
     * trackCardShown uses it, and ResultPageBCActionUnit.initCards receives it.
     */
    private class VisibilityScrollView extends ScrollView {
        public VisibilityScrollView(Context context) {
            super(context);
        }

        @Override
        public boolean isViewVisible(View child) {
            if (listView == null) return false;
            Rect r = new Rect();
            listView.getHitRect(r);
            // A child counts as visible only if part of it lies in the list's hit rect with a
            // non-negative top and some header is still on screen: with 4 headers, first visible
            // position 3 passes and 4 fails.
            return child.getLocalVisibleRect(r) && r.top >= 0
                    && listView.getHeaderViewsCount() > listView.getFirstVisiblePosition();
        }

        @Override
        public boolean isViewFullyVisible(View child) {
            // Sums the child's Y with each ancestor's Y up the tree, stopping at a non-View parent
            // or this view, then checks that the bottom falls inside listView's drawing rect.
            // Example: child Y 40, height 200 and one parent at Y 500 give bottom 740, inside a
            // rect from 0 to 1800. Zero height returns false.
            if (child.getHeight() == 0) return false;
            int bottom = Math.round(child.getY() + child.getHeight());
            while (true) {
                ViewParent parent = child.getParent();
                if (!(parent instanceof View) || parent == this) {
                    break;
                }
                child = (View) parent;
                bottom = (int) (bottom + child.getY());
            }
            Rect r = new Rect();
            listView.getDrawingRect(r);
            return r.top <= bottom && r.bottom >= bottom;
        }
    }

    private class OneOnOneClickListener implements View.OnClickListener {
        /**
         * The deep link is fixed when showOneOnOneTileContent builds the listener; null means the
         * tile had no banner link.
         */
        final Uri uri;

        OneOnOneClickListener(Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(View view) {
            // The new badge is dismissed before the lock check, so a tap while busy still clears
            // it.
            View newIcon = oneOnOneTile.findViewById(R.id.one_to_one_new_icon);
            if (newIcon != null) {
                // mark the one-time announcement as read
                newIcon.setVisibility(View.GONE);
            }
            LauncherUtility.dismissNewBadge("TILE_NEW_BADGE_ONE_TO_ONE");

            if (tileBusy)
                return;

            tileBusy = true;
            setTilesClickable(false);

            onOneOnOneClick(uri);
        }
    }

    /**
     * Re-arms the home page's one-shot card impressions at each new analytics session, so every
     * session reports its own.
     */
    public static class LaunchSessionListener implements com.torletro.uma.countly.session.SessionListener {
        @Override
        public void onSessionStart(String id, String idx) {
            CardEventHelper.reset();
            HoroscopeEventTracker.reset();
        }
    }

    /**
     * A static one-shot: SHOW is sent once after each reset(), shared by all instances.
     */
    private static class CardEventHelper {
        static boolean shown;

        static void reset() {
            shown = false;
        }

        static void track(boolean visible) {
            if (visible && !shown) {
                new YMKLauncherCardEvent(YMKLauncherCardEvent.Operation.SHOW).send();
                shown = true;
            }
        }
    }

    /**
     * Static one-shots for the horoscope display and click, both re-armed by reset().
     */
    private static class HoroscopeEventTracker {
        static boolean shown, clicked;

        static void reset() {
            shown = false;
            clicked = false;
        }

        static void track(boolean visible, boolean clicked) {
            if (visible && !shown) {
                new YMKDailyHoroscopeEvent
                        .Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                        .setShownCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE)
                        .send();
                shown = true;
            }

            // trackCardShown passes visible and fully visible as the second argument, so this
            // fires once after each reset when the horoscope is fully in view.
            if (visible && clicked && !HoroscopeEventTracker.clicked) {
                new YMKDailyHoroscopeEvent
                        .Builder(YMKDailyHoroscopeEvent.Operation.NONE)
                        .setImpressedCard(YMKDailyHoroscopeEvent.Card.DAILY_HOROSCOPE)
                        .send();
                HoroscopeEventTracker.clicked = true;
            }
        }
    }

    private class OneOnOneLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removes itself and clears the field first, so it acts on exactly one layout pass; if
            // the tile is still not visible on that pass, nothing is sent.
            oneOnOneTile.removeOnLayoutChangeListener(this);
            oneOnOneLayoutListener = null;
            if (tilesVisibility.isVisible(oneOnOneTile)) {
                trackPromoteTileEvent(
                        YMKLauncherPromoteTileEvent.Operation.SHOW,
                        BannerUtils.BannerAdUnitType.ONE_ON_ONE.getType(),
                        oneOnOneBanner
                );
            }
        }
    }

    private class DfpLayoutListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Same one-pass rule as OneOnOneLayoutListener, for the DEDEFP tile and dfpBanner.
            dfpParent.removeOnLayoutChangeListener(this);
            dfpLayoutListener = null;
            if (tilesVisibility.isVisible(dfpParent)) {
                trackPromoteTileEvent(
                        YMKLauncherPromoteTileEvent.Operation.SHOW,
                        BannerUtils.BannerAdUnitType.DEDEFP.getType(),
                        dfpBanner
                );
            }
        }
    }

    private final class BottomBarScrollListener implements AbsListView.OnScrollListener {
        private final View bottomBarTab;

        BottomBarScrollListener() {
            Activity activity = getActivity();
            // Looks up the Add tab once, when the scroll listener is built in onActivityCreated;
            // without an activity it stays null and onScroll does nothing.
            bottomBarTab = (activity == null ? null : activity.findViewById(R.id.bottom_bar_tab_add));
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (bottomBarTab != null) {
                boolean enabled;
                // Activated once the list leaves its very top: with row 0 first, a top of −10 px
                // activates the tab and 0 does not; any later first row activates it; an empty
                // list deactivates it.
                if (visibleItemCount == 0) {
                    enabled = false;
                } else if (firstVisibleItem == 0) {
                    enabled = view.getChildAt(0).getTop() < 0;
                } else {
                    enabled = true;
                }
                bottomBarTab.setActivated(enabled);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private final class TileScrollListener implements AbsListView.OnScrollListener {
        /**
         * scrollState keeps the last reported state so onScroll can tell scrolling from a settled
         * list; firstVisible is the first row seen on the previous onScroll.
         */
        private int scrollState;
        private int firstVisible;
        /**
         * -1 until getPositionForView succeeds; while it is -1 the crossing test below can never
         * pass.
         */
        private int headerPosition = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
            // When scrolling settles: the banner impression, the tile show events outside
            // consultation mode, then a load-more check.
            if (scrollState == SCROLL_STATE_IDLE) {
                trackBannerImpression();
                if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                    Log.d(LTB, "send show event from LauncherOnScrollListener");
                    sendBannerShowEvents();
                }

                checkPostScroll(view);
            }
        }

        private void checkPostScroll(AbsListView view) {
            if (postAdapter != null && postAdapter.hasMore()) {
                // The offset is how far the first child's top sits above the list. More than 50 px
                // loads more posts while postAdapter.hasMore() holds.
                int scroll = view.getChildCount() == 0 ? 0 : -view.getChildAt(0).getTop();
                if (scroll > 50) {
                    postAdapter.loadPosts();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (horoscopeFragment != null) {
                // Every scroll callback forwards to the horoscope, turns on its adapter's
                // visibility tracking, records post positions and re-checks card show events
                // without re-arming them.
                horoscopeFragment.onHostScroll();

                HoroscopeAdapter adapter = horoscopeFragment.getAdapter();
                if (adapter != null) {
                    adapter.setTrackVisible(true);
                }
            }

            trackVisibleLauncherEvents();
            trackCardShown(false, true, true, true);

            if (liveShowCardHelper != null) {
                liveShowCardHelper.onListScroll();
            }

            if (scrollState != SCROLL_STATE_IDLE) {
                YMKLauncherEvent.setScrolled(true);
                // The banner impression is re-checked when the first row changes or while it is
                // row 0.
                if (firstVisible != firstVisibleItem || firstVisibleItem == 0) {
                    trackBannerImpression();
                }
                // This code is called when user scrolls in the list.  Stop listening to layout changes.
                if (dfpLayoutListener != null) {
                    dfpParent.removeOnLayoutChangeListener(dfpLayoutListener);
                    dfpLayoutListener = null;
                }

                if (oneOnOneLayoutListener != null) {
                    oneOnOneTile.removeOnLayoutChangeListener(oneOnOneLayoutListener);
                    oneOnOneLayoutListener = null;
                }
            }

            // An empty feed re-runs the load-more check on every scroll callback.
            if (postAdapter != null && postAdapter.getCount() == 0) {
                checkPostScroll(view);
            }

            // The rest runs only when the first visible row changed since the last callback.
            if (firstVisible == firstVisibleItem) {
                return;
            }

            // Leaving row 0 tracks a trending show, still limited by pendingCheck.
            if (firstVisible == 0) {
                trackTrendingShow();
            }

            if (headerPosition == -1) {
                try {
                    headerPosition = listView.getPositionForView(liveShowCardView);
                } catch (Throwable t) {
                    Log.e(LT, "getPositionForView(liveShowCardView) " + t);
                }
            }

            // Acts only when the first visible row crosses headerPosition. With headerPosition 2:
            // 2 → 3 calls setCardInView(false), 3 → 1 calls setCardInView(true), and 0 → 1 does nothing.
            if ((firstVisible <= headerPosition && firstVisibleItem > headerPosition) ||
                    (firstVisible > headerPosition && firstVisibleItem <= headerPosition)) {
                if (liveShowCardHelper != null) {
                    liveShowCardHelper.setCardInView(!(firstVisibleItem > headerPosition));
                }
            }
            firstVisible = firstVisibleItem;
        }
    }

    public static final class LiveViewPager extends ViewPager {
        /**
         * Target for touch forwarding; onActivityCreated sets it to bannerPager.
         */
        private View delegateView;

        public LiveViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setDelegateView(View view) {
            delegateView = view;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Each event goes to the delegate first, then to this pager; an exception from either
            // is logged and counted as unhandled, and the event counts as handled if either took
            // it.
            boolean delegateHandled = false;
            View delegated = delegateView;
            if (delegated != null) {
                try {
                    delegateHandled = delegated.dispatchTouchEvent(ev);
                } catch (Throwable t) {
                    Log.e(LT, "dispatchTouchEvent", t);
                }
            }

            boolean pagerHandled = false;
            try {
                pagerHandled = super.dispatchTouchEvent(ev);
            } catch (Throwable t) {
                Log.e(LT, "super.dispatchTouchEvent", t);
            }

            return delegateHandled || pagerHandled;
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
    /** Set by the bottom bar's Add tab: the page shows as the launcher (not as the camera's way in). */
    public void setLauncherMode(boolean launcherMode) {
        this.launcherMode = launcherMode;
    }

    /** Brings the launcher back to its top, reloading the posts, when it shows in launcher mode. */
    public void refreshLauncher() {
        if (launcherMode && isResumed() && listView != null) {
            scrollToTop(false);
        }
    }

    /** Turns the Add tab's long-press tutorial on or off. */
    public void showTutorial(boolean show) {
        BcLib.setShowLongPressTutorial(show);
    }

    /** Opens the makeup camera once its permissions are granted; reportClick also logs the tile click. */
    public void launchCamera(final boolean reportClick) {
        // Unlike makeupCamClick, this takes no tile lock and sends no VTO launcher event.
        if (isDeviceUnsupported()) return;
        PermissionBuilder _pb = PermissionHelper.builder(getActivity(), R.string.permission_camera_fail)
                .required(CameraCtrl.getRequiredPermissions())
                .optional(CameraCtrl.getOptionalPermissions())
                .build();
        _pb.request(new PermissionBuilder.PermissionRequestAction(_pb, 1) {
            @Override
            public void onGranted() {
                if (reportClick) {
                    new YMKLauncherTileClicksEvent(YMKLauncherTileClicksEvent.LauncherTileName.Makeup).send();
                }
                ActivityNavigator.openCamera(getActivity());
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }
    /** Ends the pull-to-refresh spinner once a page of posts has loaded. */
    private final class PagerCallback implements PfBasePostListAdapter.Callback {
        @Override
        public void onPageLoaded(int postCount, boolean hasMore) {
            setRefreshing(false);
        }
    }
}
