/*
 * Runs the consultation landing screen for the current account and rebuilds its state from the
 * network on each resume. onResume picks one path: a legal-age dialog, a guest brand load, or a
 * signed-in chain of user stats, brand list and called-advisor lookups. Each path fills a
 * UserConsultationData, and applyLoadedData turns it into tabs (built only while firstLoad is
 * set), the balance, rating and cart bottom bar, and analytics events. The async callbacks share
 * userInfo, balance, firstLoad, tabsEnabled and pagerAdapter with the UI methods. The adapter
 * caches its fragments so page 0 can be refreshed after a gift dialog closes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.activity.RegistrationActivity;
import com.torletro.beautycircle.controller.fragment.AdvisorsFragment;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.ShoppingCartWidget;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneConsultationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.dialogs.PouDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.UrlParser;
import com.pf.common.utility.ViewGroupFinder;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import w.dialogs.AlertDialog;

/**
 * Most network callbacks end in dialogs whose OK button routes through handleBackPress, so that
 * one method carries both the back behaviour and the BACK analytics event.
 */
public class VideoConsultationUserActivity extends BaseActivity {

    /**
     * Set by updateBalanceUi. While true, refreshBalance keeps the balance area hidden and skips
     * the user-info query.
     */
    private boolean balanceHidden;
    /**
     * Credit plus time-limited coin. It is recomputed from cached user info on first load and from
     * a fresh query in refreshBalance.
     */
    private long balance;
    /**
     * Lets initFirstLoad build the tabs and balance only once. checkBusinessAdvisor sets it back
     * to true after sign-in so the next load rebuilds them.
     */
    private boolean firstLoad = true;
    /**
     * The adapter stores this same list, not a copy, so clearing or refilling it also changes the
     * adapter's page count and titles.
     */
    private final List<String> tabTitles = new ArrayList<>();
    private UserInfo userInfo;
    /**
     * True when a user was signed in at the last onResume. It gates refreshAfterLoad and whether
     * setBalanceAreaVisible may show the shadow.
     */
    private boolean tabsEnabled;

    private View titleDivider;
    private View divider;
    private TextView userRateText;
    private TextView balanceText;
    private View balanceArea;
    private View ratingScoreArea;
    private View checkoutCartArea;
    private View checkoutCart;
    private TextView checkoutCartIndicator;
    /**
     * Groups the balance, rating, cart and shadow views so hideBottomBar can hide all four in one
     * call for guests.
     */
    private ViewGroupFinder bottomBarViews;
    private View bottomBarShadow;
    /**
     * Animated hint shown by updateCheckoutCart only when the start intent asks for it; tapping
     * the cart stops and hides it.
     */
    private View shoppingCartPrompt;

    private final View.OnClickListener balanceClickListener = view -> onBalanceClick(view);
    private final View.OnClickListener ratingClickListener = view -> onRatingClick(view);
    private final View.OnClickListener backClickListener = view -> onBackClick(view);
    /**
     * Kept as a field so bindTabListeners can remove this exact instance before adding it again,
     * which stops duplicate registrations when the tabs are rebuilt.
     */
    private final View.OnLayoutChangeListener tabLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            onTabLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

    private TextView titleText;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Null until setupTabs first runs. Both load methods test it to decide whether the busy
     * indicator may be cancelled with back.
     */
    ConsultationPagerAdapter pagerAdapter;

    /**
     * Builds a non-cancelable dialog, so only its OK button can close it. Nothing is shown when
     * PermissionChecker does not pass for the activity.
     */
    private static void showLegalAgeDialog(final Activity activity) {
        if (!PermissionChecker.check(activity).pass()) {
            return;
        }

        new AlertDialog.Builder(activity)
        .setNoTitle()
        .setMessage(R.string.legal_age_prompt)
        .setPositiveButton(R.string.dialog_Ok, (DialogInterface dialog, int which) -> {
            VideoConsultationUserActivity.onLegalAgeConfirmed(activity,dialog,which);
        })
        .setCancelable(false)
        .show();
    }

    /**
     * Confirming leaves the consultation screen: the dialog closes, home is opened and this
     * activity finishes.
     */
    private static void onLegalAgeConfirmed(final Activity activity, final DialogInterface dialog, final int which) {
        dialog.dismiss();
        ActivityNavigator.navigateToHome((Context) activity);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_consultation_user);
        dialogShowing = false;

        // The ImageView cast relies on the layout declaring btnChatMenuBack as an ImageView.
        ImageView backButton = (ImageView) findViewById(R.id.btnChatMenuBack);
        titleText = (TextView) findViewById(R.id.title);
        titleDivider = findViewById(R.id.dividerForTitle);
        divider = findViewById(R.id.divider);

        userRateText = (TextView) findViewById(R.id.userRate);
        balanceText = (TextView) findViewById(R.id.balance);
        balanceArea = findViewById(R.id.balanceArea);
        balanceArea.setOnClickListener(balanceClickListener);
        ratingScoreArea = findViewById(R.id.ratingScoreArea);
        ratingScoreArea.setOnClickListener(ratingClickListener);
        checkoutCartArea = findViewById(R.id.checkoutCartArea);
        checkoutCart = findViewById(R.id.checkoutCart);
        checkoutCartIndicator = (TextView) findViewById(R.id.checkoutCartIndicatorText);
        bottomBarShadow = findViewById(R.id.bottomBarShadow);
        // The bottom bar is only this group of views, and it is hidden as one unit on the guest
        // path.
        bottomBarViews = ViewGroupFinder.of(new View[]{balanceArea, ratingScoreArea, checkoutCartArea, bottomBarShadow});
        shoppingCartPrompt = findViewById(R.id.shoppingCartPopupPrompt);

        backButton.setOnClickListener(backClickListener);
        viewPager = (ViewPager) findViewById(R.id.userPageViewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Must run after checkoutCart and checkoutCartIndicator are bound, because the widget
        // builder takes both views.
        setupShoppingCart();

        VideoConsultationUtility.initialize();
    }

    /**
     * Wires the cart button, its count view and a checkout callback into the cart widget. On
     * success the callback value is cast to String, parsed as a URL and opened as the checkout
     * page with the localized cart title. On failure the error is only logged.
     */
    private void setupShoppingCart() {
        new ShoppingCartWidget.Builder(this, checkoutCart)
        .setCountView(checkoutCartIndicator)
        .setOnClickListener(view -> onShoppingCartClick(view))
        .setCheckoutCallback(new FutureCallback() {
            @Override
            public void onSuccess(Object checkoutCart) {
                // The cast assumes the widget always delivers the checkout result as a String.
                final String url = new UrlParser((String) checkoutCart).getUrl();
                Log.d("VideoConsultationUserActivity", "OnCheckoutCartCallback: " + url);
                ShoppingCartWidget.openCheckoutCart(VideoConsultationUserActivity.this, url, 1, 0L, AppContext.get().getString(R.string.ycs_shopping_cart_title));
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("VideoConsultationUserActivity", "shoppingCartWidget checkout cart server response error.", t);
            }

        })
        .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
        .build();
    }

    /**
     * Sends a SHOP_CART event tagged with the current tab. clearAnimation stops the prompt
     * animation started in updateCheckoutCart before the prompt is removed from layout.
     */
    private void onShoppingCartClick(View view) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.SHOP_CART)
            .setTab(getCurrentTabName())
            .send();
        shoppingCartPrompt.clearAnimation();
        shoppingCartPrompt.setVisibility(View.GONE);
    }

    /**
     * Child 0 of the TabLayout is its tab strip, and child 1 of the strip is the second tab's
     * view, where the custom layout holds the badge. A second tab must exist; callers reach this
     * only when the recents tab is present.
     */
    private void setBadgeVisible(boolean visible) {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        tabStrip.getChildAt(1)
            .findViewById(R.id.badge)
            .setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onBalanceClick(View view) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BALANCE)
            .setTab(getCurrentTabName())
            .send();
        VideoConsultationUtility.openBalancePage(this);
    }

    private void onRatingClick(View view) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RATING)
            .setTab(getCurrentTabName())
            .send();
        new AlertDialog.Builder(this)
            .setTitle(R.string.your_rating)
            .setMessage(R.string.rating_prompt)
            .setPositiveButton(R.string.skin_care_detect_result_ok, (DialogInterface.OnClickListener) null)
            .show();
    }

    /**
     * Maps position 0 to CALL and 1 to RECENT_SHOW. Any other position, such as -1 when no tab is
     * selected, gives an empty tab name in the events.
     */
    private String getCurrentTabName() {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                return YMKOneToOneConsultationEvent.Tab.CALL.getValue();
            case 1:
                return YMKOneToOneConsultationEvent.Tab.RECENT_SHOW.getValue();
        }
        return "";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        // userInfo is re-read on every resume, so signing in or out on another screen changes
        // which load path runs.
        super.onResume();
        userInfo = AccountManager.getUserInfo();
        // The bottom bar (balance, rating, cart) is refreshed for a signed-in user only.
        tabsEnabled = userInfo != null;
        // Guest path: the legal-age check comes first, and the brand list loads only once no
        // confirmation is needed.
        if (userInfo == null) {
            if (VideoConsultationUtility.needsLegalAgeConfirm()) {
                showLegalAgeDialog(this);
            } else {
                hideBottomBar();
                loadBrandList();
            }
        } else {
            loadUserData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Lets the base class handle back, then records a BACK event for the current tab. It always
     * reports the press as handled.
     */
    @Override
    public boolean handleBackPress() {
        super.handleBackPress();
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BACK)
            .setTab(getCurrentTabName())
            .send();
        return true;
    }

    /**
     * Opens the launcher with a slide-from-left transition and finishes this screen.
     */
    private void openLauncher() {
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        this.overridePendingTransition(R.anim.bc_slide_in_left, R.anim.bc_slide_out_right);
        finish();
    }

    private void onBackClick(View view) {
        Log.d("onBackSlow", "Click back button in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPress();
    }

    private void hideBottomBar() {
        bottomBarViews.setVisibility(View.GONE);
    }

    private void setRatingAreaVisible(boolean visible) {
        ratingScoreArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The shadow is switched on only if it is gone, the balance is being shown and a user is
     * signed in. This method never hides the shadow; updateCheckoutCart does that.
     */
    private void setBalanceAreaVisible(boolean visible) {
        if (bottomBarShadow.getVisibility() == View.GONE && visible && tabsEnabled) {
            bottomBarShadow.setVisibility(View.VISIBLE);
        }
        balanceArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads brands for a guest. With no network, a dialog appears whose OK goes back. Otherwise
     * one listBrands request runs with a busy indicator, and the result or error is handled on the
     * main thread.
     */
    private void loadBrandList() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (dlg, which) -> onNoNetworkOk(dlg, which));
            return;
        }
        // Back can cancel the busy indicator only before the first successful load, while
        // pagerAdapter is null. After that the indicator gets no cancel listener, so the loaded
        // screen is not left.
        final DialogInterface.OnCancelListener latestCancelListener = (pagerAdapter == null) ? dialog -> onBusyCancel(dialog) : null;
        showBusyIndicator(latestCancelListener);
        DoNetworkManager.getInstance().d("VideoConsultationUserActivity", "open BusyIndicator");
        // A fresh data holder per load, so values from an earlier resume never leak into this one.
        final UserConsultationData data = new UserConsultationData();
        DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2)
            .toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe((DoNetworkBrand.ListBrandResult listBrandResult) -> {
                applyBrandResult(data, listBrandResult);
            }, e -> {
                onBrandLoadError(e);
            });
    }

    private void onNoNetworkOk(DialogInterface dlg, int which) {
        Log.d("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPress();
    }

    private void onBusyCancel(DialogInterface dialog) {
        handleBackPress();
    }

    /**
     * Copies the online count and default brand into data. It marks singleBrand when the brand
     * list is null, empty or has exactly one entry (three brands give false, one gives true).
     * advisorMode is always false for guests, so only one tab is built. The busy indicator is
     * dismissed in finally, even if applying the data throws.
     */
    private void applyBrandResult(UserConsultationData data, DoNetworkBrand.ListBrandResult result) throws Exception {
        try {
            data.setCallCount(result.getOnlineCount());
            data.setBrandResult(result.getDefaultBrand());
            if (CollectionUtils2.isEmpty((Collection) result.getBrands()) || result.getBrands().size() == 1) {
                data.setSingleBrand(true);
            } else {
                data.setSingleBrand(false);
            }
            data.setAdvisorMode(false);

            // Data is applied only while PermissionChecker passes for this activity. Otherwise
            // only the busy indicator is dismissed.
            if (PermissionChecker.check(this).pass()) {
                applyLoadedData(data);
            }
        } finally {
            DoNetworkManager.getInstance().d("VideoConsultationUserActivity", "close BusyIndicator");
            dismissBusyIndicator();
        }
    }

    private void showBrandRetryDialog() {
        VideoConsultationUtility.showErrorDialog(this, (dlg, which) -> onErrorDialogOk(dlg, which));
    }

    /**
     * Both the error dialog and the busy-indicator dismissal are posted to the main thread. The
     * finally block still hides the indicator if posting the dialog throws.
     */
    private void onBrandLoadError(Throwable e) throws Exception {
        try {
            Globals.runOnMainThread(() -> {
                showBrandRetryDialog();
            });
        } finally {
            DoNetworkManager.getInstance().d("VideoConsultationUserActivity", "close BusyIndicator");
            Globals.runOnMainThread(() -> {
                hideBusyIndicator();
            });
        }
    }

    private void onErrorDialogOk(DialogInterface dlg, int which) {
        handleBackPress();
    }

    private void hideBusyIndicator() {
        dismissBusyIndicator();
    }

    /**
     * Signed-in load built as a PromisedTask chain: stats, then brand list, then called advisors,
     * then a callback that applies the data. Each stage fills the shared data object and passes
     * the next request's result on. A null or failed step is turned into a rejection, so the chain
     * ends in onError.
     */
    private void loadUserData() {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(this, (dlg, which) -> onNoNetworkBackOk(dlg, which));
            return;
        }

        // Same cancel rule as loadBrandList: back can cancel the indicator only before the pager
        // exists.
        final DialogInterface.OnCancelListener latestCancelListener = (pagerAdapter == null) ? (dlg) -> onRetryOkBusy(dlg) : null;
        showBusyIndicator(latestCancelListener);
        DoNetworkManager.getInstance().d("VideoConsultationUserActivity", "open BusyIndicator");

        final UserConsultationData data = new UserConsultationData();

        // userInfo is non-null here because onResume calls this only on the signed-in path.
        DoNetworkUser.getUserStats(userInfo.id)
            .then(new PromisedTask<DoNetworkUser.Result<DoNetworkUser.Stats>, Object, DoNetworkBrand.ListBrandResult>() {
                @Override
                protected DoNetworkBrand.ListBrandResult run(DoNetworkUser.Result<DoNetworkUser.Stats> stats) {
                    // Null stats are allowed and recorded as null; updateRating then hides the
                    // rating area.
                    data.setStats((stats != null) ? stats.getResult() : null);
                    try {
                        // The nested request is awaited with get() inside this stage. A throw
                        // rejects the task with the cause, and the stage returns null.
                        return DoNetworkBrand.listBrands(AccountManager.getAccountToken(), 0L, 2).get();
                    } catch (Throwable e) {
                        reject(new PromisedTask.TaskError(e));
                        VideoConsultationUtility.Logger.error(
                            "VideoConsultationUserActivity", "something wrong when listBrands: " + e);
                    }
                    return null;
                }
            })
            .then(new PromisedTask<DoNetworkBrand.ListBrandResult, Object, DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
                @Override
                protected DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> run(
                    DoNetworkBrand.ListBrandResult listBrandResult) {
                    // A null brand result from the previous stage is rejected with an explicit
                    // message instead of being dereferenced.
                    if (listBrandResult == null) {
                        reject(new PromisedTask.TaskError().withMessage("listBrandResult is null"));
                        return null;
                    }
                    data.setCallCount(listBrandResult.getOnlineCount());
                    data.setBrandResult(listBrandResult.getDefaultBrand());

                    // Same single-brand rule as the guest path: null, empty or one brand sets it.
                    if (CollectionUtils2.isEmpty((Collection) listBrandResult.getBrands()) || listBrandResult.getBrands().size() == 1) {
                        data.setSingleBrand(true);
                    } else {
                        data.setSingleBrand(false);
                    }

                    try {
                        return DoNetworkUser.listCalledBA(userInfo.id, 1, null, false).get();
                    } catch (Throwable e) {
                        reject(new PromisedTask.TaskError(e));
                        VideoConsultationUtility.Logger.error(
                            "VideoConsultationUserActivity", "something wrong when listCalledBA: " + e);
                    }
                    return null;
                }
            })
            .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>, Object, UserConsultationData>() {
                @Override
                protected UserConsultationData run(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> listCalledBAResult) {
                    // A null called-advisor result is rejected here, so onError shows the retry
                    // dialog.
                    if (listCalledBAResult == null) {
                        reject(new PromisedTask.TaskError().withMessage("listCalledBAResult is null"));
                        return null;
                    }
                    // A non-empty called-advisor list switches on advisor mode, which gives the
                    // two-tab history and recents layout and shows the cart area.
                    final boolean advisorMode = !CollectionUtils2.isEmpty((Collection) listCalledBAResult.getResult());
                    data.setAdvisorMode(advisorMode);
                    return data;
                }
            })
            .then(new PromisedTask.TaskCallback<UserConsultationData>() {
                @Override
                protected void onDone(UserConsultationData data) {
                    // finally dismisses the busy indicator even when applyLoadedData throws or
                    // PermissionChecker fails.
                    try {
                        if (PermissionChecker.check(VideoConsultationUserActivity.this).pass()) {
                            applyLoadedData(data);
                        }
                    } finally {
                        DoNetworkManager.getInstance().d("VideoConsultationUserActivity", "close BusyIndicator");
                        dismissBusyIndicator();
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    // The error dialog is shown only while PermissionChecker passes. The busy
                    // indicator is hidden on the main thread in every case.
                    try {
                        if (PermissionChecker.check(VideoConsultationUserActivity.this).pass()) {
                            onUserLoadError(error);
                        }
                    } finally {
                        DoNetworkManager.getInstance().d("VideoConsultationUserActivity", "close BusyIndicator");
                        Globals.runOnMainThread(() -> {
                            hideBusy();
                        });
                    }
                }

                private void hideBusy() {
                    dismissBusyIndicator();
                }
            });
    }

    private void onNoNetworkBackOk(DialogInterface dlg, int which) {
        Log.d("onBackSlow", "Click No Network dialog OK in VideoConsultationUserActivity, timestamp: " + System.currentTimeMillis());
        handleBackPress();
    }

    private void onRetryOkBusy(DialogInterface dlg) {
        handleBackPress();
    }

    // The error dialog is posted to the main thread.
    private void onUserLoadError(PromisedTask.TaskError error) {
        // Logs through the network manager's error channel before the dialog is posted.
        DoNetworkManager.getInstance().e("VideoConsultationUserActivity",
            "[onError] initUI listBrands (get default brand): " + error);
        Globals.runOnMainThread(() -> {
            showUserRetryDialog();
        });
    }

    private void showUserRetryDialog() {
        VideoConsultationUtility.showErrorDialog(this, (dlg, which) -> onUserRetryOk(dlg, which));
    }

    private void onUserRetryOk(DialogInterface dlg, int which) {
        handleBackPress();
    }

    /**
     * A missing default brand counts as a failed load: an error dialog appears and its OK goes
     * back. Otherwise the first-load setup runs, then the bottom bar for signed-in users only,
     * then the event for the tab already selected.
     */
    private void applyLoadedData(UserConsultationData data) {
        boolean error = data.getBrandResult() == null;
        if (error) {
            VideoConsultationUtility.showErrorDialog(this, (dlg, which) -> onRetryOk(dlg, which));
            return;
        }
        initFirstLoad(data);
        if (tabsEnabled) {
            refreshAfterLoad(data);
        }
        trackInitialTab(data);
    }

    private void onRetryOk(DialogInterface dlg, int which) {
        handleBackPress();
    }

    private void setupTabs(UserConsultationData data) {
        // Clearing the shared list also empties any earlier adapter's pages before the new titles
        // are added.
        tabTitles.clear();

        //Cover case of different tabLayout
        if (data.isAdvisorMode()) {
            titleText.setVisibility(View.GONE);
            titleDivider.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);

            tabTitles.add(getString(R.string.history_call));
            tabTitles.add(getString(R.string.recents_call));
        } else {
            tabTitles.add(getString(R.string.beauty_advisor_one_on_one));

            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.beauty_advisor_one_on_one);
            titleDivider.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }

        // The single-brand flag becomes useAdvisorFragment, so a single-brand result puts
        // CallingBrandWallFragment on page 0 and anything else puts BrandWallFragment there.
        pagerAdapter = new ConsultationPagerAdapter(getSupportFragmentManager(), tabTitles, data.isSingleBrand());
        viewPager.setAdapter(pagerAdapter);
        bindTabListeners(data);
    }

    /**
     * Listeners are cleared before setupWithViewPager, so listeners left over from an earlier
     * binding are dropped while the one setupWithViewPager adds stays in place.
     */
    private void bindTabListeners(UserConsultationData data) {
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Looked up before the switch. It is null when page 0 has not been instantiated
                // yet, so it is null-checked before use.
                BaseCallingFragment f = (BaseCallingFragment) pagerAdapter.getCachedFragment(0);
                switch (tab.getPosition()) {
                    case 0:
                        // Picks SHOW when at least one advisor is online and NO_ONLINE_SHOW when
                        // the count is 0.
                        new YMKOneToOneConsultationEvent.Builder(
                                data.getCallCount() > 0 ? YMKOneToOneConsultationEvent.Operation.SHOW
                                        : YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW)
                                .send();
                        if (f != null) {
                            f.onPageShown();
                        }
                        break;
                    case 1:
                        // clear badge
                        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                        // Selecting the recents tab clears its badge both in preferences and on
                        // screen. userInfo is set here because this tab exists only on the
                        // signed-in advisor-mode path.
                        PreferenceHelper.setRecentCallBadge(userInfo.id, false);
                        setBadgeVisible(false);
                        break;
                }
                updateTabTitleColor(true, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTabTitleColor(false, tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Removing before adding keeps exactly one registration across repeated bindings.
        tabLayout.removeOnLayoutChangeListener(tabLayoutChangeListener);
        tabLayout.addOnLayoutChangeListener(tabLayoutChangeListener);

        // The tabs exist only after setupWithViewPager, so the custom title views are swapped in
        // here. Each title is recoloured so the selected tab starts highlighted.
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(pagerAdapter.createTabView(this, i));
                updateTabTitleColor(tab.isSelected(), tab.getPosition());
            }
        }
    }

    /**
     * The check on the recents title guarantees a second tab exists before setBadgeVisible reaches
     * child 1. The badge is then re-synced from preferences on every layout pass.
     */
    private void onTabLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (tabTitles.contains(getString(R.string.recents_call))) {
            setBadgeVisible(PreferenceHelper.hasRecentCallBadge(userInfo.id));
        }
    }

    /**
     * Sends the same events as the selection listener, but for the tab selected when data arrives,
     * which the listener does not report. For example, 0 online advisors on tab 0 gives
     * NO_ONLINE_SHOW.
     */
    private void trackInitialTab(UserConsultationData data) {
        switch (tabLayout.getSelectedTabPosition()) {
            case 0:
                new YMKOneToOneConsultationEvent.Builder(
                        data.getCallCount() > 0 ?
                                YMKOneToOneConsultationEvent.Operation.SHOW :
                                YMKOneToOneConsultationEvent.Operation.NO_ONLINE_SHOW)
                        .send();
                break;
            case 1:
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.RECENT_SHOW).send();
                break;
        }
    }

    /**
     * Finds the custom tabTitle inside the tab view at the position. Tab views without that view
     * are skipped, so a null lookup is harmless.
     */
    private void updateTabTitleColor(boolean selected, int position) {
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        TextView tabTitle = (TextView) tabStrip.getChildAt(position).findViewById(R.id.tabTitle);
        if (tabTitle != null) {
            int colorRef = selected ? R.color.main_style_color_ex : R.color.call_panel_text_color_black;
            int color = ContextCompat.getColor(this, colorRef);
            tabTitle.setTextColor(color);
        }
    }

    /**
     * Runs once per firstLoad cycle. Balance starts at 0 and becomes credit plus time-limited coin
     * when credit info exists (credit 30 and coin 5 give 35). The balance is hidden when the
     * default brand's price is 0, then the tabs are built.
     */
    private void initFirstLoad(UserConsultationData data) {
        if (firstLoad) {
            firstLoad = false;

            balance = 0;
            if (userInfo != null && userInfo.credit != null) {
                balance = NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin);
            }

            updateBalanceUi(data.getBrandResult().getPrice() == 0);
            setupTabs(data);
        }
    }

    /**
     * The balance is hidden for a zero-price brand or when the test configuration asks for it. The
     * gift check runs only with a signed-in user id and when the intent lacks NO_SHOW_POU set to
     * true.
     */
    private void updateBalanceUi(boolean hideBalance) {
        balanceHidden = hideBalance || TestConfigHelper.getInstance().shouldHideBalance();
        balanceText.setText(String.valueOf(balance));
        balanceArea.setVisibility(balanceHidden ? View.GONE : View.VISIBLE);
        Long userId = AccountManager.getUserId();
        if (userId != null && !getIntent().getBooleanExtra("NO_SHOW_POU", false)) {
            checkPouGift(userId);
        }
    }

    /**
     * Stage one scans gift groups for the first whose condition matches both the type and the on
     * value of POU_ENTER_CONSULTATION, and awaits its detail; with no match it returns null. Stage
     * two shows a dialog for the first unreceived detail whose enterTimes equals the stored entry
     * count. Example: stored count 2, detail needing 2, not received gives the dialog, and the
     * count becomes 3 once it closes.
     */
    private void checkPouGift(Long userId) {
        DoNetworkUser.listGiftGroup()
        .then(new PromisedTask<DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>>, Void, DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
            @Override
            protected DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> run(DoNetworkUser.Result<List<DoNetworkUser.GiftGroup>> result) {
                if (result != null && result.getResult() != null) {
                    for (DoNetworkUser.GiftGroup giftGroup : result.getResult()) {
                        if (giftGroup.getCondition() != null && DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getType().equals(giftGroup.getCondition().getType()) &&
                                DoNetworkManager.GiftType.POU_ENTER_CONSULTATION.getOn().equals(giftGroup.getCondition().getOn())) {
                            try {
                                VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "listGiftGroup result - type: " + giftGroup.getCondition().getType() + " on: " + giftGroup.getCondition().getOn());
                                // Returns at the first matching group, so later matching groups
                                // are never queried.
                                return DoNetworkUser.getGiftDetail(giftGroup.getId(), userId).get();
                            } catch (Throwable throwable) {
                                reject(new PromisedTask.TaskError(throwable));
                                VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "something wrong when listGiftGroup: " + throwable);
                            }
                        }
                    }
                } else {
                    VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "listGiftGroup result is null");
                }
                return null;
            }
        })
        .then(new PromisedTask.TaskCallback<DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>>>() {
            @Override
            protected void onDone(DoNetworkUser.Result<List<DoNetworkUser.GiftDetail>> result) {
                VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Times of entering VC user page: " + PreferenceHelper.getConsultationEnterTimes(userId));
                // If the activity is no longer usable, the method returns before the entry count
                // is incremented, so this visit is not counted.
                if (!PermissionChecker.check(VideoConsultationUserActivity.this).pass()) {
                    VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Already leave VideoConsultationUserActivity when GiftDetail result get");
                    return;
                }
                if (result != null && result.getResult() != null) {
                    for (DoNetworkUser.GiftDetail giftDetail : result.getResult()) {
                        if (giftDetail.getCondition() != null &&
                                PreferenceHelper.getConsultationEnterTimes(userId) == giftDetail.getCondition().getEnterTimes() && !giftDetail.isReceived()) {
                            VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Call POUDialog");
                            new PouDialog.Builder(VideoConsultationUserActivity.this, giftDetail)
                                    .setDismissCallback(() -> onPouDialogClosed(userId))
                                    .show();
                            // Returning here leaves the counter increment to the dialog's dismiss
                            // callback, so the count rises exactly once for this visit.
                            return;
                        }
                    }
                    VideoConsultationUtility.Logger.debug("VideoConsultationUserActivity", "Didn't fit conditions of calling POUDialog");
                    // No detail matched, so this visit is counted right away.
                    PreferenceHelper.increaseConsultationEnterTimes(userId);
                } else {
                    VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "getGiftDetail result is null");
                    PreferenceHelper.increaseConsultationEnterTimes(userId);
                }
            }

            @Override
            protected void onError(PromisedTask.TaskError error) {
                VideoConsultationUtility.Logger.error("VideoConsultationUserActivity", "listGiftGroup fail, task error: " + error);
            }

            // Counts the visit, refreshes the balance, and refreshes page 0 if it has been
            // instantiated.
            private void onPouDialogClosed(Long userId) {
                PreferenceHelper.increaseConsultationEnterTimes(userId);
                refreshBalance();
                BaseCallingFragment f = (BaseCallingFragment) pagerAdapter.getCachedFragment(0);
                if (f != null) {
                    f.refresh();
                }
            }
        });
    }

    /**
     * Without a user id, or while the balance is hidden, the area is just hidden. Otherwise the
     * area is shown at once and user info is re-queried. A non-null result replaces the cached
     * userInfo, saves it to AccountManager and rewrites the balance; a null result keeps the old
     * text.
     */
    public void refreshBalance() {
        final Long userId = AccountManager.getUserId();
        if (userId == null || balanceHidden) {
            setBalanceAreaVisible(false);
            return;
        }

        setBalanceAreaVisible(true);
        final String accountToken = AccountManager.getAccountToken();
        NetworkUser.queryUserInfo(userId.longValue(), userId, accountToken)
            .then(new PromisedTask.TaskCallback<UserInfo>() {
                @Override
                protected void onDone(UserInfo userInfo) {
                    if (userInfo != null) {
                        VideoConsultationUserActivity.this.userInfo = userInfo;
                        AccountManager.setUserInfo(accountToken, userInfo, false);
                        // Reset before summing, so missing credit info shows 0 rather than a stale
                        // value.
                        balance = 0;
                        if (userInfo.credit != null) {
                            long credit = NumberUtils.toLong(userInfo.credit.credit);
                            balance = credit + NumberUtils.toLong(userInfo.credit.timeLimitCoin);
                        }
                        balanceText.setText(String.valueOf(balance));
                    }
                }
            });
    }

    /**
     * The rating area is hidden when stats are missing or there are fewer than 3 ratings.
     * Otherwise it shows total over count, formatted in the default locale with at most one
     * fraction digit, so an average of 4.66 shows as 4.7.
     */
    private void updateRating(DoNetworkUser.Stats stats) {
        if (stats == null || stats.getRatingCount() < 3) {
            setRatingAreaVisible(false);
        } else {
            setRatingAreaVisible(true);

            float rating = stats.getTotalRating() / stats.getRatingCount();
            NumberFormat format = NumberFormat.getInstance();
            format.setMaximumFractionDigits(1);

            userRateText.setText(String.valueOf(format.format(rating)));
        }
    }

    /**
     * The cart and shadow are shown only in advisor mode. The prompt extra is removed after its
     * first use, so later resumes with the same intent do not replay the animation.
     */
    private void updateCheckoutCart(UserConsultationData data) {
        if (data == null || !data.isAdvisorMode()) {
            checkoutCartArea.setVisibility(View.GONE);
            bottomBarShadow.setVisibility(View.GONE);
        } else {
            checkoutCartArea.setVisibility(View.VISIBLE);
            bottomBarShadow.setVisibility(View.VISIBLE);

            final Intent startIntent = getIntent();
            if (startIntent.getBooleanExtra("INTENT_KEY_CHECK_OUT_CART", false)) {
                getIntent().removeExtra("INTENT_KEY_CHECK_OUT_CART");
                shoppingCartPrompt.setVisibility(View.VISIBLE);
                final Animation shoppingCartPrompt = AnimationUtils.loadAnimation(Globals.getInstance(), R.anim.shopping_cart_prompt);
                VideoConsultationUserActivity.this.shoppingCartPrompt.startAnimation(shoppingCartPrompt);
            }
        }
    }

    /**
     * Order of the bottom-bar refresh: the cart and shadow visibility come first, because
     * setBalanceAreaVisible only ever switches the shadow on.
     */
    private void refreshAfterLoad(UserConsultationData data) {
        updateCheckoutCart(data);
        refreshBalance();
        updateRating(data.stats);
    }

    /**
     * Only a successful sign-in from the registration screen is handled; every other result is
     * ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RegistrationActivity.REQUEST_SIGN_IN:
                switch (resultCode) {
                    case RegistrationActivity.RESULT_SIGNED_IN:
                        checkBusinessAdvisor();
                        break;
                }
                break;
        }
    }

    /**
     * After sign-in, userInfo is reloaded and firstLoad reset so the next load rebuilds the tabs.
     * A non-null isBA result, an isBA error dismissed with OK, or a missing user id opens the
     * launcher. A null result keeps this screen.
     */
    private void checkBusinessAdvisor() {
        final Long userId = AccountManager.getUserId();
        if (userId != null) {
            userInfo = AccountManager.getUserInfo();
            firstLoad = true;
            DoNetworkBA.isBA(userId)
                .then(new PromisedTask.TaskCallback<DoNetworkBA.Result<DoNetworkBA.IsBAResult>>() {
                    @Override
                    protected void onDone(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                        if (result == null || result.getResult() == null) {
                            // Still VideoConsultationUserActivity
                        } else {
                            openLauncher();
                        }
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        DoNetworkManager.getInstance().e("VideoConsultationUserActivity", "[onError]isBA:" + error);
                        VideoConsultationUtility.showErrorDialog(VideoConsultationUserActivity.this, (dlg, which) -> onErrorDialogOk(dlg, which));
                    }

                    private void onErrorDialogOk(DialogInterface dlg, int which) {
                        openLauncher();
                    }
                });
        } else {
            openLauncher();
        }
    }

    /**
     * Holds one load's results. refreshAfterLoad reads stats directly as a field, which is allowed
     * because this is a nested class.
     */
    private static class UserConsultationData {
        private DoNetworkUser.Stats stats;
        private DoNetworkBrand.BrandResult brandResult;
        private boolean advisorMode;
        private int callCount;
        private boolean singleBrand;

        void setStats(DoNetworkUser.Stats stats) {
            this.stats = stats;
        }

        DoNetworkBrand.BrandResult getBrandResult() {
            return brandResult;
        }

        boolean isAdvisorMode() {
            return advisorMode;
        }

        void setBrandResult(DoNetworkBrand.BrandResult brandResult) {
            this.brandResult = brandResult;
        }

        void setAdvisorMode(boolean advisorMode) {
            this.advisorMode = advisorMode;
        }

        int getCallCount() {
            return callCount;
        }

        void setCallCount(int callCount) {
            this.callCount = callCount;
        }

        boolean isSingleBrand() {
            return singleBrand;
        }

        void setSingleBrand(boolean singleBrand) {
            this.singleBrand = singleBrand;
        }
    }

    /**
     * The page count and titles come from the list shared with the activity. Page 0 depends on
     * useAdvisorFragment, page 1 is the one-on-one advisors list, and any other position gets
     * null.
     */
    public static class ConsultationPagerAdapter extends FragmentPagerAdapter {
        private final List<String> titles;
        /**
         * Filled in instantiateItem, keyed by position. It is read by the activity to reach the
         * page 0 fragment.
         */
        private final SparseArray<Fragment> fragmentCache = new SparseArray<>();
        private final boolean useAdvisorFragment;

        ConsultationPagerAdapter(FragmentManager fm, List<String> titles, boolean useAdvisorFragment) {
            super(fm);
            this.titles = titles;
            this.useAdvisorFragment = useAdvisorFragment;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (this.useAdvisorFragment) {
                        return new CallingBrandWallFragment();
                    } else {
                        Bundle bundle = new Bundle();
                        // Page 0's brand wall is started with ONLY_DEFAULT_BRAND set to false.
                        bundle.putBoolean("ONLY_DEFAULT_BRAND",false);
                        BrandWallFragment brandListFragment = new BrandWallFragment();
                        brandListFragment.setArguments(bundle);
                        return brandListFragment;
                    }
                case 1:
                    return AdvisorsFragment.newInstance(AdvisorsFragment.Page.ONE_ON_ONE_TAB.getValue());
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass may return a fragment the FragmentManager already holds instead of
            // calling getItem. Caching here covers both new and restored fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        Fragment getCachedFragment(int position) {
            return fragmentCache.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Inflates the custom tab title layout with no parent and sets its text from the shared
         * title list; the position must be within that list.
         */
        View createTabView(Activity activity, int position) {
            View tabTitleView = LayoutInflater.from(activity).inflate(
                    R.layout.vc_user_tab_title_layout, null);
            TextView tabTitle = (TextView) tabTitleView.findViewById(R.id.tabTitle);
            tabTitle.setText(titles.get(position));
            return tabTitleView;
        }
    }

}
