/*
 * Drives a skin diary screen that charts skin scores and acne grades over a chosen period, and
 * recommends products for the selected score. Records come from the static stores SkinCareDaily
 * and AcneDaily. An initial load on a computation thread picks a starting period; setSkinRecords
 * and setAcneRecords then keep the full maps, and loadChartRecords filters and aligns them into
 * the two maps the charts draw. The stores later push fresh results through onSkinRecordsUpdated
 * and onAcneRecordsUpdated, which rerun that path. Tapping a chart point shows that day's record
 * and selects the same day on the other chart, while tapping a score panel recolors the skin chart
 * and swaps the product strip. Most methods read and write shared fields such as selectedScore,
 * selectedPeriod, currentSkinRecord, currentAcneRecord, showTodayRecord and initAcne, so the order
 * in which they are set matters.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torletro.beautycircle.BeautyCircleLinks;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.PfWebShopActivity;
import com.torletro.beautycircle.controller.clflurry.AnalyticsSettings;
import com.torletro.beautycircle.model.network.NetworkStore;
import com.torletro.beautycircle.model.network.NetworkTaskRunner;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CartSummaryHolder;
import com.torletro.beautycircle.utility.ProductScroller;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SkinCareFeatureName;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SkinCareProductDetailView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.SkincarePreviewEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAcneCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAcneDiagnosticEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKSkinDiary;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.AcneDetailDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.AcneGeaTipBubbleDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.DiaryPreviewDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne.SkinCareBrandListingDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.AcneDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.BrandTally;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.Product;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.ProductMenuAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrand;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareBrandCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit.SkinCareDaily;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.VisibleItemTracker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CameraActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.CountryPickerActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WebViewerExActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.listener.OnValueSelectListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.AxisValue;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.ChartAxis;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.LineChartData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.LineData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.PointValue;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.SelectedValue;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.ValueShape;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.Viewport;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.view.LineChartView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;
import com.pf.common.futures.FutureBinder;
import com.pf.common.rx.RxErrors;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.AsyncTaskHelper;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.ConnectionUtils;
import com.pf.common.utility.DateUtil;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import w.ScrollView;
import w.dialogs.AlertDialog;
import w.utility.ProductRecyclerHelper;

/**
 * Registers itself as a record listener on both stores once the first load has been applied, and
 * as the scroll listener of the main ScrollView, so the interface callbacks below can arrive at
 * any time after loadInitialRecords has finished.
 */
public final class SkinCareDailyActivity extends BaseFragmentActivity
        implements AcneDaily.OnRecordsUpdateListener, SkinCareDaily.OnRecordsUpdateListener,
        ScrollView.OnScrollChangedListener {
    private static final String TAG = "SkinCareDailyActivity";
    /**
     * Acne grades at or above this value are shown as "4+" in the acne score panel, and
     * drawAcneChart labels its lowest tick the same way.
     */
    private static final int ACNE_MAX_SCORE = 4;
    /**
     * Start delay, in milliseconds, of the bouncing scroll hint animation started by
     * showScrollButton.
     */
    private static final int MS_800 = 800;
    /**
     * Left and right padding given to both charts through setChartPadding, so the first and last
     * points are not drawn against the chart edges.
     */
    private static final int X_OFFSET = 20;
    /**
     * Points are drawn as circles only while the last x index of a chart is below this value. A
     * period whose last index is 30 or more shows the filled line alone.
     */
    private static final int X_RIGHT = 30;

    private TextView recordDate;
    private TextView recordSkinAge;
    private ImageView avatar;
    private LineChartView acneLineChart;
    private LineChartData acneChartData;
    private LineChartView skinLineChart;
    private LineChartData skinChartData;
    private TextView noDataText;
    private TextView noDataTextAcne;
    private View skinChartContainer;
    private View scorePanel;
    private View cartContainer;
    private TextView cartCount;
    private Date nowDate;
    /**
     * The order of these ids matters: onPeriodTabClick maps tab i to
     * SkinCareDaily.Period.values()[i], and setSkinRecords looks up skinTabs[period.ordinal()], so
     * index 0 must be the one-day tab, and so on.
     */
    private final int[] tabIds = {R.id.daily_1D, R.id.daily_1W, R.id.daily_1M, R.id.daily_3M};
    private final int[] acneTabIds = {R.id.daily_1D_acne, R.id.daily_1W_acne, R.id.daily_1M_acne, R.id.daily_3M_acne};
    /**
     * Filled in bindViews in step with acneTabs, index for index. onPeriodTabClick keeps the same
     * index selected in both rows.
     */
    private final TextView[] skinTabs = new TextView[4];
    private final TextView[] acneTabs = new TextView[4];
    /**
     * Indexed by SkinCareDaily.Score ordinal, with the sixth entry used for the acne score (index
     * 5 in onScoreTabClick). scoreLightColors must stay the same length and order, because
     * drawSkinChart and updateSkinChartColors index both arrays with the same ordinal.
     */
    private final int[] scoreColors = {R.color.skin_care_main_style_color,
            R.color.skin_care_color_generic_red,
            R.color.skin_care_color_generic_green,
            R.color.skin_care_color_generic_purple,
            R.color.skin_care_color_generic_yellow,
            R.color.skin_care_acne_main_color};
    private final int[] scoreLightColors = {R.color.skin_care_light_blue,
            R.color.skin_care_color_light_red,
            R.color.skin_care_color_light_green,
            R.color.skin_care_color_light_purple,
            R.color.skin_care_color_light_yellow,
            R.color.skin_care_acne_light_color};
    /**
     * Indexed by period.ordinal() in onPeriodTabClick. There are five entries, while only four
     * period tabs exist, so the last entry is never reached from a tab.
     */
    private final int[] noDataStrings = {R.string.skin_care_no_data_for_this_period_D1,
            R.string.skin_care_no_data_for_this_period_D7,
            R.string.skin_care_no_data_for_this_period_D30,
            R.string.skin_care_no_data_for_this_period_D90,
            R.string.skin_care_no_data_for_this_period_D180};
    /**
     * One panel per view id in SkinCareDaily.SCORE_VIEW_IDS. The array index equals the Score
     * ordinal, and the last slot is the acne panel, which bindViews hides when acne is disabled.
     */
    private final ScorePanel[] scorePanels = new ScorePanel[6];
    // Fills the skin chart with random values and redraws it every 300 ms.
    private final Handler chartAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            jitterSkinChart();
            skinLineChart.animateData();
            SkinCareDailyActivity.this.chartAnimationHandler.sendMessageDelayed(
                    SkinCareDailyActivity.this.chartAnimationHandler.obtainMessage(), 300L);
        }
    };
    /**
     * Both placeholder maps hold one entry at the epoch with a null value. Drawing them gives an
     * empty chart that still has one x axis entry, whose label formatDateLabel turns into a blank
     * " ".
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> emptySkinRecords;
    private TreeMap<Date, AcneDaily.AcneRecord> emptyAcneRecords;
    /**
     * Period-filtered acne records the acne chart is drawn from, rebuilt by loadChartRecords. A
     * chart point's x value is an index into values() of this map, including any null padding
     * entry.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
    /**
     * The unfiltered acne map last handed to setAcneRecords. loadChartRecords filters it again
     * whenever the period changes, without reloading from the store.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> allAcneRecords;
    /**
     * The unfiltered skin map last handed to setSkinRecords, normalized in place there. Its last
     * entry is shown as the current record after each load.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> allSkinRecords;
    /**
     * Period-filtered skin records the skin chart is drawn from. SkinChartListener and
     * updateSkinChartColors walk it in the same key order as drawSkinChart did.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> visibleSkinRecords;
    /**
     * Null until a score is chosen. Callers that need a score treat null as ALL. Several switches
     * read it, so it must be set before getDisplayedProducts and applyBrand run.
     */
    private SkinCareDaily.Score selectedScore;
    /**
     * Remembers the score the skin chart was last drawn with, so that a period change while the
     * acne panel is selected redraws the skin chart with that score instead of ACNE.
     */
    private SkinCareDaily.Score lastChartScore;
    private SkinCareDaily.Period selectedPeriod = SkinCareDaily.Period.TITLE_1D;
    private SkinCareDaily.SkinRecord currentSkinRecord;
    private AcneDaily.AcneRecord currentAcneRecord;
    /**
     * Date of the record to reselect after a reload. setSkinRecords consumes it and sets it back
     * to null.
     */
    private Date pendingSelectDate;
    private AsyncTaskHelper clickGuard = new AsyncTaskHelper();
    /**
     * Set once any one-day skin update has arrived. Until then, switching to the one-day tab also
     * asks both stores to query that period.
     */
    private boolean firstLoadDone;
    private ScrollView scrollView;
    private Long cartId;
    /**
     * Raised when the user leaves for the cart or a purchasable product page. onResume clears it
     * and refreshes the cart exactly once.
     */
    private AtomicBoolean cartPending = new AtomicBoolean(false);
    /**
     * True while the one-day view is shown. The update callbacks apply only results whose period
     * matches this mode: one-day results while it is true, other periods while it is false.
     */
    private boolean showTodayRecord;
    private boolean productsEmpty;
    private ConnectivityReceiver connectivityReceiver;
    private DiaryPreviewDialog previewDialog;
    /**
     * Set once a skin record newer than the selected one is known to exist, and never reset here.
     * logDiaryExit reports it as the "view past" flag.
     */
    private boolean hasNewRecord;
    /**
     * Cart link whose browser cookie is attached to the next cart query. refreshCart reads it once
     * and clears it.
     */
    private String pendingCookieUrl;
    private final Map<String, String> pendingParams = new TreeMap<>();
    /**
     * NULL_BRAND means no brand has been picked yet. loadBrandsFor chooses a default brand only in
     * that state, and checkAcneAccess resets it before rebuilding the screen.
     */
    private SkinCareBrand currentBrand = SkinCareBrand.NULL_BRAND;
    private SkinCareBrandCenter brandCenter;
    private final Random random = new Random();
    private List<SkinCareBrand> brands = Collections.emptyList();
    /**
     * Set by skin period tab taps so that the next layout change, which would otherwise carry out
     * a pending scroll, is swallowed without scrolling.
     */
    private boolean skipNextScroll;
    private View detectAcneButton;
    private View analyzeSkinButton;
    private View acneRedDot;
    private View skinRedDot;
    private View gradeTipButton;
    private View scrollButton;
    private ObjectAnimator scrollHintAnimator;
    private final int scrollOffset = ColorUtils.getDimensionPixelSize(R.dimen.t25dp);
    /**
     * Snapshot taken in loadScreen. checkAcneAccess compares it with the current setting to notice
     * that an account change has turned acne support off.
     */
    private boolean acneEnabledAtStart;
    private SkinCareBrandListingDialog brandDialog;
    private TextView detectAcneText;
    private TextView analyzeSkinText;
    private TextView bottomBarText;
    private ShoppingCartWidget cartWidget;
    private CartSummaryHolder.CartSummary cartSummary;
    private View productPanel;
    private ImageView brandIcon;
    private View brandIndicator;
    private View backMenu;
    private View brandBorder;
    private View bottomLeftContainer;
    private ProductMenuAdapter productMenuAdapter;
    private RecyclerView productGridView;
    private final ProductRecyclerHelper recyclerHelper = new ProductRecyclerHelper();
    private VisibleItemTracker productTracker;
    private final List<String> shownRoutineIds = new ArrayList<>();
    private final List<String> shownProductIds = new ArrayList<>();
    private final List<String> shownBrandIcons = new ArrayList<>();
    /**
     * Tallies collected by the brand listing dialog. They are replaced when the dialog is
     * dismissed, and sent and cleared in onPause.
     */
    private Map<String, BrandTally> selectedBrandTallies = new HashMap<>();
    private Map<String, BrandTally> clickedBrandTallies = new HashMap<>();

    private View acnePanel;
    private View leftFaceButton;
    private View frontFaceButton;
    private View rightFaceButton;
    private AcneDetailDialog acneDetailDialog;
    /**
     * Taken from the DIARY_INIT_ACNE extra. When true, the screen opens on the acne view:
     * setAcneRecords drives tab and score selection, and setSkinRecords leaves them alone.
     */
    private boolean initAcne;
    /**
     * Request for the main ScrollView to scroll on its next layout. Set by score taps and acne
     * loads, consumed by the layout listener in bindViews.
     */
    private boolean scrollPending;
    private List<Product> acneProducts = Collections.emptyList();
    /**
     * Starts true and is cleared by the initial load when no skin record falls within the last
     * three months. The skin chart container is then hidden.
     */
    private boolean hasSkinRecords = true;

    /**
     * Maps the three face buttons to the face type passed to the detail dialog: 0 for left, 1 for
     * front, 2 for right.
     */
    private final View.OnClickListener faceTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == SkinCareDailyActivity.this.leftFaceButton) {
                openAcneDetail(0);
            } else if (view == SkinCareDailyActivity.this.frontFaceButton) {
                openAcneDetail(1);
            } else if (view == SkinCareDailyActivity.this.rightFaceButton) {
                openAcneDetail(2);
            }

        }
    };

    @SuppressLint("CheckResult")
    private void openAcneDetail(int faceType) {
        if (this.currentAcneRecord == null) {
            return;
        }

        if (TextUtils.isEmpty(this.currentAcneRecord.leftFaceResultImg) ||
                TextUtils.isEmpty(this.currentAcneRecord.frontFaceResultImg) ||
                TextUtils.isEmpty(this.currentAcneRecord.rightFaceResultImg)) {
            ToastUtils.show(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
            return;
        }

        this.acneDetailDialog = new AcneDetailDialog(this, this.support, this.currentAcneRecord, faceType);
        this.acneDetailDialog.show();
        this.acneDetailDialog.setOnDismissListener(di -> onAcneDetailDismiss(di));
    }

    /**
     * Only a changed dialog triggers work. The dialog's record replaces the current one, and the
     * records for the selected period are reloaded before the view is refreshed.
     */
    private void onAcneDetailDismiss(DialogInterface dialog) {
        if (this.acneDetailDialog.isChanged()) {
            Date selectedDate = this.currentAcneRecord.date;
            this.currentAcneRecord = this.acneDetailDialog.getRecord();
            AcneDaily.loadRecordsAsync(selectedPeriod).subscribe(map -> {
                onAcneRecordsLoaded(map);
            });
        }
        this.acneDetailDialog = null;
    }

    /**
     * A deleted record is redrawn straight away through showAcneRecord. Otherwise the store
     * queries a second period with true and then the selected period with false, and the fresh
     * maps come back through onAcneRecordsUpdated.
     */
    private void onAcneRecordsLoaded(TreeMap map) throws Exception {
        if (currentAcneRecord.isDeleted) {
            showAcneRecord(currentAcneRecord, true);
        } else {
            // The second period is one week when one day is selected and one day for any other
            // period, so both the one-day view and a longer view get refreshed.
            switch (selectedPeriod) {
                case TITLE_1D: {
                    AcneDaily.query(SkinCareDaily.Period.TITLE_1W, true);
                    break;
                }
                default: {
                    AcneDaily.query(SkinCareDaily.Period.TITLE_1D, true);
                    break;
                }
            }

            AcneDaily.query(selectedPeriod, false);
        }
    }

    /**
     * Taps on the already selected tab are ignored. skipNextScroll stops the layout change caused
     * by redrawing the charts from scrolling the page.
     */
    private final View.OnClickListener skinTabClick = new View.OnClickListener() {
        @Override
        @SuppressLint("CheckResult")
        public void onClick(View view) {
            if (view.isSelected()) {
                return;
            } else {
                SkinCareDailyActivity.this.skipNextScroll = true;
                SkinCareDailyActivity.this.onSkinTabClick(view);
            }
        }
    };


    /**
     * Uses the same handler as the skin tabs but does not set skipNextScroll, so a scroll already
     * requested can still run after an acne tab tap.
     */
    private final View.OnClickListener acneTabClick = new View.OnClickListener() {
        @Override
        @SuppressLint("CheckResult")
        public void onClick(View view) {
            if (view.isSelected()) {
                return;
            } else {
                SkinCareDailyActivity.this.onSkinTabClick(view);
            }
        }
    };


    /**
     * Reacts only to a signed-in user. It waits for the network task runner, then runs
     * checkAcneAccess, which may rebuild the whole screen.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo info) {
            if (info != null) {
                NetworkTaskRunner.getInstanceAsync()
                        .done(new PromisedTask.SimpleCallback() {
                            @Override
                            protected void onDone(Object result) {
                                onRunnerReady((NetworkTaskRunner) result);
                            }

                            protected void onRunnerReady(NetworkTaskRunner runner) {
                                SkinCareDailyActivity.this.checkAcneAccess();
                            }
                        });
            }
        }
    };

    /**
     * scrollPending is set before selection so that the layout pass following the panel switch
     * scrolls to the product area. The analytics source is read after onScoreTabClick, so it
     * reflects the newly selected score.
     */
    private final View.OnClickListener scoreTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.isSelected()) {
                return;
            }
            SkinCareDailyActivity.this.scrollPending = true;
            SkinCareDailyActivity.this.onScoreTabClick(view);
            String source;
            switch (SkinCareDailyActivity.this.selectedScore) {
                case ACNE:
                    source = "acne";
                    break;
                case SPOT:
                    source = "spot";
                    break;
                case WRINKLE:
                    source = "wrinkle";
                    break;
                case TEXTURE:
                    source = "texture";
                    break;
                case DARK_CIRCLE:
                    source = "dark_circle";
                    break;
                default:
                    source = "all";
                    break;
            }

            YMKSkinDiary.setSessionSource(source).send();
        }
    };


    /**
     * Opens the brand picker only when there is more than one brand and the acne score is not
     * selected. An expanded product row is collapsed first so the dialog opens over the compact
     * strip.
     */
    private final View.OnClickListener brandClick = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int size = brands.size();
            if (size > 1 && selectedScore != SkinCareDaily.Score.ACNE) {
                boolean hasMenuItems = productMenuAdapter != null && productMenuAdapter.isExpanded();
                if (hasMenuItems) {
                    hideBrandRow();
                }

                YMKSkinDiary.setSessionSource("product_filter").send();
                getIntent().getStringExtra("BRAND_CENTER_KEY");
                // The dialog gets the current tallies, the brand center and the window y of the
                // icon so it can position itself. Its listener either confirms a brand through
                // onBrandSelected, which also switches to the ALL score, or previews it with
                // applyBrand and a product list refresh.
                brandDialog = new SkinCareBrandListingDialog(
                        SkinCareDailyActivity.this,
                        brands,
                        currentBrand,
                        brandCenter,
                        selectedScore,
                        currentSkinRecord,
                        getViewY(view),
                        selectedBrandTallies,
                        clickedBrandTallies,
                        new SkinCareBrandListingDialog.BrandSelectionListener() {
                            @Override
                            public void onBrandSelectionChanged(SkinCareBrand brand, boolean confirmed) {
                                if (confirmed) {
                                    SkinCareDailyActivity.this.onBrandSelected(brand);
                                } else {
                                    applyBrand(brand);
                                    setProductList(getDisplayedProducts());
                                }
                            }
                        });

                brandDialog.show();
                // On dismiss the product list is rebuilt, the tallies are taken back from the
                // dialog, and product impressions are logged again now that logProductShow no
                // longer sees the dialog showing.
                brandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setProductList(getDisplayedProducts());
                        selectedBrandTallies = brandDialog.getSelectedBrandsMap();
                        clickedBrandTallies = brandDialog.getSelectedProductsMap();
                        logProductShow();
                    }
                });
            }
        }

        // Returns the top of the tapped view in window coordinates; getLocationInWindow fills x at
        // index 0 and y at index 1.
        private int getViewY(View view) {
            int[] loc = new int[2];
            view.getLocationInWindow(loc);
            return loc[1];
        }
    });

    private final View.OnClickListener avatarBackClick = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SkinCareDailyActivity.this.handleBack();
        }
    });

    private final View.OnClickListener homeClick = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Navigates home and finishes this activity, so back from home does not return to the
            // diary.
            ActivityNavigator.navigateToHome((Context) SkinCareDailyActivity.this);
            SkinCareDailyActivity.this.finish();
            YMKSkinDiary.setSessionSource("home").send();
        }
    });

    private View.OnClickListener avatarClick = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Needs a current record with a photo URL. An empty URL string means the photo was
            // deleted, which is reported with a toast instead of opening the preview.
            if (currentSkinRecord == null || currentSkinRecord.originalUrl == null) {
                return;
            }

            if (currentSkinRecord.originalUrl.toString().isEmpty()) {
                ToastUtils.show(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
                return;
            }

            YMKSkinDiary.setSessionSource("click_photo").send();
            // The exit event is logged before the preview opens, which is why onPause skips
            // logging it while the preview is showing.
            logDiaryExit();
            previewDialog = new DiaryPreviewDialog(
                    SkinCareDailyActivity.this,
                    currentSkinRecord,
                    SkinCareDailyActivity.this,
                    selectedScore);
            previewDialog.show();

            // Only a changed preview triggers a reload. The record's date is kept in
            // pendingSelectDate so setSkinRecords can select the same point again after the new
            // map arrives.
            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (previewDialog.isChanged()) {
                        pendingSelectDate = currentSkinRecord.date;
                        SkinCareDaily.loadRecordsAsync(selectedPeriod).subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onSkinRecordsReloaded((TreeMap) o);
                            }

                            public void onSkinRecordsReloaded(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords) throws Exception {
                                // A record marked deleted in the reloaded map is applied directly.
                                // Otherwise the store queries a companion period and then the
                                // selected period, and the results arrive through
                                // onSkinRecordsUpdated.
                                SkinCareDaily.SkinRecord record = skinRecords.get(pendingSelectDate);
                                if (record != null && record.isDeleted) {
                                    setSkinRecords(selectedPeriod, skinRecords);
                                } else {
                                    switch (selectedPeriod) {
                                        case TITLE_1D: {
                                            SkinCareDaily.query(SkinCareDaily.Period.TITLE_1W, true);
                                            break;
                                        }
                                        default: {
                                            SkinCareDaily.query(SkinCareDaily.Period.TITLE_1D, true);
                                            break;
                                        }
                                    }

                                    SkinCareDaily.query(selectedPeriod, false);
                                }

                                // Clears the impression lists so products and brand icons shown
                                // after the reload are logged again.
                                clearPendingState();
                            }
                        });
                    }

                    previewDialog = null;
                    YMKSkinDiary.setSessionSource("show")
                            .setAcneRingShow(scorePanels[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                            .setTookAcnePhotos(initAcne)
                            .send();
                }
            });
        }
    });

    /**
     * Registered only in debug mode by updateAvatar. Asks the store to process the current record
     * again.
     */
    private View.OnLongClickListener avatarLongClick = clickGuard.wrapLongClick(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ToastUtils.show("Processing...");
            SkinCareDaily.reprocess(currentSkinRecord);
            return true;
        }
    });

    private final ProductMenuAdapter.OnItemClickListener menuItemClick = new ProductMenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            SkinCareDailyActivity.this.onProductMenuClick(position);
        }
    };


    /**
     * Selects the tapped item before reading it back, so the product opened is the one at the
     * given position.
     */
    private final ProductMenuAdapter.OnFindStoreClickListener menuSelectListener = new ProductMenuAdapter.OnFindStoreClickListener() {
        @Override
        public void onFindStoreClick(int position) {
            productMenuAdapter.setSelection(position);
            SkinCareDailyActivity.this.openProductLink(productMenuAdapter.getSelectedItem().getProduct());
        }
    };

    /**
     * Every scroll reports newly visible products and, for acne, the routine. Both loggers
     * de-duplicate with their own id lists.
     */
    private final RecyclerView.OnScrollListener productScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            logProductShow();
            logRoutineShow();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };

    /**
     * super.onCreate receives null, so no saved fragment state is restored; the screen is rebuilt
     * from the intent every time. The account listener is added before loadScreen so account
     * changes during loading are seen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate((Bundle) null);
        Log.debug(TAG, "Create");
        initAcne = getIntent().getBooleanExtra("DIARY_INIT_ACNE", false);
        AccountManager.addAccountListener(this.accountListener);
        loadScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the acne flag is read from the new intent. loadScreen reads the other extras
        // through getIntent().
        this.initAcne = intent.getBooleanExtra("DIARY_INIT_ACNE", false);
        loadScreen();
    }

    /**
     * Steps run in a fixed order: brand data, acne model check, setContentView, then bindViews,
     * because every later step uses views found there. Record loading, cart refresh and store sync
     * follow.
     */
    private void loadScreen() {
        String brandKey = getIntent().getStringExtra("BRAND_CENTER_KEY");
        if (!TextUtils.isEmpty(brandKey)) {
            Optional<SkinCareBrandCenter> center = SkinCareBrandCenter.find(brandKey);
            // An absent Optional leaves brandCenter null, so a fresh center is created and loaded
            // below. Its load errors are only logged.
            brandCenter = center.isPresent() ? center.get() : null;
        }

        if (brandCenter == null) {
            brandCenter = new SkinCareBrandCenter();
            addDisposable(brandCenter
                    .load()
                    .subscribe(Functions.emptyConsumer(), RxErrors.LOG));
        }

        // With acne enabled but no model folder on disk, the acne resources are downloaded in the
        // background.
        File acneModelDir = new File(DownloadFolderHelper.getAcneModelFolder());
        if (AcneDaily.isAcneEnabled() && !acneModelDir.exists()) {
            addDisposable(LauncherFragment.downloadAcneResources());
        }

        this.acneEnabledAtStart = AcneDaily.isAcneEnabled();
        setContentView(R.layout.activity_skin_care_acne_daily);
        bindViews();
        loadInitialRecords();
        refreshCartIfNeeded();
        SkinCareDaily.sync();
        AcneDaily.sync();
        if (!ConnectionUtils.isConnected(Globals.getInstance()) && SkinCareDaily.hasUnsyncedRecords()) {
            ToastUtils.showRes(R.string.skin_care_no_network_connection);
        }

        // loadScreen can run more than once (from onNewIntent and checkAcneAccess), so any earlier
        // receiver is unregistered before a new one is registered on the application-wide context.
        if (connectivityReceiver != null) {
            Globals.getInstance().unregisterReceiver(connectivityReceiver);
        }
        Globals.getInstance().registerReceiver(connectivityReceiver = new ConnectivityReceiver(getApplicationContext()), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Scrolling up, or reaching the top, hides the hint; scrolling down while it is hidden shows
     * it. For example, top 300 after 320 is a move up and hides it, and top 0 always hides it.
     */
    @Override
    public void onScrollChanged(ScrollView view, int left, int top, int oldLeft, int oldTop) {
        if ((this.scrollButton.getVisibility() == View.VISIBLE
                && top - oldTop < 0) || top == 0) {
            this.hideScrollButton();
        } else if (this.scrollButton.getVisibility() != View.VISIBLE
                && top - oldTop > 0) {
            this.showScrollButton();
        }
    }

    /**
     * SELECTED_SCORE holds a Score ordinal, with -1 for none; the acne flag chooses ACNE when no
     * score is given. Both stores are prepared on the main thread before the background load reads
     * them.
     */
    @SuppressLint("CheckResult")
    private void loadInitialRecords() {
        int selected = getIntent().getIntExtra("SELECTED_SCORE", -1);
        if (selected != -1) {
            this.selectedScore = SkinCareDaily.Score.values()[selected];
        } else if (this.initAcne) {
            this.selectedScore = SkinCareDaily.Score.ACNE;
        }

        SkinCareDaily.prepare();
        AcneDaily.prepare();
        Single
                .just(getIntent())
                .map(new Function() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return load((Intent) o);
                    }

                    // Runs on a computation thread. It loads one week of records from each store
                    // and filters them to the last three months relative to now, to decide whether
                    // skin data exists and which period to open with.
                    public LoadResult load(Intent intent) throws Exception {
                        boolean queryWholeLog = intent.getBooleanExtra("QUERY_WHOLE_LOG", false);
                        SkinCareDaily.Period period = SkinCareDaily.Period.TITLE_1W;
                        TreeMap<Date, SkinCareDaily.SkinRecord> skinLog = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                        TreeMap<Date, SkinCareDaily.SkinRecord> recentSkinLog = SkinCareDaily.filterRecords(new Date(), skinLog,
                                SkinCareDaily.Period.TITLE_3M, false);
                        TreeMap<Date, AcneDaily.AcneRecord> acneLog = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                        TreeMap<Date, AcneDaily.AcneRecord> recentAcneLog = AcneDaily.filterRecords(new Date(), acneLog,
                                SkinCareDaily.Period.TITLE_3M, false);
                        if (recentSkinLog == null || recentSkinLog.isEmpty()) {
                            hasSkinRecords = false;
                        }

                        // If the first filtered record is dated today, the one-day maps are loaded
                        // instead and showTodayRecord is set. Otherwise the store picks a period
                        // from that record through periodFor. The acne log decides this when
                        // opened for acne, the skin log otherwise.
                        if (initAcne) {
                            if (recentAcneLog != null && !recentAcneLog.isEmpty()) {
                                AcneDaily.AcneRecord firstRecord = recentAcneLog.firstEntry().getValue();
                                if (firstRecord != null && DateUtil.isSameDay(firstRecord.date, new Date())) {
                                    acneLog = AcneDaily.loadRecords(SkinCareDaily.Period.TITLE_1D);
                                    period = SkinCareDaily.Period.TITLE_1D;
                                    showTodayRecord = true;
                                    queryWholeLog = true;
                                } else {
                                    period = AcneDaily.periodFor(firstRecord);
                                }
                            }
                        } else if (recentSkinLog != null && !recentSkinLog.isEmpty()) {
                            SkinCareDaily.SkinRecord firstRecord = recentSkinLog.firstEntry().getValue();
                            if (firstRecord != null && DateUtil.isSameDay(firstRecord.date, new Date())) {
                                skinLog = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1D);
                                period = SkinCareDaily.Period.TITLE_1D;
                                showTodayRecord = true;
                                queryWholeLog = true;
                            } else {
                                period = SkinCareDaily.periodFor(firstRecord);
                            }
                        }

                        // queryWholeLog, true when the extra asked for it or when today's records
                        // were chosen, becomes fromToday. It makes the main thread ask both stores
                        // for a week of records as well.
                        return new LoadResult(skinLog, acneLog, period, queryWholeLog);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onLoadResult((LoadResult) o);
                    }

                    // Runs on the main thread. Records are applied before the listeners are added,
                    // so store callbacks never reach the screen before its first data is in place.
                    public void onLoadResult(LoadResult result) throws Exception {
                        if (!hasSkinRecords) {
                            skinChartContainer.setVisibility(View.GONE);
                        }
                        setSkinRecords(result.period, result.skinRecords);
                        setAcneRecords(result.acneRecords, result.period);
                        showAcneChart(result.period, true);
                        SkinCareDaily.addListener(SkinCareDailyActivity.this);
                        AcneDaily.addListener(SkinCareDailyActivity.this);
                        // Signed-in users get fresh one-day queries, plus one-week queries when
                        // fromToday is set. Without an account, the last local record's avatar URL
                        // is put on the intent as AvatarThumbnail.
                        if (AccountManager.getUserInfo() != null) {
                            if (result.fromToday) {
                                SkinCareDaily.query(SkinCareDaily.Period.TITLE_1W, false);
                                AcneDaily.query(SkinCareDaily.Period.TITLE_1W, false);
                            }
                            SkinCareDaily.query(SkinCareDaily.Period.TITLE_1D, false);
                            AcneDaily.query(SkinCareDaily.Period.TITLE_1D, false);
                        } else if (hasSkinData()) {
                            SkinCareDaily.SkinRecord record = allSkinRecords.lastEntry().getValue();
                            getIntent().putExtra("AvatarThumbnail", record.avatarUrl.toString());
                        }
                    }
                });

    }

    private void bindViews() {
        scrollView = findViewById(R.id.skinDetailListView);
        scrollView.setOnScrollViewListener(this);
        scrollView.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // A requested scroll is carried out only once the product panel is laid
                        // out. The acne score scrolls to just above the bottom of the skin chart,
                        // by scrollOffset, and shows the hint; other scores scroll to the bottom
                        // of the page.
                        if (scrollPending && productPanel.getVisibility() != View.GONE) {
                            scrollPending = false;
                            if (skipNextScroll) {
                                skipNextScroll = false;
                                return;
                            }

                            switch (selectedScore) {
                                case ACNE:
                                    scrollView.smoothScrollTo(
                                            0,
                                            skinChartContainer.getBottom() - scrollOffset);
                                    showScrollButton();
                                    break;
                                default:
                                    scrollView.smoothScrollTo(0, scrollView.getBottom());
                                    break;
                            }
                        }
                    }
                }
        );

        View header = findViewById(R.id.ageHeader);
        skinChartContainer = findViewById(R.id.skinLineChart);
        scorePanel = findViewById(R.id.scorePanel);
        productPanel = findViewById(R.id.productPanel);
        productGridView = findViewById(R.id.productGridView);
        productTracker = new VisibleItemTracker(productGridView);
        acnePanel = findViewById(R.id.acnePanel);
        acnePanel.setVisibility(AcneDaily.isAcneEnabled() ? View.VISIBLE : View.GONE);
        leftFaceButton = findViewById(R.id.leftFace);
        frontFaceButton = findViewById(R.id.frontFace);
        rightFaceButton = findViewById(R.id.rightFace);
        leftFaceButton.setOnClickListener(faceTabClick);
        frontFaceButton.setOnClickListener(faceTabClick);
        rightFaceButton.setOnClickListener(faceTabClick);
        final View back = findViewById(R.id.back_button);
        if (back != null) {
            back.setOnClickListener(avatarBackClick);
        }

        final View home = findViewById(R.id.back_home);
        if (home != null) {
            home.setOnClickListener(homeClick);
        }

        cartContainer = findViewById(R.id.cartContainer);
        cartCount = findViewById(R.id.cartCount);
        recordDate = header.findViewById(R.id.record_date);
        recordSkinAge = header.findViewById(R.id.record_skin_age);
        avatar = header.findViewById(R.id.post_avatar);

        // Panel i uses the i-th id of SkinCareDaily.SCORE_VIEW_IDS, so panel index equals Score
        // ordinal. The last panel is the acne one and is hidden when acne is off.
        for (int i = 0; i < scorePanels.length; ++i) {
            scorePanels[i] = new ScorePanel(scorePanel.findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]), i);
            scorePanels[i].getView().setOnClickListener(clickGuard.wrap(scoreTabClick));
            if (!AcneDaily.isAcneEnabled() && i == scorePanels.length - 1) {
                scorePanels[i].getView().setVisibility(View.GONE);
            }
        }

        // Both tab rows share index i, which later maps to Period.values()[i].
        for (int i = 0; i < skinTabs.length; ++i) {
            skinTabs[i] = skinChartContainer.findViewById(tabIds[i]);
            skinTabs[i].setOnClickListener(clickGuard.wrap(skinTabClick));
            skinTabs[i].setEnabled(true);
            acneTabs[i] = acnePanel.findViewById(acneTabIds[i]);
            acneTabs[i].setOnClickListener(clickGuard.wrap(acneTabClick));
            acneTabs[i].setEnabled(true);
        }

        noDataText = skinChartContainer.findViewById(R.id.no_data_text);
        noDataTextAcne = acnePanel.findViewById(R.id.no_data_text_acne);
        skinLineChart = skinChartContainer.findViewById(R.id.line_chart_view);
        skinLineChart.setOnValueTouchListener(new SkinChartListener());
        // Automatic viewport calculation is turned off because setChartViewport sets both
        // viewports explicitly after each redraw.
        skinLineChart.setViewportCalculationEnabled(false);
        acneLineChart = acnePanel.findViewById(R.id.acne_line_chart_view);
        acneLineChart.setOnValueTouchListener(new AcneChartListener());
        acneLineChart.setViewportCalculationEnabled(false);
        // Period filtering in loadChartRecords is relative to this time. It is fixed here and only
        // renewed when loadScreen binds the views again.
        nowDate = new Date(System.currentTimeMillis());
        emptySkinRecords = new TreeMap<>();
        emptySkinRecords.put(new Date(0L), (SkinCareDaily.SkinRecord) null);
        emptyAcneRecords = new TreeMap<>();
        emptyAcneRecords.put(new Date(0L), (AcneDaily.AcneRecord) null);

        brandIcon = productPanel.findViewById(R.id.brandIcon);
        brandIcon.setOnClickListener(brandClick);
        brandIndicator = productPanel.findViewById(R.id.brandIndicator);
        brandBorder = productPanel.findViewById(R.id.brandBorder);
        backMenu = productPanel.findViewById(R.id.backMenu);
        backMenu.setOnClickListener(clickGuard.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBrandRow();
            }
        }));
        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);
        acneRedDot = findViewById(R.id.acneRedDot);
        skinRedDot = findViewById(R.id.skinRedDot);
        detectAcneButton = findViewById(R.id.detectAcneBtn);

        detectAcneButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        YMKSkinDiary.setSessionSource("detect_acne").send();
                        YMKAcneCamEvent.send(YMKAcneCamEvent.Source.SKIN_DIARY_BUTTON, null);
                        YMKAcneDiagnosticEvent.send(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_BUTTON, null);
                        Intent intent = new Intent(SkinCareDailyActivity.this, AcneCamActivity.class);
                        intent.putExtra(ColorUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        startActivity(intent);
                    }
                });

        // The detect-acne button is only made visible, never hidden, here; its hidden state comes
        // from the layout.
        if (AcneDaily.isAcneEnabled()) {
            detectAcneButton.setVisibility(View.VISIBLE);
        }

        analyzeSkinButton = findViewById(R.id.analyzeSkinBtn);
        analyzeSkinButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        YMKSkinDiary.setSessionSource("analyze_skin").send();
                        Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                        intent.putExtra(ColorUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        startActivity(intent);
                    }
                });

        detectAcneText = findViewById(R.id.detectAcneText);
        analyzeSkinText = findViewById(R.id.analyzeSkinText);
        bottomBarText = findViewById(R.id.bottomBarTextSample);
        SkinCareCtrl.setupBottomBarText(bottomBarText);
        // Copies the sample text size to both button labels once, after the detect button is
        // visible. The unit is pixels, as getTextSize returns pixels.
        bottomBarText.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (detectAcneButton.getVisibility() == View.VISIBLE) {
                            bottomBarText.removeOnLayoutChangeListener(this);
                            float textSize = bottomBarText.getTextSize();
                            detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            analyzeSkinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        }
                    }
                });
        gradeTipButton = findViewById(R.id.gradeTip);
        gradeTipButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int[] loc = new int[2];
                        gradeTipButton.getLocationInWindow(loc);
                        AcneGeaTipBubbleDialog dialog = new AcneGeaTipBubbleDialog(
                                SkinCareDailyActivity.this,
                                loc[0] + gradeTipButton.getWidth() / 2,
                                loc[1]);
                        dialog.show();
                    }
                });
        // The grade tip opens a bubble anchored at the horizontal center and top of the button,
        // and is shown only when acne is enabled.
        gradeTipButton.setVisibility(AcneDaily.isAcneEnabled() ? View.VISIBLE : View.GONE);
        scrollButton = findViewById(R.id.scrollBtn);
    }

    /**
     * No hint while it is already animating, for signed-out users, or with acne off. Otherwise the
     * button bounces 5 dp down and back, repeating forever after an 800 ms delay.
     */
    private void showScrollButton() {
        if ((scrollHintAnimator != null && scrollHintAnimator.isStarted())
                || AccountManager.getUserInfo() == null || !AcneDaily.isAcneEnabled()) {
            return;
        }

        scrollHintAnimator = ObjectAnimator.ofFloat(scrollButton,
                "translationY",
                0,
                ColorUtils.getDimensionPixelSize(R.dimen.t5dp));
        scrollHintAnimator.setInterpolator(new AccelerateInterpolator());
        scrollHintAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scrollHintAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scrollHintAnimator.setStartDelay(MS_800);
        scrollButton.setVisibility(View.VISIBLE);
        scrollHintAnimator.start();
    }

    private void hideScrollButton() {
        // INVISIBLE keeps the button's layout space, so hiding it does not shift the layout and
        // start another layout-driven scroll.
        scrollButton.setVisibility(View.INVISIBLE);
        if (scrollHintAnimator != null && scrollHintAnimator.isStarted()) {
            scrollHintAnimator.cancel();
        }
    }

    /**
     * The point's x value is its index in acneRecords, counting null padding entries. Outside the
     * one-day view, the skin record of the same day is shown and selected on the skin chart.
     */
    private final class AcneChartListener
            implements OnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            int xIndex = (int) value.getX();
            if (xIndex >= 0 && acneRecords != null && xIndex < acneRecords.size()) {
                AcneDaily.AcneRecord acneRecord = (AcneDaily.AcneRecord) acneRecords.values().toArray()[xIndex];
                showAcneRecord(acneRecord, true);
                if (selectedPeriod != SkinCareDaily.Period.TITLE_1D && acneRecord != null) {
                    SkinCareDaily.SkinRecord skinRecord = findSkinRecordOn(acneRecord.date);
                    showSkinRecord(skinRecord, acneRecord.date);
                    // indexOfSkinRecord counts only non-null records, which matches the point
                    // index because drawSkinChart adds no point for null entries. It returns -1
                    // when that day has no skin record.
                    int position = indexOfSkinRecord(skinRecord);
                    if (skinLineChart != null && skinChartData != null) {
                        SelectedValue selectedValue = new SelectedValue(
                                skinChartData.getLines().size() - 1,
                                position,
                                SelectedValue.SelectedValueType.LINE);
                        skinLineChart.setSelectValue(selectedValue);
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {
        }
    }

    /**
     * Mirrors the acne listener: it shows the tapped skin record and, outside the one-day view,
     * selects the acne point of the same day.
     */
    private final class SkinChartListener
            implements OnValueSelectListener {

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            int xIndex = (int) value.getX();
            if (xIndex >= 0 && visibleSkinRecords != null && xIndex < visibleSkinRecords.size()) {
                SkinCareDaily.SkinRecord skinRecord = (SkinCareDaily.SkinRecord) visibleSkinRecords.values().toArray()[xIndex];
                showSkinRecord(skinRecord, null);
                // Checks in the background whether a newer record exists, but only until one has
                // been found.
                if (currentSkinRecord != null && !hasNewRecord) {
                    checkNewRecordAvailable(currentSkinRecord);
                }

                if (selectedPeriod != SkinCareDaily.Period.TITLE_1D && skinRecord != null) {
                    AcneDaily.AcneRecord acneRecord = findAcneRecordOn(skinRecord.date);
                    showAcneRecord(acneRecord, true);
                    int position = indexOfAcneRecord(acneRecord);
                    if (acneLineChart != null && acneChartData != null) {
                        SelectedValue selectedValue = new SelectedValue(
                                acneChartData.getLines().size() - 1,
                                position,
                                SelectedValue.SelectedValueType.LINE);
                        acneLineChart.setSelectValue(selectedValue);
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {
        }
    }

    /**
     * Wraps one score view together with its value, label, container and camera button. Any of
     * them may be null when the view lacks them, so each use is guarded.
     */
    private final class ScorePanel {
        private final View view;
        private TextView scoreValue;
        private TextView scoreLabel;
        private View scoreContainer;
        private View cameraButton;
        private final boolean isAcne;

        ScorePanel(View panelView, final int index) {
            view = panelView;
            // Only the acne panel shows "4+" for high values and opens the acne camera instead of
            // the skin camera.
            isAcne = index == SkinCareDaily.Score.ACNE.ordinal();
            if (view != null) {
                scoreValue = view.findViewById(R.id.score_value);
                scoreLabel = view.findViewById(R.id.score_text);
                scoreContainer = view.findViewById(R.id.score_container);
                cameraButton = view.findViewById(R.id.camera_button);
            }

            if (cameraButton != null) {
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logClick();
                        YMKAcneCamEvent.send(YMKAcneCamEvent.Source.SKIN_DIARY_RING, null);
                        YMKAcneDiagnosticEvent.send(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_RING, null);
                        Intent intent = new Intent(SkinCareDailyActivity.this, isAcne ? AcneCamActivity.class : SkinCareActivity.class);
                        intent.putExtra(ColorUtils.getString(R.string.BACK_TARGET_FINISH), true);
                        SkinCareDailyActivity.this.startActivity(intent);
                    }

                    private void logClick() {
                        // The array is in Score ordinal order, matching the sources scoreTabClick
                        // sends, so index 5 logs "acne".
                        YMKSkinDiary.setSessionSource(new String[]{"all", "spot", "wrinkle", "texture", "dark_circle", "acne"}[index]).send();
                    }
                });
            }
        }

        /**
         * A negative score means a day with no record that can still be captured: the text is
         * empty and the camera button replaces the number. For example, setScore(-1, false) shows
         * the camera and disables the panel while keeping its label enabled, and setScore(0,
         * false) shows "0" with everything disabled.
         */
        public void setScore(int score, boolean hasRecord) {
            if (scoreValue != null) {
                scoreValue.setText(score >= 0 ? (isAcne && score >= ACNE_MAX_SCORE ? "4+" : String.valueOf(score)) : "");
            }

            this.showCameraButton(score < 0);
            this.setEnabledState(score, score > 0 || hasRecord);
        }

        /**
         * Returns whether this panel is the tapped view. Selection and typeface are only touched
         * when the state changes, and a selected label turns bold.
         */
        boolean updateSelection(View tapped) {
            boolean selected = false;
            if (view != null) {
                selected = view == tapped;
                if (selected != view.isSelected()) {
                    view.setSelected(selected);
                    scoreLabel.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }

            return selected;
        }

        /**
         * Disabling also drops the selection. The label stays enabled for a score of -1, so the
         * camera state still looks active.
         */
        public void setEnabledState(int score, boolean enabled) {
            if (view != null) {
                if (view.isSelected() && !enabled) {
                    view.setSelected(false);
                }

                view.setEnabled(enabled);
                if (scoreContainer != null) {
                    scoreContainer.setEnabled(enabled);
                }

                if (scoreValue != null) {
                    scoreValue.setEnabled(enabled);
                }

                if (scoreLabel != null) {
                    scoreLabel.setEnabled(score == -1 || enabled);
                }
            }

        }

        /**
         * Showing the camera hides the number, drops the selection and resets the label to normal.
         * Hiding the camera keeps the label's current style, or normal when no typeface is set.
         */
        private void showCameraButton(boolean show) {
            if (cameraButton != null) {
                cameraButton.setVisibility(show ? View.VISIBLE : View.GONE);
            }

            if (scoreContainer != null) {
                scoreContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            }

            if (view != null && view.isSelected()) {
                view.setSelected(!show);
            }

            if (scoreLabel != null) {
                Typeface typeface = scoreLabel.getTypeface();
                scoreLabel.setTypeface(null, show || typeface == null ? Typeface.NORMAL : typeface.getStyle());
            }
        }

        public View getView() {
            return this.view;
        }
    }

    /**
     * A pending cart refresh runs once here. clearPendingState lets impressions be logged again,
     * and the account check may re-query the stores for a signed-in user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupRegisterPanel();
        StatusManager.getInstance().setCurrentTag("skinCareDailyActivity");
        if (cartPending.get()) {
            cartPending.set(false);
            refreshCart();
        }

        Globals.getInstance().setPendingTag((String) null);
        // While the preview dialog is open the preview page event is sent; otherwise a diary show
        // event reports whether the acne panel is visible.
        if (previewDialog != null && previewDialog.isShowing()) {
            SkincarePreviewEvent.setSessionSource("show").setPage("diary_preview").send();
        } else {
            YMKSkinDiary.setSessionSource("show").setAcneRingShow(scorePanels[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE).setTookAcnePhotos(initAcne).send();
        }

        clearPendingState();
        checkAccountAsync();
    }

    /**
     * For signed-out users the register panel is shown and consumes every touch, so the diary
     * under it cannot be used. Its back button shares the screen's back handling.
     */
    private boolean setupRegisterPanel() {
        UserInfo userInfo = AccountManager.getUserInfo();
        boolean registeredAccount = userInfo != null;
        if (!registeredAccount) {
            AnalyticsSettings.source = "my_skin_diary";
        }

        View registerPanel = findViewById(R.id.register_panel);
        registerPanel.setVisibility(registeredAccount ? View.GONE : View.VISIBLE);
        registerPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        registerPanel.findViewById(R.id.promote_back_button).setOnClickListener(avatarBackClick);
        PromoteRegisterView registerView = registerPanel.findViewById(R.id.bc_promote_register_view);
        registerView.init(this, null, null);
        return registeredAccount;
    }

    private void checkAccountAsync() {
        // The lookup runs on an io thread. A null user from getUserInfo makes RxJava's
        // fromCallable emit an error, so that case reaches onAccountCheckError rather than
        // onAccountChecked.
        Single.fromCallable((Callable<UserInfo>) AccountManager::getUserInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<UserInfo>) info -> {
                    onAccountChecked(info);
                }, (Consumer<Throwable>) e -> {
                    onAccountCheckError(e);
                });
    }

    private void onAccountChecked(UserInfo userInfo) throws Exception {
        Log.debug(TAG, "check account userInfo: " + userInfo);
        if (userInfo != null) {
            onCountryChanged();
        }
    }

    private static void onAccountCheckError(Throwable e) throws Exception {
        Log.e(TAG, "check account error: ", e);
    }

    /**
     * The exit event is skipped while the preview is showing, because the avatar click already
     * logged it. Brand tallies are sent and cleared, and routine ids are cleared so routines log
     * again next time.
     */
    @Override
    protected void onPause() {
        Globals.getInstance().setPendingTag("skinCareDailyActivity");
        if (previewDialog == null || !previewDialog.isShowing()) {
            logDiaryExit();
        }

        super.onPause();
        logBrandListShow();
        logBrandListClick();
        shownRoutineIds.clear();
    }

    private void logDiaryExit() {
        YMKSkinDiary.setSessionSource(null).setShopCartShow(cartContainer.getVisibility() == View.VISIBLE).setViewPast(hasNewRecord).send();
    }

    /**
     * Undoes the registrations made in onCreate and loadScreen: store listeners, the connectivity
     * receiver and the account listener.
     */
    @Override
    protected void onDestroy() {
        AcneDaily.release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);
        Globals.getInstance().unregisterReceiver(connectivityReceiver);
        AccountManager.removeAccountListener(this.accountListener);
        super.onDestroy();
    }

    /**
     * Back is handled here only when no fragment is on the back stack and the key press was
     * tracked and not cancelled. Everything else goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            handleBack();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * The back target class travels as a Serializable extra. When the camera flag is set, the
     * target itself gets CameraActivity as its back target, and the facing flag is passed on.
     */
    @Override
    public boolean launchBackTarget() {
        String targetClassExtra = this.getResources().getString(R.string.BACK_TARGET_CLASS);
        Class<?> targetClass = (Class<?>) getIntent().getSerializableExtra(targetClassExtra);
        boolean backToMakeupCamera = getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false);
        if (targetClass != null) {
            Intent intent = new Intent(getApplicationContext(), targetClass);
            if (backToMakeupCamera) {
                intent.putExtra(targetClassExtra, CameraActivity.class);
            }

            intent.putExtra("CAMERA_FACING_BACK", getIntent().getBooleanExtra("CAMERA_FACING_BACK", false));
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.launchBackTarget();
        }
    }

    /**
     * Always returns true, after trying the back target and falling back to the base class back
     * press.
     */
    public boolean handleBack() {
        YMKSkinDiary.setSessionSource("back").send();
        if (!launchBackTarget()) super.handleBackPress();
        return true;
    }

    /**
     * ACNE and any unlisted score, like a null record, give 0, because acne values come from
     * AcneRecord.geaGrade instead.
     */
    private static int scoreValueOf(SkinCareDaily.SkinRecord record, SkinCareDaily.Score score) {
        if (record != null) {
            switch (score) {
                case SPOT:
                    return record.spot;
                case WRINKLE:
                    return record.wrinkle;
                case TEXTURE:
                    return record.texture;
                case DARK_CIRCLE:
                    return record.darkCircle;
                case ALL:
                    return record.totalScore;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * -1 stands for no record; drawAcneChart adds no point for it.
     */
    private static int gradeOf(AcneDaily.AcneRecord record) {
        if (record != null) {
            return record.geaGrade;
        }

        return -1;
    }

    /**
     * Epoch and Long.MAX_VALUE dates mark placeholder entries and get a blank label. One-day
     * charts show times; other periods show month and day in the US locale, so 5 March becomes
     * "03/05".
     */
    private String formatDateLabel(Date date, SkinCareDaily.Period period) {
        if (date.getTime() == 0L || date.getTime() == Long.MAX_VALUE) {
            return " ";
        }

        if (SkinCareDaily.Period.TITLE_1D == period) {
            return DateUtil.formatTime(date);
        }

        return new SimpleDateFormat("MM/dd", Locale.US).format(date);
    }

    /**
     * One week labels every point. One day labels every point up to 7 entries, otherwise only the
     * second and second-to-last. Longer periods label the first and last day and every
     * getDays()/6-th index; for a 30-day period that is 0, 5, 10, 15, 20, 25 and 29.
     */
    private boolean shouldShowLabel(SkinCareDaily.Period period, int index, int labelCount) {
        if (period == SkinCareDaily.Period.TITLE_1W) {
            return true;
        } else if (period == SkinCareDaily.Period.TITLE_1D) {
            if (labelCount <= 7) {
                return true;
            }

            if (index == 1 || index == labelCount - 2) {
                return true;
            }
        } else {
            if (index == 0 || index == period.getDays() - 1) {
                return true;
            }

            if (index % (period.getDays() / 6) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each map entry gets an x axis value at its position, but only non-null records get a point.
     * A point's x value is therefore its map position, while its index in the line counts non-null
     * records only.
     */
    private void drawSkinChart(Map<Date, SkinCareDaily.SkinRecord> records, SkinCareDaily.Period period, SkinCareDaily.Score score) {
        if (records != null && score != null) {
            this.lastChartScore = score;
            List<AxisValue> axis1Values = new ArrayList<>();
            List<AxisValue> axis2Values = new ArrayList<>();
            List<PointValue> pointValues = new ArrayList<>();
            int labelCount = records.size();
            int yMax = 0;
            int i = 0;
            int yMin = 100;

            for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : records.entrySet()) {
                if (this.shouldShowLabel(period, i, labelCount)) {
                    axis1Values.add((new AxisValue((float) i))
                            .setLabel(formatDateLabel(entry.getKey(), period)));
                } else {
                    axis1Values.add((new AxisValue((float) i)).setLabel(""));
                }

                if (entry.getValue() != null) {
                    int value = scoreValueOf(entry.getValue(), score);
                    pointValues.add(new PointValue(i, value));
                    if (value < yMin) {
                        yMin = value;
                    }

                    if (value > yMax) {
                        yMax = value;
                    }
                }

                ++i;
            }

            // For periods longer than one day the axis always spans the whole period, so a week
            // with three records still runs from 0 to getDays() - 1.
            int last = period == SkinCareDaily.Period.TITLE_1D ? axis1Values.size() - 1 : period.getDays() - 1;
            // Fixed y axis labels at 20, 40, 60 and 80 on a 0 to 100 scale.
            for (int marker = 20; marker < 100; marker += 20) {
                axis2Values.add((new AxisValue((float) marker)).setLabel("" + marker));
            }

            LineData line = new LineData(pointValues);
            line.setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
            line.setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]));
            line.setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
            line.setShape(ValueShape.CIRCLE);
            line.setCubic(false);
            line.setFilled(true);
            line.setHasLines(true);
            line.setAreaTransparency(30);
            line.setHasPoints(last + 0 < X_RIGHT);
            line.setPointRadius(4);
            line.setStrokeWidth(2);
            this.skinChartData = new LineChartData(Collections.singletonList(line));
            this.skinChartData.setAxisX((new ChartAxis(axis1Values)).setTextSize(9).setMaxLabelChars(0)
                    .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                    .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));
            this.skinChartData.setAxisY((new ChartAxis(axis2Values)).setTextSize(9).setMaxLabelChars(0)
                    .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                    .setLineColor(ContextCompat.getColor(this, R.color.transparent)));
            this.skinLineChart.setChartRenderer(this.skinLineChart.getChartRenderer());
            this.skinLineChart.setChartPadding(X_OFFSET, 0, X_OFFSET, 0);
            this.skinLineChart.setLineChartData(this.skinChartData);
            // Except on the acne-first screen outside the one-day view, the last point is selected
            // and the last axis label highlighted, so the chart opens on the newest record.
            if (!this.initAcne || this.selectedPeriod == SkinCareDaily.Period.TITLE_1D) {
                this.skinLineChart.setValueSelectionEnabled(true);
                this.skinLineChart.getAxesRenderer().setHighlightIndex(records.size() - 1);
                this.skinLineChart.selectValue(
                        new SelectedValue(
                                this.skinChartData.getLines().size() - 1,
                                pointValues.size() - 1,
                                SelectedValue.SelectedValueType.LINE));
            }

            this.skinLineChart.setZoomEnabled(false);
            this.skinLineChart.setScrollEnabled(false);
            // Full width from 0 to last and full height from 0 to 100; passing -1 skips the zoomed
            // viewport.
            this.setChartViewport(0, last, -1.0F, -1.0F, this.skinLineChart);
        }
    }

    /**
     * A null map draws nothing. Points are added only for grades above -1, and their y values come
     * from toChartY.
     */
    private void drawAcneChart(Map<Date, AcneDaily.AcneRecord> records, SkinCareDaily.Period period) {
        if (null == records) {
            return;
        }

        List<AxisValue> axisValues = new ArrayList<>();
        List<AxisValue> tickValues = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();
        int labelCount = records.size();
        int index = 0;

        for (Map.Entry<Date, AcneDaily.AcneRecord> entry : records.entrySet()) {
            if (this.shouldShowLabel(period, index, labelCount)) {
                axisValues.add((new AxisValue((float) index)).setLabel(this.formatDateLabel(entry.getKey(), period)));
            } else {
                axisValues.add((new AxisValue((float) index)).setLabel(""));
            }

            // For example, grade 2 gives y = (4 - 2) * 20 + 10 = 50; grade 0 gives 90; grade 7 is
            // clamped to 4 and gives 10.
            if (entry.getValue() != null) {
                int grade = gradeOf(entry.getValue());
                if (grade > -1) {
                    values.add(new PointValue(index, (float) this.toChartY(grade)));
                }
            }

            ++index;
        }

        int last = period == SkinCareDaily.Period.TITLE_1D ? axisValues.size() - 1 : period.getDays() - 1;

        // Five ticks at y 90, 70, 50, 30 and 10, labelled 0 to 3 and "4+", which line up with the
        // point values from toChartY.
        for (int grade = 0; grade <= 4; ++grade) {
            tickValues.add((new AxisValue((float) this.toChartY(grade))).setLabel(grade + (grade == 4 ? "+" : "")));
        }

        LineData line = new LineData(values);
        line.setColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setAreaColor(ContextCompat.getColor(this, R.color.skin_care_acne_light_color));
        line.setPointColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasLines(true);
        line.setAreaTransparency(30);
        line.setHasPoints(last + 0 < X_RIGHT);
        line.setPointRadius(4);
        line.setStrokeWidth(2);
        this.acneChartData = new LineChartData(Collections.singletonList(line));
        this.acneChartData
                .setAxisX((new ChartAxis(axisValues))
                        .setTextSize(9)
                        .setMaxLabelChars(0)
                        .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                        .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));

        this.acneChartData
                .setAxisY((new ChartAxis(tickValues))
                        .setTextSize(9)
                        .setMaxLabelChars(0)
                        .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                        .setLineColor(ContextCompat.getColor(this, R.color.transparent)));

        this.acneLineChart.setChartRenderer(this.acneLineChart.getChartRenderer());
        this.acneLineChart.setChartPadding(X_OFFSET, 0, X_OFFSET, 0);
        this.acneLineChart.setLineChartData(this.acneChartData);
        // On a skin-first screen outside the one-day view, the point selected is the one on the
        // same day as the current skin record, when one exists. Otherwise the newest point is
        // selected and highlighted.
        if (!this.initAcne && this.selectedPeriod != SkinCareDaily.Period.TITLE_1D) {
            SkinCareDaily.SkinRecord currentSkin = this.currentSkinRecord;
            if (currentSkin != null) {
                int selectPos = this.indexOfAcneRecord(this.findAcneRecordOn(currentSkin.date));
                if (selectPos > -1) {
                    this.acneLineChart.selectValue(new SelectedValue(this.acneChartData.getLines().size() - 1, selectPos, SelectedValue.SelectedValueType.LINE));
                }
            }
        } else {
            this.acneLineChart.setValueSelectionEnabled(true);
            this.acneLineChart.getAxesRenderer().setHighlightIndex(records.size() - 1);
            this.acneLineChart.selectValue(new SelectedValue(this.acneChartData.getLines().size() - 1, values.size() - 1, SelectedValue.SelectedValueType.LINE));
        }

        this.acneLineChart.setZoomEnabled(false);
        this.acneLineChart.setScrollEnabled(false);
        this.setChartViewport(0, last, -1.0F, -1.0F, this.acneLineChart);
    }

    /**
     * The maximum viewport always covers 0 to 100 in y. When both scoreYmax and avgY exceed -1,
     * the visible top is their midpoint with 100 and the bottom is 90% of avgY; for 60 and 50 that
     * gives 80 and 45. Every call here passes -1, giving the full range.
     */
    private void setChartViewport(float left, float right, float scoreYmax, float avgY, LineChartView chart) {
        final float yMax = 100.0F;
        final float yMin = 0.0F;
        Viewport maxViewport = new Viewport(0.0F, yMax, right, yMin);
        Viewport currentViewport;
        if (scoreYmax > -1.0F && avgY > -1.0F) {
            currentViewport = new Viewport(left, (scoreYmax + yMax) / 2.0F, right, avgY * 0.9F);
        } else {
            currentViewport = new Viewport(left, yMax, right, yMin);
        }

        chart.setMaximumViewport(maxViewport);
        chart.setCurrentViewport(currentViewport);
    }

    // Grade 0 is drawn at the top of the chart, grades of 4 and above at the bottom.
    private int toChartY(int grade) {
        int chartGrade = grade > 4 ? 4 : grade;
        return (4 - chartGrade) * 20 + 10;
    }

    /**
     * Rewrites the y values of the existing points in place, so animateData can move them from
     * their old positions. pointIndex advances only for non-null records, matching the points
     * drawSkinChart created from the same map.
     */
    private void updateSkinChartColors(SkinCareDaily.Score score) {
        if (visibleSkinRecords != null && !visibleSkinRecords.isEmpty()) {
            int yMax = 0;
            int yMin = 100;
            int pointIndex = 0;

            for (Map.Entry<Date, SkinCareDaily.SkinRecord> entry : visibleSkinRecords.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                PointValue point = skinChartData.getLines().get(0).getValues().get(pointIndex);
                int value = scoreValueOf(entry.getValue(), score);
                point.set(point.getX(), value);
                if (value < yMin) {
                    yMin = value;
                }

                if (value > yMax) {
                    yMax = value;
                }

                ++pointIndex;
            }

            // Keeps the current horizontal range and resets the vertical range to 0 to 100.
            this.setChartViewport(this.skinLineChart.getCurrentViewport().left, this.skinLineChart.getCurrentViewport().right, -1.0F, -1.0F, this.skinLineChart);
        }

        // Colors come from the score's ordinal in the parallel color arrays, so they match what
        // drawSkinChart would use for that score.
        if (this.skinChartData != null && this.skinChartData.getLines().get(0) != null) {
            this.skinChartData.getLines().get(0)
                    .setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]))
                    .setAreaColor(ContextCompat.getColor(this, scoreLightColors[score.ordinal()]))
                    .setPointColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        }

        if (this.skinLineChart != null) {
            this.skinLineChart.animateData();
        }

    }

    /**
     * Gives each point a random y between 0 and 80.
     */
    private void jitterSkinChart() {
        Iterator<LineData> lines = this.skinChartData.getLines().iterator();

        while (lines.hasNext()) {
            for (PointValue point : lines.next().getValues()) {
                point.set(point.getX(), (float) Math.random() * 80.0F);
            }
        }

    }

    /**
     * A one-day result marks the first load as done. Results are applied only when their period
     * fits the current mode, and are then laid out for selectedPeriod. The red dot is updated from
     * every result.
     */
    @Override
    public void onSkinRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        if (SkinCareDaily.Period.TITLE_1D == period) {
            firstLoadDone = true;
        }

        if (SkinCareDaily.Period.TITLE_1D == period && showTodayRecord || SkinCareDaily.Period.TITLE_1D != period && !showTodayRecord) {
            SkinCareDaily.SkinRecord skinRecord = currentSkinRecord;
            setSkinRecords(selectedPeriod, records);
        }

        updateRedDot(skinRedDot, records.keySet());
    }

    /**
     * Uses the same mode check as the skin callback, but hands the result's own period to
     * setAcneRecords and redraws the chart for selectedPeriod.
     */
    @Override
    public void onAcneRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, AcneDaily.AcneRecord> records) {
        if (SkinCareDaily.Period.TITLE_1D == period && showTodayRecord || SkinCareDaily.Period.TITLE_1D != period && !showTodayRecord) {
            setAcneRecords(records, period);
            showAcneChart(selectedPeriod, true);
        }

        updateRedDot(acneRedDot, records.keySet());
    }

    // The dot stays visible until a record for today exists.
    private void updateRedDot(View dot, Set<Date> dates) {
        Date today = new Date();
        boolean noRecordToday = true;
        for (Date date : dates) {
            if (DateUtil.isSameDay(today, date)) {
                noRecordToday = false;
                break;
            }
        }

        dot.setVisibility(noRecordToday ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Matches by calendar day, not exact time, and returns the first matching record in key order,
     * or null.
     */
    private SkinCareDaily.SkinRecord findSkinRecordOn(Date date) {
        if (visibleSkinRecords == null)
            return null;
        for (SkinCareDaily.SkinRecord record : visibleSkinRecords.values())
            if (record != null && DateUtil.isSameDay(date, record.date)) {
                return record;
            }
        return null;
    }

    /**
     * Compares exact dates and counts only non-null records, so the result is the point index on
     * the skin chart; -1 when not found or when the target is null.
     */
    private int indexOfSkinRecord(SkinCareDaily.SkinRecord target) {
        if (target == null)
            return -1;

        int index = 0;
        for (SkinCareDaily.SkinRecord record : visibleSkinRecords.values()) {
            if (record != null) {
                if (record.date.equals(target.date)) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    /**
     * Same-day lookup in the aligned acne map, returning the first match in key order.
     */
    private AcneDaily.AcneRecord findAcneRecordOn(Date date) {
        if (acneRecords == null) return null;

        for (AcneDaily.AcneRecord record : acneRecords.values())
            if (record != null && DateUtil.isSameDay(date, record.date)) {
                return record;
            }

        return null;
    }

    /**
     * Point index on the acne chart, counting only non-null records; -1 when absent.
     */
    private int indexOfAcneRecord(AcneDaily.AcneRecord target) {
        if (target == null)
            return -1;

        int index = 0;
        for (AcneDaily.AcneRecord record : acneRecords.values()) {
            if (record != null) {
                if (record.date.equals(target.date))
                    return index;
                index++;
            }
        }

        return -1;
    }

    /**
     * Runs off the main thread and compares the newest record in the last three months with the
     * given record by timestamp. Any exception, such as an empty map whose lastEntry is null,
     * counts as no change.
     */
    private void checkNewRecordAvailable(final SkinCareDaily.SkinRecord record) {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void unused) throws Exception {
                TreeMap<Date, SkinCareDaily.SkinRecord> weekRecords = SkinCareDaily.loadRecords(SkinCareDaily.Period.TITLE_1W);
                TreeMap<Date, SkinCareDaily.SkinRecord> records = SkinCareDaily.filterRecords(new Date(), weekRecords,
                        SkinCareDaily.Period.TITLE_3M, false);
                try {
                    return records.lastEntry().getValue().time.getTime() != record.time.getTime();
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute((Void) null).done(new PromisedTask.SimpleCallback() {
            @Override
            protected void onDone(Object result) {
                onChecked((Boolean) result);
            }

            protected void onChecked(Boolean changed) {
                if (changed) {
                    hasNewRecord = true;
                }

            }
        });
    }

    /**
     * Without a cart id the badge is cleared and hidden. Otherwise the cart is queried with any
     * pending cookie, and the callback is wrapped with an activity check taken before the call.
     */
    private void refreshCart() {
        cartId = cartWidget.getCartId();
        if (cartId == null) {
            updateCartCount(0);
            return;
        }
        ActivityChecker.HangUpFilter hangUpFilter = PermissionChecker.checkActivity(this);
        String cookie;
        if (!TextUtils.isEmpty(pendingCookieUrl)) {
            cookie = CookieManager.getInstance().getCookie(pendingCookieUrl);
            pendingCookieUrl = null;
        } else {
            cookie = null;
        }

        FutureBinder.addCallback(NetworkStore.INSTANCE.queryShoppingCart(cartId, cookie), PermissionChecker.wrapCallback(hangUpFilter, new FutureCallback() {
            @Override
            public void onSuccess(Object o) {
                onCartQueried((QueryShoppingCartResponse) o);
            }

            public void onCartQueried(QueryShoppingCartResponse response) {
                // A response with a cart id updates the stored id, the badge and the widget. Any
                // other response hides the badge.
                if (response != null && response.cartId != null) {
                    cartId = Long.valueOf(response.cartId);
                    updateCartCount(response.totalQuantity);
                    cartWidget.updateCart(response.cartId, response.totalQuantity);
                } else {
                    cartContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.debug(TAG, "", t);
            }
        }));
    }

    /**
     * Zero hides the badge. Counts from 100 up show "99+", which onScoreTabClick later treats as a
     * positive count when reading the text back.
     */
    private void updateCartCount(int count) {
        cartContainer.setVisibility((count > 0 ? View.VISIBLE : View.GONE));
        cartCount.setText((count < 100 ? String.valueOf(count) : "99+"));
    }

    /**
     * Empties the pending parameter map and the de-duplication lists for brand icons and products.
     */
    private void clearPendingState() {
        if (!CollectionUtils2.isEmptyMap(this.pendingParams)) {
            this.pendingParams.clear();
        }

        this.shownBrandIcons.clear();
        this.shownProductIds.clear();
    }

    /**
     * A real brand switches to the ALL score through the score tab listener. That listener ignores
     * the tap when ALL is already selected; otherwise it also requests a scroll and logs a session
     * source.
     */
    public void onBrandSelected(SkinCareBrand brand) {
        applyBrand(brand);
        if (currentBrand != SkinCareBrand.NULL_BRAND) {
            scoreTabClick.onClick(scorePanels[SkinCareDaily.Score.ALL.ordinal()].getView());
        }
    }

    /**
     * Updates the icon and logs its impression. The indicator appears only when there are at least
     * two brands, and the border follows the selected score; ACNE leaves the border unchanged.
     */
    public void applyBrand(SkinCareBrand brand) {
        this.currentBrand = brand;
        Glide.with(this).load(Uri.parse(currentBrand.getIconUrl())).into(brandIcon);
        logBrandIconShown(currentBrand.getId());
        brandIndicator.setVisibility(brands.size() > 1 ? View.VISIBLE : View.GONE);

        switch (selectedScore) {
            case SPOT:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                break;
            case WRINKLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                break;
            case TEXTURE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                break;
            case DARK_CIRCLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                break;
            case ALL:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                break;
            default:
                break;
        }

    }

    /**
     * Outside acne, an empty list is replaced by products of a randomly found brand, and the panel
     * is hidden only if that is empty too. A new adapter is built on every call.
     */
    private void bindProductMenu(List<Product> products, boolean expanded) {
        List<Product> shownProducts;
        if (CollectionUtils2.isEmpty(products) && this.selectedScore != SkinCareDaily.Score.ACNE) {
            shownProducts = this.fallbackProducts(products);
        } else {
            shownProducts = products;
        }

        if (CollectionUtils2.isEmpty(shownProducts)) {
            this.productPanel.setVisibility(View.GONE);
        }

        this.productMenuAdapter = new ProductMenuAdapter(this, shownProducts, expanded, this.selectedScore, this.menuItemClick, this.menuSelectListener);
        this.productGridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.productGridView.setAdapter(this.productMenuAdapter);
        // The listener is removed before it is added, so repeated binds never register it twice.
        this.productGridView.removeOnScrollListener(this.productScrollListener);
        this.productGridView.addOnScrollListener(this.productScrollListener);
        // The recycler helper is attached only in expanded mode; passing null detaches it from the
        // collapsed strip.
        if (expanded) {
            this.recyclerHelper.attachToRecyclerView(this.productGridView);
        } else {
            this.recyclerHelper.attachToRecyclerView((RecyclerView) null);
        }

    }

    /**
     * A null or empty list hides the panel. Otherwise the strip is rebuilt in its current expanded
     * or collapsed state.
     */
    private void setProductList(List<Product> products) {
        this.productsEmpty = CollectionUtils2.isEmpty(products);
        this.productPanel.setVisibility(this.productsEmpty ? View.GONE : View.VISIBLE);
        if (!this.productsEmpty) {
            if (this.productMenuAdapter != null && this.productMenuAdapter.isExpanded()) {
                this.showBrandRow();
            } else {
                this.hideBrandRow();
            }
        }

    }

    /**
     * A null record clears the acne products. Otherwise products are requested using the record's
     * grade, pimple and blackhead counts, the doctor and tight flags, the language and the country
     * code.
     */
    private void loadAcneProducts(AcneDaily.AcneRecord record) {
        if (record == null) {
            this.acneProducts = Collections.emptyList();
            return;
        }
        NetworkUser.getSkinCareProducts(
                AccountManager.getAccountToken(),
                record.geaGrade,
                AcneDaily.getPimpleCount(record),
                AcneDaily.getBlackheadCount(record),
                false,
                record.doctor,
                record.tight,
                Value.getLanguage(),
                null,
                null,
                CountrySettings.getCountryCode())
                .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                    @Override
                    protected List<SkinCareDaily.Product> run(String response) throws Exception {
                        List<SkinCareDaily.Product> empty = Collections.emptyList();
                        // An empty response gives an empty list instead of a parse.
                        return !TextUtils.isEmpty(response) ? Model.parseList(SkinCareDaily.Product.class, response) : empty;
                    }
                }).done(new PromisedTask.SimpleCallback() {
                    @Override
                    protected void onDone(Object result) {
                        onProducts((List) result);
                    }

                    protected void onProducts(List<SkinCareDaily.Product> products) {
                        // Only a non-empty result replaces acneProducts, so an empty reply keeps
                        // the previous list. The strip is refreshed only while the acne score is
                        // selected.
                        if (!CollectionUtils2.isEmpty(products)) {
                            ImmutableList.Builder builder = ImmutableList.builder();
                            for (SkinCareDaily.Product product : products) {
                                builder.add(new Product(product));
                            }

                            acneProducts = builder.build();
                            if (selectedScore == SkinCareDaily.Score.ACNE) {
                                setProductList(acneProducts);
                            }

                        }
                    }
                });
    }

    /**
     * Outside acne it needs a chosen brand and a current skin record, and returns null otherwise.
     * ALL_BRAND merges every brand's products; a single brand with none falls back to another
     * brand.
     */
    private List<Product> getDisplayedProducts() {
        if (selectedScore != SkinCareDaily.Score.ACNE) {
            if (currentBrand != SkinCareBrand.NULL_BRAND
                    && currentSkinRecord != null) {
                List<Product> products = new ArrayList<>();
                if (currentBrand.getId().equals(SkinCareBrand.ALL_BRAND.getId())) {
                    for (SkinCareBrand brand : brands) {
                        products.addAll(productsForBrand(brand));
                    }
                } else {
                    products = productsForBrand(currentBrand);
                    if (products.isEmpty()) {
                        products = fallbackProducts(products);
                    }
                }

                applyBrand(currentBrand);
                return products;
            }
            return null;
        }

        // For acne there is no brand picker: the indicator is hidden and the icon shows the first
        // product's image, provided the activity check passes.
        if (CollectionUtils2.isEmpty(acneProducts)) {
            return null;
        }

        brandIndicator.setVisibility(View.GONE);
        brandBorder.setBackgroundResource(R.drawable.unit_skincare_acne_border);
        if (PermissionChecker.checkActivity(this).pass()) {
            Glide.with(this).load(Uri.parse(acneProducts.get(0).getImageUrl()))
                    .into(brandIcon);
            logBrandIconShown(acneProducts.get(0).getBrandId());
        }

        return acneProducts;
    }

    /**
     * Works on a copy, because findBrandWithProducts removes entries from its list. When no brand
     * has products, the input list is returned unchanged.
     */
    private List<Product> fallbackProducts(List<Product> products) {
        Optional<SkinCareBrand> found = this.findBrandWithProducts(new ArrayList<>(this.brands));
        if (found.isPresent()) {
            SkinCareBrand brand = found.get();
            List<Product> brandProducts = this.productsForBrand(brand);
            this.applyBrand(brand);
            products = brandProducts;
        }

        return products;
    }

    // Picks random brands until one with products for the current score is found.
    private Optional<SkinCareBrand> findBrandWithProducts(List<SkinCareBrand> candidates) {
        while (!candidates.isEmpty()) {
            SkinCareBrand brand = candidates.get(this.random.nextInt(candidates.size()));
            if (!this.productsForBrand(brand).isEmpty()) {
                return Optional.of(brand);
            }

            candidates.remove(brand);
        }

        return Optional.absent();
    }

    /**
     * Filters the brand's products by the selected score and the current record's skin age and
     * matching sub-score; ALL asks for a recommendation using all four sub-scores. ACNE and null
     * yield an empty list, and any other score needs a non-null currentSkinRecord.
     */
    private List<Product> productsForBrand(SkinCareBrand brand) {
        List<Product> products = Collections.emptyList();
        switch (this.selectedScore) {
            case SPOT:
                products = this.brandCenter.filterProducts(brand.getId(), Product.Type.SPOT, this.currentSkinRecord.skinAge, this.currentSkinRecord.spot);
                break;
            case WRINKLE:
                products = this.brandCenter.filterProducts(brand.getId(), Product.Type.WRINKLE, this.currentSkinRecord.skinAge, this.currentSkinRecord.wrinkle);
                break;
            case TEXTURE:
                products = this.brandCenter.filterProducts(brand.getId(), Product.Type.TEXTURE, this.currentSkinRecord.skinAge, this.currentSkinRecord.texture);
                break;
            case DARK_CIRCLE:
                products = this.brandCenter.filterProducts(brand.getId(), Product.Type.DARK_CIRCLE, this.currentSkinRecord.skinAge, this.currentSkinRecord.darkCircle);
                break;
            case ALL:
                products = this.brandCenter.recommendProducts(brand.getId(), this.currentSkinRecord.skinAge, this.currentSkinRecord.spot, this.currentSkinRecord.wrinkle, this.currentSkinRecord.texture, this.currentSkinRecord.darkCircle);
                break;
            default:
                break;
        }

        return products;
    }

    /**
     * Checkout opens the cart link. On success the link is kept for its cookie and cartPending is
     * set, so onResume reloads the cart. The item count is logged from the widget's summary.
     */
    private void initCartWidget() {
        cartWidget = new ShoppingCartWidget.Builder(this, cartContainer)
                .setCountView(cartCount)
                .setCheckoutCallback(new FutureCallback() {
                    @Override
                    public void onSuccess(Object o) {
                        onCartLink((String) o);
                    }

                    public void onCartLink(String cartLink) {
                        if (SkinCareDailyActivity.this.openCartLink(cartLink)) {
                            SkinCareDailyActivity.this.pendingCookieUrl = cartLink;
                            SkinCareDailyActivity.this.cartPending.set(true);
                            SkinCareDailyActivity.this.cartSummary = cartWidget.getSummaryHolder().getSummary();
                            YMKSkinDiary.setSessionSource("shop_cart")
                                    .setNumItem(SkinCareDailyActivity.this.cartSummary != null ? SkinCareDailyActivity.this.cartSummary.getItemCount() : 0)
                                    .send();
                        }
                    }

                    // The toast tells apart a server error and a missing connection.
                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "shoppingCartWidget checkout cart server response error.", t);
                        if (YMKNetworkAPI.isNetworkAvailable()) {
                            ToastUtils.showRes(R.string.network_server_not_available);
                        } else {
                            ToastUtils.showRes(R.string.network_not_available);
                        }
                    }
                }).setSourceType(ShoppingCartWidget.SourceType.UNDEFINE).build();
    }

    /**
     * Runs only after the badge views have been bound. The widget is rebuilt on each call before
     * the cart is queried.
     */
    private void refreshCartIfNeeded() {
        if (this.cartContainer != null && this.cartCount != null) {
            this.initCartWidget();
            this.refreshCart();
        }

    }

    /**
     * Sets the country automatically, then re-queries one day and one week from both stores,
     * refreshes the cart and syncs.
     */
    private void onCountryChanged() {
        CountryPickerActivity.autoSetCountry(this, this.support);
        SkinCareDaily.query(SkinCareDaily.Period.TITLE_1W, false);
        SkinCareDaily.query(SkinCareDaily.Period.TITLE_1D, false);
        AcneDaily.query(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.query(SkinCareDaily.Period.TITLE_1D, false);
        this.refreshCartIfNeeded();
        SkinCareDaily.sync();
        AcneDaily.sync();
    }

    /**
     * Returns false when the activity check fails or the link cannot be handled. The caller then
     * skips the follow-up cart refresh.
     */
    private boolean openCartLink(String link) {
        if (!PermissionChecker.checkActivity(this).pass()) {
            return false;
        }
        try {
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            // Web links open in the in-app web viewer using a URL built by a link helper. Any
            // other scheme is handed to Intents.openUri.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                String redirectUrl = BeautyCircleLinks.buildUrl(link, uri, null, null);
                Intent intent = new Intent(this.getApplicationContext(), WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", redirectUrl);
                intent.putExtra("Title", Globals.getInstance().getString(R.string.ycs_shopping_cart_title));
                intent.putExtra("PULL_TO_REFRESH", false);
                this.startActivity(intent);
            } else {
                Intents.openUri(this, uri, "ymk", "", true, true);
            }

            return true;
        } catch (Exception e) {
            Log.debug(TAG, "", e);
            return false;
        }
    }

    /**
     * Each panel updates its own selection; the last one matching the tapped view sets the index.
     * A view that is not a panel leaves everything unchanged.
     */
    private void onScoreTabClick(View view) {
        int selectedIndex = -1;

        for (int i = 0; i < this.scorePanels.length; ++i) {
            if (this.scorePanels[i].updateSelection(view)) {
                selectedIndex = i;
            }
        }

        if (selectedIndex != -1) {
            // Index 5 is the acne panel, so the acne placeholder text takes its color; every other
            // score colors the skin placeholder.
            if (selectedIndex == 5) {
                this.noDataTextAcne.setTextColor(this.getResources().getColor(scoreColors[selectedIndex]));
            } else {
                this.noDataText.setTextColor(this.getResources().getColor(scoreColors[selectedIndex]));
            }

            // Work is done only when the score changes. Skin scores recolor the chart, hide the
            // acne panel and show the cart badge again if its text shows a positive count. Acne
            // shows its panel and hides the badge.
            if (this.selectedScore == null || selectedIndex != this.selectedScore.ordinal()) {
                this.selectedScore = SkinCareDaily.Score.values()[selectedIndex];
                if (selectedIndex != 5) {
                    this.updateSkinChartColors(this.selectedScore);
                    this.acnePanel.setVisibility(View.GONE);
                    String count = this.cartCount.getText().toString();
                    if ("99+".equals(count) || Integer.parseInt(count) > 0) {
                        this.cartContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    this.acnePanel.setVisibility(View.VISIBLE);
                    this.cartContainer.setVisibility(View.GONE);
                }

                this.setProductList(this.getDisplayedProducts());
            }
        }

    }

    /**
     * The one-day tab reloads today's records for both stores. Another tab either reloads both
     * stores for that period, when leaving one day, or just switches the period over the records
     * already loaded.
     */
    @SuppressLint("CheckResult")
    private void onSkinTabClick(View view) {
        if (this.skinTabs[0] != view && this.acneTabs[0] != view) {
            this.showTodayRecord = false;
            // Leaving the one-day view needs the longer history, so both stores are loaded for the
            // new period at once and merged into local maps before being applied together on the
            // main thread.
            if (this.selectedPeriod == SkinCareDaily.Period.TITLE_1D) {
                SkinCareDaily.Period period = SkinCareDaily.Period.TITLE_1D;
                // The tapped tab from either row picks the period by index, so acneTabs[2] and
                // skinTabs[2] both mean Period.values()[2].
                for (int i = 0; i < this.skinTabs.length; i++) {
                    if (view == this.skinTabs[i] || view == this.acneTabs[i]) {
                        period = SkinCareDaily.Period.values()[i];
                    }
                }
                final TreeMap skinMap = new TreeMap<>();
                final TreeMap acneMap = new TreeMap<>();
                final SkinCareDaily.Period loadPeriod = period;
                Single.zip(SkinCareDaily.loadRecordsAsync(period), AcneDaily.loadRecordsAsync(period), (skinResult, acneResult) -> mergeRecords(skinMap, acneMap, skinResult, acneResult))
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                onMerged((Boolean) o);
                            }

                            public void onMerged(Boolean merged) throws Exception {
                                setAcneRecords(acneMap, loadPeriod);
                                setSkinRecords(loadPeriod, skinMap);
                                showAcneChart(loadPeriod, true);
                            }
                        }, RxErrors.LOG);
            } else {
                // Already on a multi-day view, so the loaded full maps are only filtered again for
                // the new period.
                onPeriodTabClick(view);
            }
        } else {
            // Both stores load today separately. showTodayRecord is set in each callback after the
            // records are applied, and the stores are queried only if no one-day result has
            // arrived yet.
            SkinCareDaily.loadRecordsAsync(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    onSkinRecordsToday((TreeMap) o);
                }

                public void onSkinRecordsToday(TreeMap<Date, SkinCareDaily.SkinRecord> records) throws Exception {
                    setSkinRecords(SkinCareDaily.Period.TITLE_1D, records);
                    showTodayRecord = true;
                    if (!firstLoadDone) {
                        SkinCareDaily.query(SkinCareDaily.Period.TITLE_1D, false);
                    }

                }
            }, RxErrors.LOG);

            AcneDaily.loadRecordsAsync(SkinCareDaily.Period.TITLE_1D).subscribe(new Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    onAcneToday((TreeMap) o);
                }

                public void onAcneToday(TreeMap<Date, AcneDaily.AcneRecord> records) throws Exception {
                    setAcneRecords(records, SkinCareDaily.Period.TITLE_1D);
                    showAcneChart(SkinCareDaily.Period.TITLE_1D, true);
                    showTodayRecord = true;
                    if (!firstLoadDone) {
                        AcneDaily.query(SkinCareDaily.Period.TITLE_1D, false);
                    }

                }
            }, RxErrors.LOG);
        }

        logPeriodTab(view);
    }

    /**
     * Zip combiner: it copies both results into the maps captured by the subscriber and returns a
     * constant true that is only used as a signal.
     */
    private static Boolean mergeRecords(TreeMap skinMap, TreeMap acneMap, TreeMap skinResult, TreeMap acneResult) throws Exception {
        skinMap.putAll(skinResult);
        acneMap.putAll(acneResult);
        return true;
    }

    /**
     * Selects the same index in both tab rows and updates both placeholder texts. The skin chart
     * is redrawn with the last drawn score when acne is selected, and the acne chart passes
     * initAcne as its show flag.
     */
    private void onPeriodTabClick(View view) {
        SkinCareDaily.Period period = null;

        for (int i = 0; i < this.skinTabs.length; ++i) {
            boolean selected = view == this.skinTabs[i] || view == this.acneTabs[i];
            this.skinTabs[i].setSelected(selected);
            this.skinTabs[i].setTypeface((Typeface) null, selected ? Typeface.BOLD : Typeface.NORMAL);
            this.acneTabs[i].setSelected(selected);
            this.acneTabs[i].setTypeface((Typeface) null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (selected) {
                period = SkinCareDaily.Period.values()[i];
            }
        }

        if (period != null) {
            this.noDataText.setText(Globals.getInstance().getString(noDataStrings[period.ordinal()]));
            this.noDataTextAcne.setText(Globals.getInstance().getString(noDataStrings[period.ordinal()]));
            this.selectedPeriod = period;
            SkinCareDaily.Score score = this.selectedScore == SkinCareDaily.Score.ACNE ? this.lastChartScore : this.selectedScore;
            this.showSkinChart(this.selectedPeriod, score);
            this.showAcneChart(this.selectedPeriod, this.initAcne);
        }

    }

    /**
     * Only skin tabs are matched, so taps on acne tabs send no period event.
     */
    private void logPeriodTab(View view) {
        int tabIndex = -1;

        for (int i = 0; i < this.skinTabs.length; ++i) {
            if (this.skinTabs[i] == view) {
                tabIndex = i;
                break;
            }
        }

        String source = null;
        if (tabIndex == 0) {
            source = "one_day";
        } else if (tabIndex == 1) {
            source = "one_week";
        } else if (tabIndex == 2) {
            source = "one_month";
        } else if (tabIndex == 3) {
            source = "three_month";
        } else if (tabIndex == 4) {
            source = "six_month";
        }

        if (source != null) {
            YMKSkinDiary.setSessionSource(source).send();
        }

    }

    /**
     * Normalizes the map in place. On a skin-first screen it re-applies the score, defaulting to
     * ALL, and the period tab before drawing the chart and showing the newest record.
     */
    private void setSkinRecords(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        allSkinRecords = records;
        SkinCareDaily.normalize(allSkinRecords);
        if (!initAcne) {
            SkinCareDaily.Score score = this.selectedScore;
            onScoreTabClick(scorePanels[(score == null ? SkinCareDaily.Score.ALL : score).ordinal()].getView());
            onPeriodTabClick(skinTabs[period.ordinal()]);
        }

        SkinCareDaily.Score chartScore = this.selectedScore;
        // The skin chart never draws ACNE; null and ACNE both fall back to ALL.
        this.showSkinChart(period, chartScore != null && chartScore != SkinCareDaily.Score.ACNE ? this.selectedScore : SkinCareDaily.Score.ALL);
        this.showSkinRecord(this.hasSkinData() ? this.allSkinRecords.lastEntry().getValue() : null, null);
        // After a preview reload, the remembered record is selected again on the filtered map, and
        // the request is cleared.
        if (this.pendingSelectDate != null) {
            this.selectSkinRecordOnChart(SkinCareDaily.filterRecords(new Date(), records, period, false), this.pendingSelectDate);
            this.pendingSelectDate = null;
        }

    }

    /**
     * The position counts every entry and calls record.date on each, so the map must hold only
     * non-null records for the position to match the point index.
     */
    private void selectSkinRecordOnChart(Map<Date, SkinCareDaily.SkinRecord> records, Date date) {
        Log.debug(TAG, "selectCurSkinRecord start");
        int index = 0;

        for (SkinCareDaily.SkinRecord record : records.values()) {
            Log.debug(TAG, "selectCurSkinRecord");
            if (record.date.equals(date)) {
                Log.debug(TAG, "selectCurSkinRecord mLineChart selectValue");
                this.skinLineChart.selectValue(new SelectedValue(this.skinChartData.getLines().size() - 1, index, SelectedValue.SelectedValueType.LINE));
                break;
            }

            ++index;
        }

    }

    /**
     * Both the filtered and the full skin maps must be non-empty.
     */
    private boolean hasSkinData() {
        return this.visibleSkinRecords != null && !this.visibleSkinRecords.isEmpty() && this.allSkinRecords != null && !this.allSkinRecords.isEmpty();
    }

    private boolean hasAcneData() {
        return this.acneRecords != null && !this.acneRecords.isEmpty() && this.allAcneRecords != null && !this.allAcneRecords.isEmpty();
    }

    /**
     * Sets currentSkinRecord first, because loadBrandsFor, updateAvatar and getDisplayedProducts
     * read it.
     */
    private void showSkinRecord(SkinCareDaily.SkinRecord record, Date date) {
        this.currentSkinRecord = record;
        // With no record, panels show 0 when data exists and -1 (the camera) when there is none or
        // the day is today. Tapping an empty slot for today therefore offers all five cameras.
        boolean missingToday = record == null && date != null && DateUtil.isToday(date);
        int emptyScore = this.hasSkinData() && !missingToday ? 0 : -1;
        this.scorePanels[SkinCareDaily.Score.ALL.ordinal()].setScore(record != null ? record.totalScore : emptyScore, record != null);
        this.scorePanels[SkinCareDaily.Score.SPOT.ordinal()].setScore(record != null ? record.spot : emptyScore, record != null);
        this.scorePanels[SkinCareDaily.Score.WRINKLE.ordinal()].setScore(record != null ? record.wrinkle : emptyScore, record != null);
        this.scorePanels[SkinCareDaily.Score.TEXTURE.ordinal()].setScore(record != null ? record.texture : emptyScore, record != null);
        this.scorePanels[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore(record != null ? record.darkCircle : emptyScore, record != null);
        this.recordDate.setText(record != null ? DateUtil.formatDate(record.date) + " " + DateUtil.formatTime(record.date) : "");
        this.recordSkinAge.setText(record != null ? String.valueOf(record.skinAge) : "0");
        this.loadBrandsFor(record);
        this.updateSkinAge(record);
        this.updateAvatar(record);
        this.setProductList(this.getDisplayedProducts());
    }

    /**
     * Products are requested first for any record. A missing record today shows the acne camera; a
     * missing record on another day shows a disabled 0; a record shows its grade and keeps the
     * acne panel selected.
     */
    private void showAcneRecordForDate(AcneDaily.AcneRecord record, Date date) {
        this.loadAcneProducts(record);
        if (DateUtil.isToday(date) && record == null) {
            this.scorePanels[SkinCareDaily.Score.ACNE.ordinal()].setScore(-1, false);
            this.setAcneInfoVisibility(View.GONE);
        } else if (this.hasAcneData()) {
            if (record == null) {
                this.scorePanels[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
                this.setAcneInfoVisibility(View.GONE);
            } else {
                this.scorePanels[SkinCareDaily.Score.ACNE.ordinal()].setScore(record.geaGrade, true);
                if (this.selectedScore == SkinCareDaily.Score.ACNE) {
                    View acneView = this.scorePanels[SkinCareDaily.Score.ACNE.ordinal()].getView();
                    this.scorePanels[SkinCareDaily.Score.ACNE.ordinal()].updateSelection(acneView);
                }

                this.setAcneInfoVisibility(View.VISIBLE);
            }
        } else {
            this.scorePanels[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
            this.setAcneInfoVisibility(View.GONE);
        }

    }

    /**
     * While acne is selected, the product panel follows the info panel, but stays hidden when
     * there are no acne products.
     */
    private void setAcneInfoVisibility(int visibility) {
        this.acnePanel.findViewById(R.id.acneInfoPanel).setVisibility(visibility);
        if (this.selectedScore == SkinCareDaily.Score.ACNE) {
            this.productPanel.setVisibility(CollectionUtils2.isEmpty(this.acneProducts) ? View.GONE : visibility);
        }

    }

    /**
     * Brands are limited to those with products for the record's skin age and four sub-scores. A
     * default brand is chosen only when none is selected yet.
     */
    private void loadBrandsFor(SkinCareDaily.SkinRecord record) {
        SkinCareBrandCenter center = brandCenter;
        if (center != null && record != null) {
            brands = center.brandsWithProducts(record.skinAge, record.spot, record.wrinkle, record.texture, record.darkCircle);
        } else {
            brands = Collections.emptyList();
        }
        // A prioritized brand with products wins; otherwise a random brand with products is
        // chosen. Nothing happens when none has products.
        if (currentBrand == SkinCareBrand.NULL_BRAND && !brands.isEmpty()) {
            selectDefaultBrand();
        }
    }

    private void selectDefaultBrand() {
        int index = findDefaultBrandIndex();
        if (index >= 0) {
            onBrandSelected(brands.get(index));
        }
    }

    // Prefers a prioritized brand with products, otherwise a random brand with products.
    private int findDefaultBrandIndex() {
        List<SkinCareBrand> candidates = new ArrayList<>(brands);
        Iterator<SkinCareBrand> iterator = candidates.iterator();
        while (iterator.hasNext()) {
            SkinCareBrand brand = iterator.next();
            if (brand.isPrioritized()) {
                if (!productsForBrand(brand).isEmpty()) {
                    return brands.indexOf(brand);
                }
                iterator.remove();
            }
        }
        if (candidates.isEmpty()) {
            return -1;
        }
        Optional<SkinCareBrand> found = findBrandWithProducts(candidates);
        if (found.isPresent()) {
            return brands.indexOf(found.get());
        }
        return -1;
    }

    private void updateSkinAge(SkinCareDaily.SkinRecord record) {
        int days = AccountManager.getDaysSince(record != null ? record.date : new Date());
        String.valueOf(days <= 0 ? 0 : days);
    }

    /**
     * A record with a non-empty photo URL shows its avatar cropped to a circle, keeping the
     * current image as placeholder. Otherwise the default picture is shown.
     */
    private void updateAvatar(SkinCareDaily.SkinRecord record) {
        SkinCareDaily.SkinRecord current = currentSkinRecord;
        if (current != null && current.originalUrl != null && !currentSkinRecord.originalUrl.toString().isEmpty()) {
            avatar.setVisibility(View.VISIBLE);
            Glide.with(this).load(record.avatarUrl)
                    .apply(new RequestOptions().placeholder(avatar.getDrawable())
                            .error(R.drawable.bc_avatar_mugshot)
                            .circleCrop()).into(avatar);
        } else {
            Glide.with(this)
                    .load(Integer.valueOf(R.drawable.bc_avatar_mugshot))
                    .into(avatar);
        }
        avatar.setOnClickListener(avatarClick);
        // The reprocess long press is only added in debug mode.
        if (TestConfigHelper.getInstance().isDebugMode()) {
            avatar.setOnLongClickListener(avatarLongClick);
        }
    }

    /**
     * The store deletes the record only when it has a uid. It is marked deleted locally either way
     * and its thumbnails are cleared.
     */
    private void markAcneRecordDeleted(AcneDaily.AcneRecord record) {
        if (!TextUtils.isEmpty(record.uid)) {
            AcneDaily.deleteRecord(record.uid);
        }
        record.isDeleted = true;
        record.frontFaceThumbnail = "";
        record.leftFaceThumbnail = "";
        record.rightFaceThumbnail = "";
    }

    /**
     * A false flag does nothing. A null record shows the empty acne state for the current skin
     * record's day, or for today when there is none.
     */
    private void showAcneRecord(AcneDaily.AcneRecord record, boolean show) {
        if (!show) {
            return;
        }

        if (record == null) {
            SkinCareDaily.SkinRecord skinRecord = this.currentSkinRecord;
            this.showAcneRecordForDate((AcneDaily.AcneRecord) null, skinRecord != null ? skinRecord.date : new Date());
            return;
        }

        this.currentAcneRecord = record;
        this.showAcneRecordForDate(this.currentAcneRecord, this.currentAcneRecord.date);
        // The store's deleted records are keyed by date; a match marks this record deleted before
        // its thumbnails are loaded.
        if (AcneDaily.getDeletedRecords().keySet().contains(record.date)) {
            markAcneRecordDeleted(record);
        }

        ImageView front = this.acnePanel.findViewById(R.id.frontFaceImage);
        if (record.frontFaceThumbnail != null) {
            Glide.with(this).load(record.frontFaceThumbnail).into(front);
        }

        ImageView left = this.acnePanel.findViewById(R.id.leftFaceImage);
        if (record.leftFaceThumbnail != null) {
            Glide.with(this).load(record.leftFaceThumbnail).into(left);
        }

        ImageView right = this.acnePanel.findViewById(R.id.rightFaceImage);
        if (record.rightFaceThumbnail != null) {
            Glide.with(this).load(record.rightFaceThumbnail).into(right);
        }

        TextView frontInfo = this.acnePanel.findViewById(R.id.frontFaceInfo);
        TextView leftInfo = this.acnePanel.findViewById(R.id.leftFaceInfo);
        TextView rightInfo = this.acnePanel.findViewById(R.id.rightFaceInfo);
        // Each side's text is the acne_detail_info format filled with pimple, blackhead and
        // pigmented mark counts, parsed as HTML.
        frontInfo.setText(Html.fromHtml(String.format(this.getString(R.string.acne_detail_info), record.frontFacePimple, record.frontFaceBlackhead, record.frontFacePigmentedMark)));
        leftInfo.setText(Html.fromHtml(String.format(this.getString(R.string.acne_detail_info), record.leftFacePimple, record.leftFaceBlackhead, record.leftFacePigmentedMark)));
        rightInfo.setText(Html.fromHtml(String.format(this.getString(R.string.acne_detail_info), record.rightFacePimple, record.rightFaceBlackhead, record.rightFacePigmentedMark)));
    }

    /**
     * The period is used only on an acne-first screen, where it selects the period tab, requests a
     * scroll and selects the acne score.
     */
    private void setAcneRecords(TreeMap<Date, AcneDaily.AcneRecord> records, SkinCareDaily.Period period) {
        this.allAcneRecords = records;
        if (this.initAcne) {
            this.scrollPending = true;
            this.onPeriodTabClick(this.skinTabs[period.ordinal()]);
            this.onScoreTabClick(this.scorePanels[SkinCareDaily.Score.ACNE.ordinal()].getView());
        }

    }

    /**
     * Filters and aligns both maps for the period. With acne data, the record shown is the one on
     * the current skin record's day on a skin-first multi-day view, and otherwise the newest of
     * the full map.
     */
    private void showAcneChart(SkinCareDaily.Period period, boolean show) {
        this.loadChartRecords(period);
        if (this.acneRecords != null && !this.acneRecords.isEmpty()) {
            this.drawAcneChart(this.acneRecords, period);
            this.setAcneNoDataVisible(false);
            if (!this.initAcne && this.currentSkinRecord != null && this.selectedPeriod != SkinCareDaily.Period.TITLE_1D) {
                this.showAcneRecord(this.findAcneRecordOn(this.currentSkinRecord.date), show);
            } else {
                this.showAcneRecord(this.allAcneRecords.lastEntry().getValue(), show);
            }
        } else {
            // With no acne data the placeholder chart and text are shown, and the empty state is
            // always displayed whatever the flag.
            this.drawAcneChart(this.emptyAcneRecords, period);
            this.setAcneNoDataVisible(true);
            this.showAcneRecord((AcneDaily.AcneRecord) null, true);
        }

    }

    /**
     * Does nothing without both a period and a score. With no skin data in range, all panels are
     * cleared before the placeholder chart is drawn.
     */
    private void showSkinChart(SkinCareDaily.Period period, SkinCareDaily.Score score) {
        if (period != null && score != null) {
            this.loadChartRecords(period);
            SkinCareDaily.normalize(this.visibleSkinRecords);
            if (this.visibleSkinRecords != null && !this.visibleSkinRecords.isEmpty()) {
                this.drawSkinChart(this.visibleSkinRecords, period, score);
                this.skinChartContainer.setVisibility(View.VISIBLE);
                this.setSkinNoDataVisible(false);
            } else {
                this.showSkinRecord((SkinCareDaily.SkinRecord) null, (Date) null);
                this.drawSkinChart(this.emptySkinRecords, period, score);
                this.setSkinNoDataVisible(true);
            }
        }
    }

    private void setSkinNoDataVisible(boolean visible) {
        if (this.noDataText == null) {
            return;
        }

        this.noDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setAcneNoDataVisible(boolean visible) {
        if (this.noDataTextAcne == null) {
            return;
        }

        this.noDataTextAcne.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * If the account has just lost acne support and the screen was opened for acne, a dialog sends
     * the user to the skin camera and finishes. Otherwise the brand is reset, the brand key
     * cleared and the whole screen rebuilt.
     */
    private void checkAcneAccess() {
        if (acneEnabledAtStart && !AcneDaily.isAcneEnabled() && initAcne) {
            new AlertDialog.Builder(this).setNoTitle()
                    .setPositiveButton(R.string.dialog_Ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                                    SkinCareDailyActivity.this.startActivity(intent);
                                    SkinCareDailyActivity.this.finish();
                                }
                            }).setMessage(R.string.account_not_support_acne)
                    .show();
        } else {
            currentBrand = SkinCareBrand.NULL_BRAND;
            getIntent().putExtra("BRAND_CENTER_KEY", "");
            loadScreen();
        }
    }

    // When both charts have data starting on different days, the later one is padded with an empty first day.
    private void loadChartRecords(SkinCareDaily.Period period) {
        // Both maps are filtered relative to nowDate. New maps are created on every call, so chart
        // x indexes always refer to the latest result.
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords = SkinCareDaily.filterRecords(this.nowDate, this.allSkinRecords, period, true);
        TreeMap<Date, AcneDaily.AcneRecord> acneRecordsInPeriod = AcneDaily.filterRecords(this.nowDate, this.allAcneRecords, period, true);
        this.visibleSkinRecords = new TreeMap<>();
        this.acneRecords = new TreeMap<>();
        // Padding applies only outside the one-day view and only when both maps have data starting
        // on different days. The sign of daysBetween decides which map gets a null entry at the
        // other's first date.
        if (period != SkinCareDaily.Period.TITLE_1D && skinRecords != null && !skinRecords.isEmpty() && acneRecordsInPeriod != null && !acneRecordsInPeriod.isEmpty() && !DateUtil.isSameDay(skinRecords.firstKey(), acneRecordsInPeriod.firstKey())) {
            if (DateUtil.daysBetween(skinRecords.firstKey(), acneRecordsInPeriod.firstKey()) > 0L) {
                ((TreeMap) this.acneRecords).put(skinRecords.firstKey(), (AcneDaily.AcneRecord) null);
            } else {
                ((TreeMap) this.visibleSkinRecords).put(acneRecordsInPeriod.firstKey(), (SkinCareDaily.SkinRecord) null);
            }
        }

        if (skinRecords != null) {
            this.visibleSkinRecords.putAll(skinRecords);
        }

        if (acneRecordsInPeriod != null) {
            this.acneRecords.putAll(acneRecordsInPeriod);
        }

    }

    /**
     * Nothing happens without a product URL. Skin products open in the web shop, and purchasable
     * ones hide its top bar and mark the cart for refresh on return. Acne products open their
     * store URL.
     */
    private void openProductLink(Product product) {
        if (!TextUtils.isEmpty(product.getUrl())) {
            if (selectedScore != SkinCareDaily.Score.ACNE) {
                YMKSkinDiary.setSessionSource("more_info").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                Intent intent = new Intent(this, PfWebShopActivity.class);
                intent.putExtra("RedirectUrl", product.getUrl());
                if (!product.isPurchasable()) {
                    intent.putExtra("Title", Globals.getInstance().getString(R.string.app_name));
                } else {
                    cartPending.set(true);
                    intent.putExtra("HideTopBar", true);
                }
                startActivity(intent);
            } else {
                YMKSkinDiary.setSessionSource("find_store").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                Intent intent = new Intent(this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getStoreUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * Collapsed state: the back arrow is hidden, the left container returns to its place and the
     * strip is rebound collapsed.
     */
    private void hideBrandRow() {
        bottomLeftContainer.setTranslationX(0.0F);
        backMenu.setVisibility(View.INVISIBLE);
        bindProductMenu(getDisplayedProducts(), false);
    }

    /**
     * Expanded state: the left container shifts by the f_40dp dimension, which makes room for the
     * back arrow, and the strip is rebound expanded.
     */
    private void showBrandRow() {
        float offset = ColorUtils.getDimensionPixelSize(R.dimen.f_40dp);
        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(offset);
        bindProductMenu(getDisplayedProducts(), true);
    }

    /**
     * The first tap on a collapsed strip only expands it, selects and scrolls to the product and
     * logs its detail view. Taps on an expanded strip act on the product.
     */
    private void onProductMenuClick(int position) {
        if (!productMenuAdapter.isExpanded()) {
            YMKSkinDiary.setSessionSource("product_detail_show").send();
            showBrandRow();
            productMenuAdapter.setSelection(position);
            ProductScroller.scrollTo(productGridView, position);
            Product product = productMenuAdapter.getSelectedItem().getProduct();
            new SkinCareProductDetailView(SkinCareFeatureName.fromScore(selectedScore), product.getId()).send();
        } else {
            productMenuAdapter.setSelection(position);
            final Product product = productMenuAdapter.getSelectedItem().getProduct();
            // Purchasable skin products go to the cart unless sold out; anything else opens the
            // product page.
            if (product.isPurchasable() && selectedScore != SkinCareDaily.Score.ACNE) {
                if (product.isSoldOut()) {
                    ToastUtils.showRes(R.string.ycs_sold_out);
                } else {
                    Long currentCartId = cartWidget.getCartId();
                    FutureBinder.addCallback(NetworkStore.INSTANCE.addProduct(product.getId(), currentCartId), new FutureCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            onProductAdded((AddProductResponse) o);
                        }

                        public void onProductAdded(AddProductResponse response) {
                            if (response != null && response.cartId != null) {
                                cartId = Long.valueOf(response.cartId);
                                updateCartCount(response.totalQuantity);
                                cartWidget.updateCart(response.cartId, response.totalQuantity);
                                ToastUtils.showRes(R.string.skin_add_to_cart);
                                YMKSkinDiary.setSessionSource("add_cart").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(selectedScore))
                                        .send();
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            if (YMKNetworkAPI.isNetworkAvailable()) {
                                ToastUtils.showRes(R.string.skin_add_to_cart_failed);
                            } else {
                                ToastUtils.showRes(R.string.network_not_available);
                            }
                        }
                    });
                }
            } else {
                YMKSkinDiary.setSessionSource("more_info").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                Intent intent = new Intent(this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * Logs the first item's routine once per id while acne is selected; the id list is cleared in
     * onPause.
     */
    private void logRoutineShow() {
        if (selectedScore == SkinCareDaily.Score.ACNE && productMenuAdapter.getItem(0) != null) {
            String routine = productMenuAdapter.getItem(0).getProduct().getRoutine();
            if (!shownRoutineIds.contains(routine)) {
                YMKSkinDiary.setSessionSource("product_routine_show").setRoutineId(routine).setPage(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                shownRoutineIds.add(routine);
            }
        }
    }

    /**
     * Nothing is logged while the brand dialog is showing. Each newly visible product is logged
     * once until clearPendingState runs, with the brand id added outside acne.
     */
    private void logProductShow() {
        if (productTracker == null) {
            return;
        }
        SkinCareBrandListingDialog dialog = this.brandDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        for (Integer position : productTracker.getNewlyVisiblePositions()) {
            ProductMenuAdapter.Item item = productMenuAdapter.getItem(position);
            if (item != null) {
                Product product = item.getProduct();
                if (!shownProductIds.contains(product.getId())) {
                    shownProductIds.add(product.getId());
                    YMKSkinDiary.SkinDiaryBuilder event = YMKSkinDiary.setSessionSource("product_show").setProductId(product.getId()).setPage(YMKSkinDiary.Page.fromScore(selectedScore));
                    if (selectedScore != SkinCareDaily.Score.ACNE) {
                        event.setBrandId(currentBrand.getId());
                    }
                    event.send();
                }
            }
        }
    }

    /**
     * Skipped while the brand dialog is showing; each brand icon is logged once until
     * clearPendingState.
     */
    private void logBrandIconShown(String brandId) {
        SkinCareBrandListingDialog dialog = this.brandDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (!shownBrandIcons.contains(brandId)) {
            shownBrandIcons.add(brandId);
            YMKSkinDiary.setSessionSource("brand_icon_show").setBrandId(brandId).setPage(YMKSkinDiary.Page.fromScore(selectedScore)).send();
        }
    }

    /**
     * Sends the tallies only when there are any, and always empties them.
     */
    private void logBrandListShow() {
        if (!selectedBrandTallies.isEmpty()) {
            YMKSkinDiary.setSessionSource("brand_list_show").setBrandList(selectedBrandTallies).send();
        }
        selectedBrandTallies.clear();
    }

    private void logBrandListClick() {
        if (!clickedBrandTallies.isEmpty()) {
            YMKSkinDiary.setSessionSource("brand_list_click").setBrandList(clickedBrandTallies).send();
        }
        clickedBrandTallies.clear();
    }

    /**
     * Carries the background load's result to the main thread. fromToday holds the queryWholeLog
     * decision.
     */
    private class LoadResult {
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
        TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
        SkinCareDaily.Period period;
        boolean fromToday;

        LoadResult(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords, TreeMap<Date, AcneDaily.AcneRecord> acneRecords, SkinCareDaily.Period period, boolean fromToday) {
            this.skinRecords = skinRecords;
            this.acneRecords = acneRecords;
            this.period = period;
            this.fromToday = fromToday;
        }
    }

    /**
     * Remembers the connection state from when it was created. Both stores are synced when a
     * connected broadcast follows that offline start.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        private boolean wasConnected;

        public ConnectivityReceiver(Context context) {
            this.wasConnected = ConnectionUtils.isConnected(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = ConnectionUtils.isConnected(context);
            // Only the change from disconnected to connected triggers a sync, and wasConnected is
            // then set to true.
            if (!this.wasConnected && connected) {
                this.wasConnected = true;
                SkinCareDaily.sync();
                AcneDaily.sync();
            }

        }
    }
}
