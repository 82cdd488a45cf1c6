/*
 * Shows one or two brand cards for starting one-on-one video calls, plus an intro-video cover and
 * a customer-review line that rotates every five seconds. Each resume either runs the login check
 * or calls loadBrands. loadBrands zips the config, the server time and the brand list into fields.
 * refreshViews then sets up credit state and fetches the page title, and the cards are bound and
 * shown only once that title request ends. Each BrandCardHolder renders a call-now or remind-me
 * state and routes clicks to BrandCallClickListener (then startCall and connectCall) or
 * RemindMeClickListener. Brands shown are collected in seenBrands and reported on pause, and
 * subscriptions held in disposables end in onDestroy.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.controller.clflurry.AnalyticsSettings;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneCallOtherBAPopupEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneCallingEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneConsultationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.dialogs.FloatingVideoDialog;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.OneOnOneRemindService;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WebViewerExActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFeatures;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.EventTracker;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

/**
 * Overrides loadCredit and markHasBeenSeen from BaseCallingFragment, and uses its requireDone
 * helper when toggling reminders.
 */
public class BrandWallFragment extends BaseCallingFragment {

    public BrandWallFragment() {
    }

    /**
     * Boolean argument key. When it is true, the one-brand layout is inflated and no secondary
     * card or red dot is created; when it is missing, two-brand mode is used.
     */
    private static final String ONLY_DEFAULT_BRAND_KEY = "ONLY_DEFAULT_BRAND";
    private static final String TAG = "CallingBrandWallFragment";

    /**
     * Holds the review, intro, brand, title and reminder subscriptions so onDestroy can end them
     * together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Kept as a field so the preview image and the play icon share one listener instance.
     */
    private final View.OnClickListener introClickListener = this::onIntroClick;

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefresh;

    // Calling part
    private SwipeRefreshLayout refreshLayout;
    private View mainPage;
    private TextView promptView;
    private TextView customerReviewView;
    private BrandCardHolder mainCard;
    private BrandCardHolder secondaryCard;
    private View redDotView;

    /**
     * Null until a login succeeds or AccountManager has cached info. startCall falls back to the
     * login flow while it is null, and loadCredit replaces it with fresh data.
     */
    private UserInfo userInfo;
    /**
     * Server clock minus device clock, in milliseconds. For example, a server time of 1,000,500
     * and a device time of 1,000,000 give 500, which updateCards adds to the device time before
     * the service-hours checks.
     */
    private long serverTimeOffset;
    /**
     * Minimum app version from the config, checked by startCall before any call. It stays null
     * until a brand load passes resolveBrand.
     */
    private String minAppVersion;
    /**
     * Minimum caller age from the config. It is 0 until brands load, so the age check in startCall
     * cannot block before then.
     */
    private int minAge;
    /**
     * Fallback brand. Its online count can make another card available, and its id goes into every
     * MeetingInfo.
     */
    private DoNetworkBrand.BrandResult defaultBrand;
    private DoNetworkBrand.BrandResult mainBrand;
    private DoNetworkBrand.BrandResult secondaryBrand;
    /**
     * Sum of regular credit and time-limited coin, compared against a brand's price in startCall.
     */
    private long creditBalance;
    /**
     * Makes initCreditState run its setup only once per fragment instance, however many times
     * brands reload.
     */
    private boolean firstCreditLoad = true;
    /**
     * When set, loadCredit returns at once. It is fixed on the first brand load, when the default
     * brand is free or the test config skips credit checks.
     */
    private boolean skipCreditLoad;
    /**
     * Gates reportBrandShows. It is set from the visibility hint on each resume or forced true by
     * markHasBeenSeen.
     */
    private volatile boolean hasBeenSeen;
    private boolean oneBrandMode;
    /**
     * True while a brand load is in flight. onRefresh reads it so that a second pull does not
     * start a parallel load.
     */
    private volatile boolean refreshing;

    /**
     * Brand id mapped to whether any advisor was online when the brand was first recorded. It is
     * cleared after every report on pause.
     */
    private final Map<String, Boolean> seenBrands = new HashMap<>();

    // Intro part
    private ImageView introPreview;
    private View playIcon;

    /**
     * Runs on every return to the fragment, so brands, credit setup and cards are rebuilt each
     * time it resumes.
     */
    @Override
    public void onResume() {
        Log.debug("CallingBrandWallFragment", getClass().getName() + " Lifecycle: onResume");
        super.onResume();

        hasBeenSeen = getUserVisibleHint();
        Log.debug(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);
        userInfo = AccountManager.getUserInfo();
        if (userInfo == null) {
            showLoginAndCheckBa();
        } else {
            loadBrands();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sends the collected brand-show events, then clears them, so each visible period is
        // reported separately.
        reportBrandShows();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the rotating-review interval and any pending network callbacks so they cannot touch
        // views after destruction.
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Starts the review rotation once the views exist. The network call runs on the io scheduler
     * and each emitted review is applied on the main thread until the interval is disposed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRefresh();
        disposables.add(loadCustomerReview()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(this::setCustomerReview, this::onCustomerReviewError)
        );
    }

    /**
     * Inserts the review into the string resource template, renders it as HTML and restarts the
     * fade from transparent, so each five-second change fades in again.
     */
    private void setCustomerReview(@NonNull String customerReview) throws Exception {
        customerReviewView.setText(Html.fromHtml(String.format(ColorUtils.getString(R.string.customer_review), customerReview)));
        fadeIn(customerReviewView);
    }

    /**
     * Falls back to the default review text. After an error the stream ends, so the line stops
     * rotating.
     */
    private void onCustomerReviewError(Throwable throwable) throws Exception {
        Log.e(TAG, "Something wrong when get customer review.", throwable);
        customerReviewView.setText(Html.fromHtml(String.format(ColorUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
    }

    /**
     * Animates alpha from 0 to 1 over 1000 ms on the given view.
     */
    private static void fadeIn(@NonNull final View view) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(1000);
        animator.addUpdateListener(animation -> applyAlpha(view, animation));
        animator.setTarget(view);
        animator.start();
    }

    private static void applyAlpha(@NonNull View view, ValueAnimator animation) {
        view.setAlpha((float) animation.getAnimatedValue());
    }

    // UI related

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments count as two-brand mode. The flag must be set before bindCards, which
        // decides from it whether the secondary card exists.
        oneBrandMode = args != null && args.getBoolean(ONLY_DEFAULT_BRAND_KEY);

        View rootView;
        if (oneBrandMode) {
            rootView = inflater.inflate(R.layout.fragment_calling_wall_poc_one_brand, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_calling_wall_poc_two_brand, container, false);
        }

        refreshLayout = rootView.findViewById(R.id.pullToRefreshLayout);
        mainPage = rootView.findViewById(R.id.mainPage);
        promptView = rootView.findViewById(R.id.prompt);
        customerReviewView = rootView.findViewById(R.id.customerReview);
        // Default review text shown until the first network review arrives, and left in place if
        // the fetch fails.
        customerReviewView.setText(Html.fromHtml(String.format(ColorUtils.getString(R.string.customer_review), getString(R.string.default_customer_review))));
        bindCards(rootView);

        introPreview = rootView.findViewById(R.id.introVideoPreview);
        playIcon = rootView.findViewById(R.id.introVideoPlayIcon);
        // Fetches the config separately from loadBrands just for the intro video. Failures go to
        // the shared error consumer and leave the preview unbound.
        disposables.add(
            DoNetworkManager.fetch().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::bindIntroVideo, RxSchedulers.ERROR_CONSUMER)
        );

        return rootView;
    }

    // =================================================================
    // Intro video

    private void bindIntroVideo(@Nullable DoNetworkManager manager) throws Exception {
        // A missing config at any level leaves the preview with no cover and no click handler.
        if (manager == null || manager.config == null || manager.config.misc == null) {
            return;
        }

        String introVideo = manager.config.misc.introVideo;
        String introCover = manager.config.misc.introCover;
        // The cover loads only when a URL exists. The second argument tells loadIntroCover whether
        // the play icon should appear after the image is ready.
        if (!StringUtils.isEmpty(introCover)) {
            loadIntroCover(introCover, StringUtils.isEmpty(introVideo));
        }

        // The preview becomes clickable only when a video URL exists, so a cover without a video
        // stays inert.
        if (!StringUtils.isEmpty(introVideo)) {
            introPreview.setOnClickListener(introClickListener);
            playIcon.setOnClickListener(introClickListener);
        }
    }

    /**
     * Loads the cover with Glide and caches it on disk. The play icon is hidden first and made
     * visible again only when the image is ready and a video exists.
     */
    private void loadIntroCover(String introCover, boolean withoutVideo) {
        // Prevent from showing playIcon upon intro cover image not ready
        playIcon.setVisibility(View.INVISIBLE);

        GlideImageLoader.with(this)
            .load(introCover)
            .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
            .into(new com.bumptech.glide.request.target.SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                    introPreview.setImageDrawable(resource);
                    if (!withoutVideo) {
                        playIcon.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {}
            });
    }

    /**
     * Logs the intro event and hides the preview and icon while the floating video dialog plays.
     * Both come back on dismiss, the icon included.
     */
    private void onIntroClick(View view) {
        new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.INTRO_VIDEO).send();
        introPreview.setVisibility(View.INVISIBLE);
        playIcon.setVisibility(View.INVISIBLE);
        new FloatingVideoDialog.Builder(getActivity())
            .setDismissCallback(new Runnable() {
                @Override
                public void run() {
                    introPreview.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                }
            })
            .show();
    }

    // =================================================================
    // Calling part

    private void reportBrandShows() {
        // Events are sent only if the fragment was seen. The map is cleared in either case, so
        // brands recorded while hidden are dropped.
        if (hasBeenSeen) {
            for (Map.Entry<String, Boolean> entry : seenBrands.entrySet()) {
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.BRAND_SHOW)
                    .setBrandId(entry.getKey())
                    .setBaOnline(entry.getValue())
                    .send();
            }
        }

        seenBrands.clear();
    }

    /**
     * Records only brands whose poc info is enabled, and the first record wins. For example, brand
     * 42 recorded with no one online stays false even if advisors come online before the next
     * pause.
     */
    private void recordBrandShown(DoNetworkBrand.BrandResult brand) {
        if (brand != null && brand.getPocInfo() != null && brand.getPocInfo().isEnabled() && !seenBrands.containsKey(String.valueOf(brand.getId()))) {
            seenBrands.put(String.valueOf(brand.getId()), brand.getOnlineCount() > 0);
        }
    }

    /**
     * Builds the main card and, in two-brand mode, the secondary card. Both share one runnable
     * that hides both remind prompts.
     */
    private void bindCards(View rootView) {
        View mainRemindPrompt = rootView.findViewById(R.id.mainRemindMePopupPrompt);
        View secondaryRemindPrompt = rootView.findViewById(R.id.secondaryRemindMePopupPrompt);
        // In one-brand mode the secondary prompt id may be absent from the layout, which is why
        // hideRemindPrompts null-checks it.
        Runnable hideRemindMePrompt = () -> hideRemindPrompts(mainRemindPrompt, secondaryRemindPrompt);

        mainCard = new BrandCardHolder(rootView.findViewById(R.id.btnBrandCallMain),
            mainRemindPrompt, true, hideRemindMePrompt);
        if (!oneBrandMode) {
            secondaryCard = new BrandCardHolder(rootView.findViewById(R.id.btnBrandCallSecondary),
                secondaryRemindPrompt, false, hideRemindMePrompt);
            redDotView = rootView.findViewById(R.id.redDotForPromoting);
            // The red dot shows unless a brand card with enabled poc info was clicked today, as
            // recorded by markBrandSeen.
            boolean isShowRedDot = !DateUtils.isToday(PreferenceHelper.getLastBrandClickTime());
            setRedDotVisible(isShowRedDot);
        }
    }

    private static void hideRemindPrompts(View mainRemindPrompt, View secondaryRemindPrompt) {
        mainRemindPrompt.setVisibility(View.GONE);
        if (secondaryRemindPrompt != null) {
            secondaryRemindPrompt.setVisibility(View.GONE);
        }
    }

    private void setRedDotVisible(boolean isVisible) {
        // redDotView is never assigned in one-brand mode, so this makes the call a no-op there.
        if (redDotView == null) {
            return;
        }
        redDotView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    // =================================================================
    // Customer review

    private static Observable<String> loadCustomerReview() {
        // Filled once by extractReviews and then only read by pickReview. A new list is created on
        // each call, so rotations do not share state.
        List<String> reviewList = new ArrayList<>();
        return DoNetworkUser.getCustomerReviews(AccountManager.getAccountId())
            .toSingle()
            .flatMapObservable(result -> extractReviews(reviewList, result))
            .map(period -> pickReview(reviewList, (Long) period));
    }

    /**
     * Empty or missing reviews raise an error that ends in onCustomerReviewError. Otherwise the
     * interval starts at 0, so the first review shows immediately and a new tick comes every 5
     * seconds.
     */
    private static Observable extractReviews(List<String> reviewList, DoNetworkUser.Result result) throws Exception {
        if (result == null || CollectionUtils2.isEmpty(result.getReviews())) {
            throw new IllegalArgumentException("The customer review is empty.");
        }

        reviewList.addAll(result.getReviews());
        return Observable.interval(0L, 5L, TimeUnit.SECONDS);
    }

    /**
     * Cycles through the list by tick count. For example, tick 7 with 3 reviews picks index 7 % 3
     * = 1, the second review.
     */
    private static String pickReview(List<String> reviewList, Long period) throws Exception {
        Log.debug(TAG, "period: " + period + ", reviewList: " + reviewList);
        return (reviewList.get((int) (period % reviewList.size())));
    }

    // =================================================================
    // Refresh

    private void setupRefresh() {
        // refreshLayout comes from onCreateView, which runs before onActivityCreated. The same
        // color is given for all four spinner segments.
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(
                R.color.bc_color_main_style,
                R.color.bc_color_main_style,
                R.color.bc_color_main_style,
                R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    private void onRefresh() {
        // A pull during a load does not start another one. It only clears the flag and stops the
        // spinner, and the earlier load still finishes.
        if (!isRefreshing()) {
            loadBrands();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    protected void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Only the false path touches the widget, so setting true records a load without showing
        // the spinner programmatically.
        if (!this.refreshing && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    // =================================================================
    // Credit

    @Override
    public void loadCredit() {
        // Does nothing when there is no user id or when the first brand load set skipCreditLoad.
        final Long userId = AccountManager.getUserId();
        if (userId == null || skipCreditLoad) {
            return;
        }
        final String token = AccountManager.getAccountToken();

        // This request is not tracked in disposables, so its callback can arrive after the
        // fragment is gone. It updates only fields and the account cache, not views.
        NetworkUser.queryUserInfo(userId, userId, token)
            .done(new PromisedTask.SimpleCallback() {
                @Override
                protected void onDone(Object result) {
                    applyUserInfo((UserInfo) result);
                }

                // Replaces the cached user info and recomputes the balance. For example, credit 30
                // and time-limited coin 20 give 50, and a missing credit object gives 0.
                protected void applyUserInfo(UserInfo info) {
                    if (info != null) {
                        userInfo = info;
                        AccountManager.setUserInfo(token, info, false);
                        creditBalance = info.credit != null
                            ? NumberUtils.toLong(info.credit.credit) + NumberUtils.toLong(info.credit.timeLimitCoin)
                            : 0;
                    }
                }
            });
    }

    // =================================================================
    // BA service

    @Override
    public void markHasBeenSeen() {
        Log.debug("CallingBrandWallFragment", "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    /**
     * Opens the launcher and closes the host activity. It is a no-op once the fragment is
     * detached.
     */
    private void goToLauncher() {
        if (getActivity() == null) {
            return;
        }

        startActivity(new Intent(getActivity(), LauncherActivity.class));
        getActivity().finish();
    }

    /**
     * Prompts for login. After a success it asks whether the account is a BA: a non-null result
     * goes to the launcher, and a null result loads brands. Failure, cancel, a missing user id or
     * a BA-check error all end at the launcher, the error after its dialog is confirmed.
     */
    private void showLoginAndCheckBa() {
        AnalyticsSettings.source = "1to1call";
        AccountManager.login(getActivity(), getString(R.string.login_to_call_ba),
            new AccountManager.LoginCallback() {
            @Override
            public void onLoginSuccess(String provider) {
                final Long userId = AccountManager.getUserId();
                if (userId == null) {
                    goToLauncher();
                    return;
                }

                DoNetworkBA.isBA(userId)
                    .done(new PromisedTask.SimpleCallback() {
                        @Override
                        protected void onDone(Object result) {
                            applyResult((DoNetworkBA.Result) result);
                        }

                        protected void applyResult(DoNetworkBA.Result<DoNetworkBA.IsBAResult> result) {
                            if (result != null && result.getResult() != null) {
                                goToLauncher();
                            } else {
                                loadBrands();
                            }
                        }

                        @Override
                        protected void onError(final PromisedTask.TaskError error) {
                            DoNetworkManager.getLog().e(TAG, "[onError]isBA:" + error);
                            if (getActivity() != null) {
                                VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> onBaErrorConfirmed(dialog, which));
                            }
                        }

                        private void onBaErrorConfirmed(DialogInterface dialog, int which) {
                            goToLauncher();
                        }
                    });
            }

            @Override
            public void onLoginFailed() {
                goToLauncher();
            }

            @Override
            public void onLoginCancelled() {
                goToLauncher();
            }
        });
    }

    // =================================================================
    // Brand

    private void loadBrands() {
        // The flag is set before the early exits, so each exit has to clear it again itself.
        setRefreshing(true);
        if (getActivity() == null) {
            setRefreshing(false);
            return;
        }

        if (!YMKNetworkAPI.isNetworkAvailable()) {
            setRefreshing(false);
            VideoConsultationUtility.showNoNetworkDialog(getActivity());
            return;
        }

        // Waits for the config, the server time and the brand list together. Any failure,
        // including those raised in resolveBrand, goes to onBrandLoadError, and doFinally clears
        // the refresh flag after either outcome.
        disposables.add(Single
            .zip(DoNetworkManager.fetch().toSingle(),
                DoNetworkMisc.getServerTime().toSingle(),
                DoNetworkBrand.listBrands(AccountManager.getAccountId(), 0L, 2).toSingle(),
                this::resolveBrand)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(this::onBrandsLoaded)
            .subscribe(this::applyBrandResult, this::onBrandLoadError)
        );
    }

    private DoNetworkBrand.ListBrandResult resolveBrand(DoNetworkManager doNetworkManager, DoNetworkMisc.ServerTime serverTime, DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        // The offset is computed first, so it is updated even when the support check below fails.
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();
        if (!isOneOnOneSupported(doNetworkManager)) {
            // IllegalStateException is the type onBrandLoadError answers with the not-supported
            // dialog; the IllegalArgumentException below takes only the generic error path.
            throw new IllegalStateException("1 on 1 not supported");
        }
        // isOneOnOneSupported has already checked that misc, appVer and a non-empty minimum are
        // present.
        minAppVersion = doNetworkManager.config.misc.appVer.minimum;
        minAge = doNetworkManager.config.misc.minAge;
        if (listBrandResult == null || listBrandResult.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }

        return listBrandResult;
    }

    private void onBrandsLoaded() throws Exception {
        DoNetworkManager.getLog().debug(TAG, "initUI listBrands done");
        setRefreshing(false);
    }

    private void applyBrandResult(DoNetworkBrand.ListBrandResult listBrandResult) throws Exception {
        // With an empty brand list the default brand becomes the main card. In that case
        // secondaryBrand keeps whatever an earlier load set.
        defaultBrand = listBrandResult.getDefaultBrand();
        if (CollectionUtils2.isEmpty(listBrandResult.getBrands())) {
            mainBrand = defaultBrand;
        } else {
            mainBrand = listBrandResult.getBrands()
                .get(0);
            if (!oneBrandMode) {
                // When only one brand is listed in two-brand mode, the secondary card gets null
                // and setRefreshing shows it in the call-now placeholder state.
                secondaryBrand = listBrandResult.getBrands().size() > 1
                    ? listBrandResult.getBrands().get(1) : null;
            }
        }

        refreshViews();
    }

    /**
     * The flag is handed on to updateCards, where true renders the placeholder call-now state. It
     * is false after a good brand load and true from retryLoad after a failed one.
     */
    private void loadServerTitle(boolean success) {
        if (getActivity() == null) {
            return;
        }

        // doFinally shows the page and binds the cards whether or not the title arrives, so the
        // cards depend on this request finishing.
        disposables.add(DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), LocaleUtils.getLocale())
            .toSingle()
            .map(BrandWallFragment::extractCallTitle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(() -> showCallPage(success))
            .subscribe(this::setCallTitle, this::onCallTitleError)
        );
    }

    /**
     * Only the first returned text is used. A missing or empty one raises an error that ends in
     * onCallTitleError.
     */
    private static String extractCallTitle(DoNetworkMisc.ServerTexts serverTexts) throws Exception {
        if (serverTexts == null || CollectionUtils2.isEmpty(serverTexts.getTexts()) || TextUtils.isEmpty(serverTexts.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }

        return serverTexts.getTexts()
            .get(0)
            .getText();
    }

    private void showCallPage(boolean success) throws Exception {
        mainPage.setVisibility(View.VISIBLE);
        updateCards(success);
    }

    private void setCallTitle(String theCallPageTitleFromServer) throws Exception {
        Log.debug("CallingBrandWallFragment", "theCallPageTitleFromServer: " + theCallPageTitleFromServer);
        promptView.setText(theCallPageTitleFromServer);
    }

    private void onCallTitleError(Throwable throwable) throws Exception {
        Log.e("CallingBrandWallFragment", "Something wrong when getServerText", throwable);
        // Built-in fallback prompt used when the server title is unavailable.
        promptView.setText(Html.fromHtml(ColorUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    private void refreshViews() {
        if (getActivity() == null) {
            return;
        }

        // A free default brand makes the first load skip all later credit queries.
        initCreditState(defaultBrand.getPrice() == 0);
        loadCredit();
        loadServerTitle(false);
    }

    private void initCreditState(boolean success) {
        if (firstCreditLoad) {
            firstCreditLoad = false;
            // Starts from the cached user info, so a balance exists before loadCredit returns, or
            // when that call is skipped.
            creditBalance = userInfo == null || userInfo.credit == null ? 0 :
                NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin);
            // Fixed for the life of the fragment because this block runs only on the first load.
            skipCreditLoad = success || TestConfigHelper.getInstance().isCreditCheckSkipped();
        }
    }

    private void updateCards(boolean success) {
        // Cards are bound with server-adjusted time so the service-hours check matches the server
        // clock. For example, with an offset of 500 and a device time of 1,000,000, the check uses
        // 1,000,500.
        mainCard.bind(mainBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
        mainCard.setRefreshing(success);
        recordBrandShown(mainBrand);
        if (!oneBrandMode) {
            secondaryCard.bind(secondaryBrand, defaultBrand, System.currentTimeMillis() + serverTimeOffset);
            secondaryCard.setRefreshing(success);
            recordBrandShown(secondaryBrand);
        }
    }

    /**
     * Titled only for a registration. The dialog cannot be cancelled, so its OK button is the only
     * way out, and that is where RemindMeClickListener resets its busy flag.
     */
    public void showReminderDialog(boolean isReminded, DialogInterface.OnClickListener onOkListener) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (isReminded) {
                builder.setTitle(R.string.reminded_register_title);
            } else {
                builder.setNoTitle();
            }
            builder.setMessage(isReminded ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt);
            builder.setPositiveButton(R.string.dialog_Ok, onOkListener)
                .setCancelable(false)
                .show();
        }
    }

    private void onBrandLoadError(Throwable throwable) {
        if (getActivity() == null) {
            return;
        }

        // Unsupported configs get the extra dialog, whose OK goes home. The generic server error
        // below is still shown too.
        if (throwable instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }

        DoNetworkManager.getLog()
            .e(TAG, "[onError] initUI listBrands: " + throwable);
        // Posted to the main thread before the title is fetched and the error dialog is shown.
        Globals.runOnMainThread(this::retryLoad);
    }

    /**
     * Does not call loadBrands again. It fetches the title with the flag set, so the cards show
     * their placeholder state, and it shows the server-error dialog.
     */
    private void retryLoad() {
        loadServerTitle(true);
        VideoConsultationUtility.showServerError(getActivity());
    }

    /**
     * Checks run in order: network, app version, login, minimum age, permissions, then price. The
     * first failure shows its dialog and stops the call.
     */
    private void startCall(final Activity activity, final DoNetworkBrand.BrandResult brand, final boolean isDefaultBrand) {
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            VideoConsultationUtility.showNoNetworkDialog(activity);
            return;
        } else if (VideoConsultationUtility.needsUpdate(minAppVersion)) {
            VideoConsultationUtility.showUpdateDialog(activity, null);
            return;
        } else if (userInfo == null) {
            showLoginAndCheckBa();
            return;
        }

        if (AccountManager.getAge(new Date()) < minAge) {
            VideoConsultationUtility.showMessageDialog(activity, String.format(getString(R.string.min_age_prompt), minAge), null);
            return;
        }

        PermissionBuilder callPermission = VideoConsultationUtility.permissionBuilder(activity).build();
        callPermission.request().subscribe(new PermissionBuilder.PermissionGrantedAction(callPermission) {
            @Override
            public void onGranted() {
                // Integer pricing. A free brand connects at once. With a price of 10, a balance of
                // 9 is insufficient, 40 gives 40 / 10 = 4 (below 5) and asks to confirm, and 50
                // gives 5 and connects directly.
                int sellPrice = brand.getPrice();

                if (sellPrice == 0) {
                    connectCall(userInfo, brand, isDefaultBrand);
                    return;
                }

                if (creditBalance < sellPrice) {
                    VideoConsultationUtility.showInsufficientCreditDialog(activity, null, null);
                    return;
                }

                if (creditBalance / sellPrice < 5) {
                    // low credit: less than 5 times the price
                    VideoConsultationUtility.showLowCreditDialog(activity, null, (dialog, which) -> onCallConfirmed(brand, isDefaultBrand, dialog, which), creditBalance, sellPrice);
                } else {
                    connectCall(userInfo, brand, isDefaultBrand);
                }
            }

            private void onCallConfirmed(DoNetworkBrand.BrandResult currentBrand, boolean success, DialogInterface dialog, int which) {
                connectCall(userInfo, currentBrand, success);
            }
        }, RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Gets a call id, builds the meeting from the user or guest identity, starts the meeting and
     * finishes the host activity. Nothing happens if the fragment is detached.
     */
    private void connectCall(UserInfo userInfo, DoNetworkBrand.BrandResult currentBrand, boolean isDefaultBrand) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // This subscription is not added to disposables, so it can complete after the fragment is
        // destroyed. It uses the activity captured above.
        DoNetworkCall.getCallId().toSingle().observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<DoNetworkCall.GetCallIdResponse>() {
                @Override
                public void accept(@NonNull DoNetworkCall.GetCallIdResponse response) throws Exception {
                    handleCallId(response);
                }

                private void handleCallId(@Nullable DoNetworkCall.GetCallIdResponse response) throws Exception {
                    // Static page marker read by the calling event: default-brand fallback calls
                    // and direct calls are told apart.
                    YMKOneToOneCallingEvent.previousPage = (isDefaultBrand ? YMKOneToOneCallingEvent.PreviousPage.BA_NO_ONLINE :
                        YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE).name;
                    // A guest needs no user info, a guest id other than -1 and a non-empty guest
                    // token.
                    boolean isGuest = userInfo == null && response != null &&
                        response.getGuestId() != -1 && !StringUtils.isEmpty(response.getGuestToken());
                    // Evaluated as (not guest and no user) or an empty call id, because && binds
                    // tighter than ||. Either case stops with a toast.
                    if (!isGuest && userInfo == null || StringUtils.isEmpty(response.getCallId())) {
                        ToastUtils.show("Something wrong. !isGuest && userInfo == null");
                        return;
                    }
                    // Guests get the guest id, token and a fixed display name. Poc brand key and
                    // live-chat URL are filled only when poc info is enabled, otherwise an empty
                    // string.
                    MeetingInfo callMeetingInfo = new MeetingInfo.Builder().setCallId(response.getCallId())
                            .setGuest(isGuest).setBA(false).setUserId(isGuest ? response.getGuestId() : userInfo.id)
                            .setAccountToken(isGuest ? response.getGuestToken() : AccountManager.getAccountToken())
                            .setDisplayName(isGuest ? AppContext.get().getString(R.string.guest_caller):
                                    userInfo.displayName)
                            .setBrandId(String.valueOf(currentBrand.getId()))
                            .setDefaultBrandId(String.valueOf(defaultBrand.getId()))
                            .setInitialState(0)
                            .setBrandName(currentBrand.getInfo().getName())
                            .setBrandDescription(currentBrand.getInfo().getDescription() != null ? currentBrand.getInfo().getDescription() : "")
                            .setFreeCall(currentBrand.getPrice() == 0)
                            .setPocBrandId(currentBrand.getPocInfo() != null && currentBrand.getPocInfo().isEnabled()
                                ? currentBrand.getPocInfo().getBrandKey() : "")
                            .setLiveChatUrl(currentBrand.getPocInfo() != null && currentBrand.getPocInfo().isEnabled()
                                ? currentBrand.getPocInfo().getLiveChatUrl() : "")
                            .build();
                    VideoConsultationUtility.startMeeting(getActivity(), callMeetingInfo, false);
                    // Finishes the activity captured before the request, not the one getActivity
                    // returns now.
                    activity.finish();
                }

            }, RxSchedulers.ERROR_CONSUMER);
    }

    /**
     * Requires the full config chain, a non-empty minimum app version, consultation enabled in the
     * config and device support from CameraFeatures. Any missing piece counts as unsupported.
     */
    private static boolean isOneOnOneSupported(DoNetworkManager value) {
        return value != null
            && value.config != null
            && value.config.misc != null
            && value.config.misc.appVer != null
            && !TextUtils.isEmpty(value.config.misc.appVer.minimum)
            && value.config.enableConsult
            && CameraFeatures.isOneOnOneSupported();
    }

    private static void showNotSupportedDialog(final Activity activity) {
        // The dialog is shown only when PermissionChecker passes for the activity; otherwise
        // nothing is shown.
        if (PermissionChecker.of(activity).pass()) {
            new AlertDialog.Builder(activity)
                .setNoTitle()
                .setMessage(R.string.not_support_video_consultation)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onNotSupportedDismiss(activity, dialog, which))
                .show();
        }
    }

    /**
     * Dismisses, navigates home and finishes the activity, so the user cannot stay on the wall.
     */
    private static void onNotSupportedDismiss(final Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        ActivityNavigator.navigateToHome((Context) activity);
        activity.finish();
    }

    // =================================================================
    // Calling section

    /* package */ class BrandCardHolder {
        private final View cardView;
        private final View popupView;
        private final boolean isMain;
        private final ImageView brandImage;
        private final ImageView iconView;
        private final TextView callNowButton;
        private final TextView remindMeButton;
        private final TextView brandNameView;
        private final TextView serviceHoursView;
        private final TextView liveChatLink;
        private final View descriptionContainer;
        private final View servicePromptMask;
        /**
         * The shared runnable that hides both remind prompts, run through finishAction.
         */
        private final Runnable onRefresh;

        private DoNetworkBrand.BrandResult brand;
        /**
         * Set by bind: whether the service time covers the server-adjusted now.
         */
        private boolean inHours;
        /**
         * Set by bind: true when the brand or the default brand has anyone online.
         */
        private boolean available;

        BrandCardHolder(View cardView, final View popupView, Boolean isMain, Runnable onRefresh) {
            this.cardView = cardView;
            this.isMain = isMain;
            this.popupView = popupView;
            this.onRefresh = onRefresh;

            if (isMain) {
                brandImage = cardView.findViewById(R.id.mainBrandImage);
                callNowButton = cardView.findViewById(R.id.mainCallNow);
                remindMeButton = cardView.findViewById(R.id.mainRemindMe);
                servicePromptMask = cardView.findViewById(R.id.mainServicePromptMask);
                descriptionContainer = cardView.findViewById(R.id.mainDescriptionContainer);
                brandNameView = cardView.findViewById(R.id.mainBrandName);
                iconView = cardView.findViewById(R.id.mainIcon);
                serviceHoursView = cardView.findViewById(R.id.mainServiceHours);
                liveChatLink = cardView.findViewById(R.id.mainLiveChatLink);
            } else {
                brandImage = cardView.findViewById(R.id.secondaryBrandImage);
                callNowButton = cardView.findViewById(R.id.secondaryCallNow);
                remindMeButton = cardView.findViewById(R.id.secondaryRemindMe);
                servicePromptMask = cardView.findViewById(R.id.secondaryServicePromptMask);
                descriptionContainer = cardView.findViewById(R.id.secondaryDescriptionContainer);
                brandNameView = cardView.findViewById(R.id.secondaryBrandName);
                iconView = cardView.findViewById(R.id.secondaryIcon);
                serviceHoursView = cardView.findViewById(R.id.secondaryServiceHours);
                liveChatLink = cardView.findViewById(R.id.secondaryLiveChatLink);
            }
        }

        /**
         * A null brand or default brand marks the card unavailable and out of hours. For example,
         * a brand with 0 online and a default with 2 online is available, and a click then offers
         * the default brand.
         */
        void bind(DoNetworkBrand.BrandResult brand, DoNetworkBrand.BrandResult defaultBrand, long now) {
            this.brand = brand;
            if (brand != null && defaultBrand != null) {
                // brand == null means something wrong, show unavailable
                this.available = brand.getOnlineCount() > 0 || defaultBrand.getOnlineCount() > 0;
                this.inHours = VideoConsultationUtility.isInServiceTime(brand.getServiceTime(), now);
            } else {
                this.available = false;
                this.inHours = false;
            }
        }

        private void setRefreshing(boolean isRefreshing) {
            // A null brand or the placeholder flag renders the call-now state with the disabled
            // color and skips the name, image and hours.
            if (brand == null || isRefreshing) {
                showCallNow(true);
                return;
            }

            brandNameView.setText(brand.getInfo().getName());
            // Without poc info the image is left as it was. Otherwise the one-brand or two-brand
            // image URL is chosen by mode, and the view is hidden when that URL is empty.
            if (this.brand.getPocInfo() != null) {
                if (oneBrandMode) {
                    if (TextUtils.isEmpty(brand.getPocInfo().getOneBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getPocInfo().getOneBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (TextUtils.isEmpty(brand.getPocInfo().getTwoBrandImage())) {
                        brandImage.setVisibility(View.INVISIBLE);
                    } else {
                        brandImage.setImageURI(Uri.parse(brand.getPocInfo().getTwoBrandImage()));
                        brandImage.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Call now needs both conditions. Out of hours, or with nobody online at the brand or
            // the default, the remind-me state is shown.
            if (inHours && available) {
                showCallNow(false);
            } else {
                showRemindMe();
            }
        }

        /**
         * The click first runs markBrandSeen, then BrandCallClickListener. The background uses the
         * disabled color for a placeholder, otherwise the color POCBrand looks up from the key,
         * which is empty when poc info is not enabled.
         */
        private void showCallNow(boolean isRefreshing) {
            iconView.setImageResource(R.drawable.ico_1on1_phone_white_m);
            servicePromptMask.setVisibility(View.GONE);
            callNowButton.setVisibility(View.VISIBLE);
            remindMeButton.setVisibility(View.GONE);
            cardView.setOnClickListener(new ActionClickListener(new BrandCallClickListener(brand),
                    () -> markBrandSeen()));
            String brandId = brand != null && brand.getPocInfo() != null && brand.getPocInfo().isEnabled() ? brand.getPocInfo().getBrandKey() : "";
            descriptionContainer.setBackgroundColor(
                isRefreshing ? getResources().getColor(R.color.call_btn_disable_background) :
                    VideoConsultationUtility.POCBrand.fromBrandId(brandId).getColor());
            // Runs the hide runnable, so every call-now render hides both remind prompts.
            finishAction(false);
        }

        /**
         * Reached only with a non-null brand, since setRefreshing returns earlier for null. Each
         * call builds a new RemindMeClickListener, so its busy state is per render.
         */
        private void showRemindMe() {
            String brandId = String.valueOf(brand.getId());
            boolean isReminded = OneOnOneRemindService.isReminded(brandId);
            cardView.setOnClickListener(new ActionClickListener(new RemindMeClickListener(brandId),
                () -> onRemindClicked()));
            servicePromptMask.setVisibility(View.VISIBLE);
            // The service-hours text may hold two parts separated by ", ". For
            // example, "Mon-Fri 9-18, Sat 10-16" becomes two lines.
            String[] hours = brand.getServiceHours().split(", ");
            // Only the first two parts are used. For example, "A, B, C" becomes "A," and "B" on
            // two lines, and "C" is dropped.
            String serviceHours = hours.length > 1 ? hours[0] + ",\n" + hours[1] : hours[0];
            String pocBrandKey = null;
            // When poc info is missing, pocBrandKey stays null and that is what gets passed to
            // fromBrandId.
            try {
                pocBrandKey = brand.getPocInfo().getBrandKey();
            } catch (Throwable ignore) {
            }
            // One-brand mode formats only the hours; two-brand mode also passes the brand name
            // into the formatter.
            serviceHoursView.setText(oneBrandMode ?
                VideoConsultationUtility.POCBrand.fromBrandId(pocBrandKey).formatOneBrandHours(serviceHours) :
                VideoConsultationUtility.POCBrand.fromBrandId(pocBrandKey).formatServiceHours(serviceHours, brand.getInfo().getName()));
            bindLiveChat();
            callNowButton.setVisibility(View.GONE);
            remindMeButton.setVisibility(View.VISIBLE);

            // Registered cards get the disabled background and a different icon; unregistered ones
            // get the bell icon.
            if (isReminded) {
                descriptionContainer.setBackgroundColor(
                    getResources().getColor(R.color.call_btn_disable_background));
                iconView.setImageResource(R.drawable.ico_1on1_v_white_s);
            } else {
                descriptionContainer.setBackgroundColor(
                    getResources().getColor(R.color.rating_submit));
                iconView.setImageResource(R.drawable.ico_1on1_bell_white_m);
            }

            // The popup shows only for an unregistered brand when the prompt was never marked
            // shown, and only on the sole card or the secondary one, never the main card of a
            // pair.
            if (!isReminded && !PreferenceHelper.isRemindPromptShown() && (oneBrandMode || !isMain)) {
                popupView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Runs before the reminder toggle. It marks the prompt as shown for good and hides both
         * popups.
         */
        private void onRemindClicked() {
            markBrandSeen();
            finishAction(true);
        }

        /**
         * The link shows only for enabled poc info with a non-empty URL while attached. Its click
         * goes through PermissionChecker.guard for the activity.
         */
        private void bindLiveChat() {
            final Activity activity = getActivity();
            if (brand.getPocInfo() != null && brand.getPocInfo().isEnabled() &&
                    !TextUtils.isEmpty(brand.getPocInfo().getLiveChatUrl()) && activity != null) {
                liveChatLink.setVisibility(View.VISIBLE);
                liveChatLink.setOnClickListener(PermissionChecker.guard(
                    PermissionChecker.of(activity), (View.OnClickListener)
                        (view) -> openLiveChat(activity, view)));
            } else {
                liveChatLink.setVisibility(View.GONE);
            }
        }

        /**
         * Logs the event and opens the live-chat URL in the web viewer. The viewer is given a
         * back-target intent for VideoConsultationUserActivity, with NO_SHOW_POU set to true.
         */
        private void openLiveChat(final Activity activity, @NonNull View view) {
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.EL_WEB_MESSAGE).send();
            String colorLiveChat = brand.getPocInfo().getLiveChatUrl();
            Intent videoConsultationIntent = new Intent(AppContext.get(),
                VideoConsultationUserActivity.class);
            videoConsultationIntent.putExtra("NO_SHOW_POU", true);

            Intent intent = new Intent(activity, WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", colorLiveChat)
                .putExtra("Title", AppContext.get().getResources().
                    getString(R.string.el_live_chat_title))
                .putExtra(AppContext.get().getResources().getString(
                    R.string.BACK_TARGET_INTENT), videoConsultationIntent);
            activity.startActivity(intent);
        }

        /**
         * Stores the click time only for enabled poc brands. This is the time bindCards compares
         * against today to hide the red dot.
         */
        private void markBrandSeen() {
            if (brand != null && brand.getPocInfo() != null && brand.getPocInfo().isEnabled()) {
                PreferenceHelper.setLastBrandClickTime(System.currentTimeMillis());
            }
        }

        private void finishAction(boolean isRemind) {
            if (isRemind) {
                PreferenceHelper.setRemindPromptShown(true);
            }
            onRefresh.run();
        }

        /**
         * Runs the extra action before the wrapped listener, so seen and prompt state are saved
         * before any dialog or network work starts.
         */
        private class ActionClickListener implements View.OnClickListener {
            private final View.OnClickListener delegate;
            private final Runnable afterClick;

            ActionClickListener(View.OnClickListener l, Runnable r) {
                this.afterClick = r;
                this.delegate = l;
            }

            @Override
            public void onClick(View v) {
                afterClick.run();
                delegate.onClick(v);
            }
        }
    }

    /**
     * Toggles the reminder on the io scheduler, checks the result against OneOnOneRemindService,
     * then rebinds the cards and shows a dialog. busy blocks repeated toggles until that dialog or
     * the error dialog is dismissed.
     */
    private class RemindMeClickListener implements View.OnClickListener {
        private final String brandId;
        private boolean remindEnabled;
        private boolean busy;

        RemindMeClickListener(String brandId) {
            this.brandId = brandId;
        }

        @Override
        public void onClick(View view) {
            // The current state is read when the click happens, because the argument to
            // Single.just is evaluated eagerly. A false or filtered result becomes false through
            // toSingle, and onRemindToggled ignores it.
            disposables.add(Single.just(Boolean.valueOf(OneOnOneRemindService.isReminded(brandId)))
                .flatMap((Function<Boolean, SingleSource<Boolean>>)
                    current -> (SingleSource<Boolean>) toggleRemind(current))
                .filter((Predicate<Boolean>)
                    RemindMeClickListener.this::verifyRemind)
                .toSingle(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRemindToggled, this::onRemindError)
            );
        }

        private SingleSource toggleRemind(Boolean current) throws Exception {
            // A click while busy skips the network call. The false result is then filtered out, so
            // nothing visible happens.
            if (busy) {
                return Single.just(false);
            }

            busy = true;
            // Flips the stored state. For example, current false gives true and registers, while
            // current true unregisters. Both paths log an event, and both results pass through
            // requireDone from BaseCallingFragment.
            remindEnabled = !current;
            if (remindEnabled) {
                EventTracker.getInstance().logEvent("BA1on1_remind_me_click");
                EventTracker.logTag("BA11");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).setBrandId(brandId).send();
                return OneOnOneRemindService.register(brandId).map(BaseCallingFragment::requireDone);
            } else {
                EventTracker.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).setBrandId(brandId).send();
                return OneOnOneRemindService.unregister(brandId).map(BaseCallingFragment::requireDone);
            }
        }

        /**
         * A true result passes only if the service state now equals the expected one. A mismatch
         * throws into onRemindError, and a false result is dropped.
         */
        private boolean verifyRemind(Boolean result) throws Exception {
            if (result) {
                // Verify the remind status
                if (remindEnabled != OneOnOneRemindService.isReminded(brandId)) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }

                return remindEnabled == OneOnOneRemindService.isReminded(brandId);
            }

            return false;
        }

        /**
         * Re-renders both cards with real state, then shows the registered or unregistered dialog.
         * Its OK button clears busy on this instance.
         */
        private void onRemindToggled(Boolean result) throws Exception {
            if (result) {
                updateCards(false);
                showReminderDialog(remindEnabled, (dialog, which) -> onReminderDialogDismissed(dialog, which));
            }
        }

        private void onReminderDialogDismissed(DialogInterface dialog, int which) {
            busy = false;
        }

        /**
         * Shows the error dialog. Only its dismissal clears busy, so repeated clicks stay blocked
         * until then.
         */
        private void onRemindError(Throwable throwable) throws Exception {
            Log.debug(TAG, "Click Remind Me button fail, throwable: " + throwable);
            VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> onRemindErrorDismissed(dialog, which));
        }

        private void onRemindErrorDismissed(DialogInterface dialog, int which) {
            busy = false;
        }
    }

    /**
     * Chooses between three cases: call the brand when it has someone online, offer the default
     * brand when only the default has someone, or report nobody available. Each case logs CALL_NOW
     * with the matching online flag.
     */
    private class BrandCallClickListener implements View.OnClickListener {
        private final DoNetworkBrand.BrandResult brand;

        BrandCallClickListener(DoNetworkBrand.BrandResult brand) {
            this.brand = brand;
        }

        @Override
        public void onClick(View view) {
            final FragmentActivity activity = getActivity();
            // Ignores clicks while detached, for the null placeholder brand, or before any brand
            // load has set the default brand.
            if (activity == null || brand == null || defaultBrand == null) {
                return;
            }
            if (brand.getOnlineCount() > 0) {
                // brand has BA online
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                    .setBaOnline(true)
                    .setBrandId(String.valueOf(brand.getId()))
                    .send();
                startCall(activity, brand, false);
            } else if (defaultBrand.getOnlineCount() > 0) {
                // default has BA online
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                    .setBaOnline(false)
                    .setBrandId(String.valueOf(brand.getId()))
                    .send();

                // "show default brand BA popup" event
                new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.SHOW)
                    .setBrandId(String.valueOf(brand.getId())).send();
                // Asks before switching to the default brand. Later just closes the dialog, and
                // Call now goes through onCallNowConfirmed.
                new AlertDialog.Builder(getActivity()).setNoTitle()
                    .setMessage(Html.fromHtml(String.format(ColorUtils.getString(R.string.check_if_need_call_default_brand),
                        brand.getInfo().getName())))
                    .setPositiveButton(R.string.call_now, (dialog, which) -> onCallNowConfirmed(dialog, which))
                    .setNegativeButton(R.string.later, null)
                    .setCancelable(false)
                    .show();
            } else {
                // no BA online
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW)
                    .setBaOnline(false)
                    .setBrandId(String.valueOf(brand.getId()))
                    .send();
                new AlertDialog.Builder(activity).setNoTitle()
                    .setMessage(Html.fromHtml(String.format(ColorUtils.getString(R.string.no_beauty_advisors_are_available_now_from_the_specific_brand),
                        brand.getInfo().getName())))
                    .setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null)
                    .setCancelable(false)
                    .show();
            }
        }

        /**
         * Logs the popup choice, then calls the default brand with isDefaultBrand true, so
         * connectCall marks the previous page as the no-online fallback.
         */
        private void onCallNowConfirmed(DialogInterface dialog, int which) {
            // "call default brand BA" event
            new YMKOneToOneCallOtherBAPopupEvent.Builder(YMKOneToOneCallOtherBAPopupEvent.Operation.CALL_NOW)
                .setBrandId(String.valueOf(brand.getId())).send();
            startCall(getActivity(), defaultBrand, true);
        }
    }

}
