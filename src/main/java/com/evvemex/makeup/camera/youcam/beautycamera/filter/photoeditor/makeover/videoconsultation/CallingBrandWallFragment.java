/*
 * Runs the page for calling a one-on-one video consultation and decides whether it shows a call
 * button, a remind-me toggle or an underage page. onCreateView binds the views, onActivityCreated
 * builds the intro video player and loads its cover, and each onResume or swipe refresh runs
 * loadCallInfo again. That method zips server config, server time and the brand list, and
 * onBrandLoaded then sets up credit and shows the page. Network callbacks write brandResult,
 * serverTimeOffset, minAge, minAppVersion, creditBalance and isFreeCall, and the click listeners
 * read them. Pressing call checks network, app version, sign-in or guest status, age, permissions
 * and credit, in that order, before it fetches a call id and starts the meeting.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.clflurry.AnalyticsSettings;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkBA;
import com.torletro.beautycircle.utility.doserver.DoNetworkBrand;
import com.torletro.beautycircle.utility.doserver.DoNetworkCall;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkMisc;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneCallingEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKOneToOneConsultationEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.doserver.OneOnOneRemindService;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.model.MeetingInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.LauncherActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFeatures;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.AppContext;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.permission.PermissionBuilder;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ColorUtils;
import com.pf.common.utility.EventLogger;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NumberUtils;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.Date;

import w.RoundedColorLayout;
import w.dialogs.AlertDialog;
import ycl.livecore.LiveConfig;
import ycl.livecore.LiveOptions;

/**
 * Overrides BaseCallingFragment's loadCredit and markHasBeenSeen, and uses its static requireDone
 * to check reminder results.
 */
public class CallingBrandWallFragment extends BaseCallingFragment {
    private static final String TAG = "CallingBrandWallFragment";

    /**
     * Replaced by onBrandLoaded on each successful load and kept as it was after a failed one.
     * getCoinPerMin and getNoBaPromptText fall back to defaults while it is null.
     */
    private DoNetworkBrand.BrandResult brandResult;
    // Difference between server time and local time, in milliseconds.
    private long serverTimeOffset = 0;
    /**
     * Re-read from AccountManager on each onResume and replaced when loadCredit's query returns a
     * user. A null value sends the call button down the guest or sign-in path, and canCallFree
     * then treats the call as free.
     */
    private UserInfo userInfo;
    /**
     * Sum of the account's credit and timeLimitCoin as longs, or 0 when there is no user or no
     * credit object; for example, credit "30" and timeLimitCoin "20" give 50.
     */
    private long creditBalance;
    /**
     * Balance and the free-call flag are worked out once per fragment instance by loadCallInfo's
     * first success. After that, only loadCredit updates the balance.
     */
    private boolean needsCreditLoad = true;
    /**
     * Once true, loadCredit() skips the balance query and CallNowClickListener skips all credit
     * checks.
     */
    private boolean isFreeCall;
    private TextView promptText;
    private View coinPerMinArea;
    private TextView coinPerMinText;
    private TextView balancePromptText;
    private TextView freePromptText;
    private RoundedColorLayout callButton;
    private TextView noBaPromptText;
    private View remindMeButton;
    private TextView remindMeText;
    private View checkIcon;
    private LivePlayer player;
    /**
     * Lets showBrandPage auto-start the muted intro video only on its first run for this instance,
     * so later refreshes don't restart playback.
     */
    private boolean needsIntroLoad = true;
    private volatile boolean hasBeenSeen;
    /**
     * Holds only the call-title request that showBrandPage adds; the other subscriptions in this
     * class are not tracked here.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private AspectRatioFrameLayout videoFrame;
    private View playButton;
    private ImageView muteButton;
    private ImageView introPreview;
    /**
     * Starts muted. setSoundMuted keeps it in step with the mute icon, and the video click
     * listener passes it to loadIntroVideo so a replay keeps the user's choice.
     */
    private volatile boolean isSoundOff = true;
    private SwipeRefreshLayout refreshLayout;
    /**
     * While true, a new pull-to-refresh only stops the spinner instead of starting a second
     * overlapping load.
     */
    private volatile boolean refreshing = false;
    private View noBrandPage;
    private View underagePage;
    /**
     * Both are taken from server config in resolveBrand; CallNowClickListener compares the user's
     * age and the app version against them.
     */
    private int minAge;
    private String minAppVersion;
    private View statusView;
    /**
     * When the video ends, this brings the cover and play button back and pauses the player so a
     * tap can start it again; the first rendered frame hides both.
     */
    private final LivePlayer.Listener playerListener = new LivePlayer.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // 4: playback ended
            if (playbackState == 4) {
                introPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                player.pause();
            }
        }

        @Override public void onFirstFrameRendered() {
            playButton.setVisibility(View.GONE);
            introPreview.setVisibility(View.GONE);
        }
    };

    @Override
    public void onPause() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onPause");
        super.onPause();
        // Up to API 23 playback is paused in onPause, above that in onStop.
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            handleHidden();
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onStop");
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            handleHidden();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onResume");
        super.onResume();
        // Visibility at resume. markHasBeenSeen can later force this to true.
        hasBeenSeen = getUserVisibleHint();
        Log.d(TAG, "getUserVisibleHint in onResume: " + hasBeenSeen);
        userInfo = AccountManager.getUserInfo();
        // Reloaded on every resume so brand, service hours and balance are current when the user
        // comes back from sign-in, a call or another screen.
        loadCallInfo();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, getClass().getName() + " Lifecycle: onDestroyView");
        super.onDestroyView();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending call-title request. RxJava disposes anything added to a
        // CompositeDisposable after it has been disposed.
        disposables.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the hidden case is handled; becoming visible does not resume playback, and the user
        // has to tap again.
        if (!isVisibleToUser) {
            pausePlayer();
        }
    }

    protected void releasePlayer() {
        pausePlayer();
        // Relies on onActivityCreated having created the player; pausing first leaves the cover
        // and play button in place.
        player.release();
    }

    protected void pausePlayer() {
        // The player is null before onActivityCreated and unprepared until the first play, and in
        // either case there is nothing to pause. Showing the cover and play button lets the user
        // resume with a tap.
        if (player != null && player.isPrepared()) {
            player.pause();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    protected void handleHidden() {
        pausePlayer();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here rather than in onCreateView because it needs the activity; videoFrame from
        // onCreateView is the container it renders into, and statusView shows its status.
        player = LivePlayer.create(getActivity(), videoFrame, playerListener, false, LiveConfig.getDefault());
        player.setStatusEnabled(true);
        player.setStatusView(statusView, LiveOptions.getDefault());
        // The video frame is sized relative to the screen width; smaller without hardware keys.
        final boolean hasSoftKeys = hasSoftNavigationKeys(getActivity());
        if (hasSoftKeys) {
            // Keeps the frame square; on a 1080 px wide screen it becomes 756 px with soft keys
            // and 864 px without.
            videoFrame.getLayoutParams().height = (int) (ColorUtils.getScreenWidth() * 0.7);
            videoFrame.getLayoutParams().width = (int) (ColorUtils.getScreenWidth() * 0.7);
        } else {
            videoFrame.getLayoutParams().height = (int) (ColorUtils.getScreenWidth() * 0.8);
            videoFrame.getLayoutParams().width = (int) (ColorUtils.getScreenWidth() * 0.8);
        }
        videoFrame.requestLayout();
        // This fetch is used only for the cover image; if it fails, onIntroError still makes the
        // frame visible without a cover.
        DoNetworkManager.fetch().toSingle().observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> showIntro(response), error -> onIntroError(error));
        setupRefresh();
    }

    private void showIntro(DoNetworkManager response) throws Exception {
        // Throwing sends a malformed config to the error callback, onIntroError, instead of
        // failing further on.
        if (response == null || response.config == null || response.config.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }

        String introCoverUrl = response.config.misc.introCover;
        String introVideoUrl = response.config.misc.introVideo;
        // A null or empty video URL hides the play and mute buttons.
        loadIntroCover(introCoverUrl, !StringUtils.isEmpty(introVideoUrl));
    }

    private void onIntroError(Throwable error) throws Exception {
        videoFrame.setVisibility(View.VISIBLE);
        Log.d(TAG, error.toString());
    }

    private void loadIntroCover(String introCoverUrl, boolean videoAvailable) {
        // INVISIBLE rather than GONE keeps the buttons' space in the layout.
        playButton.setVisibility(videoAvailable ? View.VISIBLE : View.INVISIBLE);
        muteButton.setVisibility(videoAvailable ? View.VISIBLE : View.INVISIBLE);

        // DiskCacheStrategy.ALL caches both the downloaded data and the decoded image, so later
        // cover loads skip the network.
        GlideImageLoader.with(this)
                .load(introCoverUrl)
                .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable resource, final com.bumptech.glide.request.transition.Transition<? super Drawable> glideAnimation) {
                        introPreview.setImageDrawable(resource);
                        // The frame is made visible both when the image arrives and when Glide
                        // clears the load.
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadCleared(final Drawable placeholder) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every later method uses these view fields without null checks, so none of them may run
        // before this method has returned.
        final View root = inflater.inflate(R.layout.fragment_calling_wall, container, false);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.pullToRefreshLayout);
        callButton = (RoundedColorLayout) root.findViewById(R.id.btnCall);
        promptText = (TextView) root.findViewById(R.id.prompt);
        coinPerMinText = (TextView) root.findViewById(R.id.coinPerMin);
        balancePromptText = (TextView) root.findViewById(R.id.balancePrompt);
        freePromptText = (TextView) root.findViewById(R.id.freePrompt);
        coinPerMinArea = root.findViewById(R.id.coinPerMinArea);
        noBrandPage = root.findViewById(R.id.no_brand_page);
        underagePage = root.findViewById(R.id.underage_page);
        videoFrame = (AspectRatioFrameLayout) root.findViewById(R.id.video_frame);
        playButton = root.findViewById(R.id.btnPlay);
        statusView = root.findViewById(R.id.status_view);
        introPreview = (ImageView) root.findViewById(R.id.introVideoPreview);
        remindMeButton = root.findViewById(R.id.btnRemindMe);
        noBaPromptText = (TextView) root.findViewById(R.id.noBAPrompt);
        remindMeText = (TextView) root.findViewById(R.id.textRemindMe);
        checkIcon = root.findViewById(R.id.iconCheck);
        muteButton = (ImageView) root.findViewById(R.id.btnMute);

        // The frame, the play button and the cover all share one listener, so a tap anywhere on
        // the intro area behaves the same.
        videoFrame.setOnClickListener(videoClickListener);
        playButton.setOnClickListener(videoClickListener);
        introPreview.setOnClickListener(videoClickListener);
        muteButton.setOnClickListener(muteClickListener);
        return root;
    }

    final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (getActivity() == null) {
                return;
            }

            // If the player is not prepared, the video is fetched and played. If it is prepared
            // but reports a duration of 0, the video is reloaded when the network is up and an
            // error dialog is shown otherwise. Any other state ignores the tap.
            if (!player.isPrepared()) {
                loadIntroVideo(isSoundOff);
            } else if (player.getPlayerControl().getDuration() == 0) {
                if (YMKNetworkAPI.isNetworkAvailable()) {
                    loadIntroVideo(isSoundOff);
                } else {
                    VideoConsultationUtility.showErrorDialog(getActivity(), null);
                }
            }
        }
    };

    final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (player == null) {
                return;
            }
            // The mute toggle works only while the video is playing, so taps on a paused or
            // unprepared player leave both the icon and the player unchanged.
            if (!player.isPrepared() || !player.getPlayerControl().isPlaying()) {
                return;
            }
            // The field and icon flip first, and then the player gets the new value, so all three
            // agree.
            setSoundMuted(!isSoundOff);
            player.setMuted(isSoundOff);
        }
    };

    private void setSoundMuted(boolean mute) {
        isSoundOff = mute;
        muteButton.setImageResource(mute ? R.drawable.btn_1on1_intro_video_sound_off : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void setupRefresh() {
        if (refreshLayout != null) {
            // Passing the same color four times gives the spinner a single color.
            refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style, R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        onRefresh();
    };

    private void onRefresh() {
        // A pull while a load is in flight just clears the spinner; otherwise it starts a full
        // reload.
        if (!isRefreshing()) {
            loadCallInfo();
        } else {
            setRefreshing(false);
        }
    }

    protected boolean isRefreshing() {
        return refreshing;
    }

    protected void setRefreshing(final boolean isRefreshing) {
        this.refreshing = isRefreshing;
        // Only false is pushed to the widget; SwipeRefreshLayout shows the spinner on its own
        // during a user pull, and a load started from onResume shows none.
        if (!this.refreshing) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Given to AccountManager.signIn by the call button. Once signed in, a missing user id or a
     * non-null isBA result sends the user to the launcher, and a null result reloads the call
     * info.
     */
    private final AccountManager.AccountListener loginListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountReady(final String newAccountKey) {
            final Long userId = AccountManager.getUserId();
            if (userId == null) {
                goToLauncher();
                return;
            }

            DoNetworkBA.isBA(userId).done(new PromisedTask.SimpleCallback() {
                @Override
                protected void onDone(Object rawResult) {
                    handleBaResult((DoNetworkBA.Result<DoNetworkBA.IsBAResult>) rawResult);
                }
                protected void handleBaResult(final DoNetworkBA.Result<DoNetworkBA.IsBAResult> baResult) {
                    if (baResult != null && baResult.getResult() != null) {
                        goToLauncher();
                    } else {
                        loadCallInfo();
                    }
                }

                @Override
                protected void onError(PromisedTask.TaskError error) {
                    DoNetworkManager.getLog().e(TAG, "[onError]isBA:" + error);
                    if (getActivity() != null) {
                        // Dismissing the error dialog also leads to the launcher, so a failed
                        // lookup never leaves the user on this page.
                        VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> onBaErrorDismiss(dialog ,which));
                    }
                }
                private void onBaErrorDismiss(DialogInterface dialog, int which) {
                    goToLauncher();
                }
            });
        }

        // Cancel and failure leave the user on this page unchanged.
        @Override
        public void onCancel() {

        }

        @Override
        public void onFail() {

        }
    };

    private void goToLauncher() {
        if (getActivity() == null) {
            return;
        }
        final Intent intent = new Intent(getActivity(), LauncherActivity.class);
        startActivity(intent);
        // Finishing the host activity means Back does not return to this page.
        getActivity().finish();
    }

    private void startCall(final UserInfo userInfo) {
        final Activity activity = getActivity();
        if (activity != null) {
            // The call-id response also carries a guest id and token, which onCallIdReceived uses
            // when there is no signed-in user; errors are only logged.
            DoNetworkCall.getCallId().toSingle().observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onCallIdReceived(activity, userInfo, result), RxSchedulers.ERROR_LOGGER);
        }
    }

    private void onCallIdReceived(final Activity activity, final UserInfo userInfo, DoNetworkCall.GetCallIdResponse result) throws Exception {
        YMKOneToOneCallingEvent.previousPage = YMKOneToOneCallingEvent.PreviousPage.ONE_TO_ONE.name;
        // A caller counts as a guest only when no user is signed in and the server returned a
        // guest id other than -1 together with a non-empty guest token.
        final boolean isGuest = userInfo == null && result != null && result.getGuestId() != -1 && !StringUtils.isEmpty(result.getGuestToken());
        // By operator precedence, this reads as (not guest and no user) or empty call id; either
        // case shows a toast and starts no meeting.
        if (!isGuest && userInfo == null || StringUtils.isEmpty(result.getCallId())) {
            ToastUtils.show("Something wrong. !isGuest && userInfo == null");
            return;
        }
        // A guest uses the server's guest id, guest token and the localized guest name; a
        // signed-in user uses their own id, account token and display name. The brand id and
        // isFreeCall are carried over from this fragment.
        final MeetingInfo meetingInfo =
            new MeetingInfo.Builder()
                .setCallId(result.getCallId())
                .setGuest(isGuest)
                .setBA(false)
                .setUserId(isGuest ? result.getGuestId() : userInfo.id)
                .setAccountToken(isGuest ? result.getGuestToken() : AccountManager.getAccountToken())
                .setDisplayName(isGuest ? AppContext.get().getString(R.string.guest_caller) : userInfo.displayName)
                .setBrandId(String.valueOf(brandResult.getBrandId()))
                .setInitialState(0)
                .setFreeCall(isFreeCall)
                .build();
        VideoConsultationUtility.startMeeting(getActivity(), meetingInfo, false);
        // Finishes the activity captured before the request, not a fresh getActivity(), so the
        // page closes behind the meeting.
        activity.finish();
    }

    private void showUnderagePage() {
        // loadCallInfo returns early while this page is visible, and pull-to-refresh is turned
        // off, so the underage page stays for the rest of this view's life.
        refreshLayout.setEnabled(false);
        underagePage.setVisibility(View.VISIBLE);
        noBrandPage.setVisibility(View.GONE);

        View launchCamBtn = underagePage.findViewById(R.id.launcherMakeupCamBtn);
        if (launchCamBtn != null) {
            launchCamBtn.setOnClickListener(new View.OnClickListener() {
                private PermissionBuilder buildCameraPermission(final Activity act) {
                    ActivityIntentSource.mark(act);
                    return PermissionHelper.builder(act, R.string.permission_camera_fail)
                                                 .required(CameraCtrl.getRequiredPermissions())
                                                 .optional(CameraCtrl.getOptionalPermissions())
                                                 .build();
                }

                @Override
                public void onClick(View widget) {
                    if (ActivityChecker.isAlive(getActivity())) {
                        final PermissionBuilder builder = buildCameraPermission(getActivity());
                        builder.request()
                               .subscribe(new PermissionBuilder.InvokeAction(builder, 1) {
                                   @Override
                                   public void onInvoke() {
                                       CameraCtrl.onPermissionsGranted(getActivity(), builder);
                                       ActivityNavigator.openCamera(getActivity());
                                   }
                               }, RxSchedulers.ERROR_LOGGER);
                    }
                }
            });
        }

        TextView brwoseHotTrendBtn = (TextView) underagePage.findViewById(R.id.btn_browse_hot_trend);
        if (brwoseHotTrendBtn != null) {
            // Appends a non-breaking space and a '>' entity after the localized label.
            brwoseHotTrendBtn.setText(Html.fromHtml(ColorUtils.getString(R.string.underage_browse_hot_trend_btn) + "&nbsp" + "&gt"));
            brwoseHotTrendBtn.setOnClickListener(view -> openHotTrend(view));
        }
    }

    private void openHotTrend(View view) {
        if (ActivityChecker.isAlive(getActivity())) {
            Intent intent = new Intent(Globals.getInstance().getApplicationContext(), LauncherActivity.class);
            // Opens the launcher on its search tab and finishes this activity, so Back does not
            // return here.
            intent.putExtra("TabPage", MainActivity.TabPage.SEARCH);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void loadCallInfo() {
        // Skips all loading once the underage page is shown.
        if (underagePage.getVisibility() == View.VISIBLE) {
            return;
        }
        // The flag is set before the checks, and every early exit clears it again so later pulls
        // are not swallowed by onRefresh.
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

        // The three requests run in parallel; zip emits only when all of them succeed, and any
        // failure goes to onBrandLoadError.
        Single.zip(
            DoNetworkManager.fetch().toSingle(),
            DoNetworkMisc.getServerTime().toSingle(),
            DoNetworkBrand.listBrands(AccountManager.getCountry(), 0, 1).toSingle(),
            (serverInfo, serverTime, brandResults) -> {
                return resolveBrand(serverInfo, serverTime, brandResults);
            })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(result -> onBrandLoaded(result), error -> onBrandLoadError(error));
    }
    private DoNetworkBrand.BrandResult resolveBrand(DoNetworkManager serverInfo, DoNetworkMisc.ServerTime serverTime, DoNetworkBrand.ListBrandResult brandResults) throws Exception {
        // For example, a server time of 1,000,500 against a local 1,000,000 gives +500 ms, which
        // showBrandPage adds to the local clock. It is stored before the support check, so it is
        // kept even when that check fails.
        serverTimeOffset = serverTime.getTime() - System.currentTimeMillis();
        if (!isOneOnOneSupported(serverInfo)) {
            // handleInitError uses the IllegalStateException type to choose the not-supported
            // dialog; other exceptions get only the retry dialog.
            throw new IllegalStateException("1 on 1 not supported");
        }
        minAppVersion = serverInfo.config.misc.appVer.minimum;
        minAge = serverInfo.config.misc.minAge;
        // A default brand must exist even when the list is non-empty; the first listed brand is
        // preferred, and the default is used only for an empty list.
        if (brandResults == null || brandResults.getDefaultBrand() == null) {
            throw new IllegalArgumentException("ListBrandResult is null");
        }
        if (!CollectionUtils2.isEmpty(brandResults.getBrands())) {
            return brandResults.getBrands().get(0);
        } else {
            return brandResults.getDefaultBrand();
        }
    }

    private void onBrandLoaded(DoNetworkBrand.BrandResult brandResult) throws Exception {
        setRefreshing(false);
        this.brandResult = brandResult;
        if (getActivity() == null) {
            return;
        }

        if (this.brandResult == null) {
            showBrandPage(false);
            VideoConsultationUtility.showErrorDialog(getActivity(), null);
        } else {
            // Order matters: loadCredit(boolean) sets isFreeCall, which is free when the brand
            // charges 0 coins per minute or a test config forces it, and loadCredit() checks that
            // flag before querying. The query is async, so showBrandPage's balance prompt uses the
            // value computed so far, and the later result updates only creditBalance, not the
            // text.
            loadCredit(this.brandResult.getCoinPerMin() == 0);
            loadCredit();
            // The argument is true only when the brand reports at least one online advisor;
            // showCallButton enables the call button only in that case.
            showBrandPage(this.brandResult.getOnlineBACount() > 0);
        }
    }

    private void onBrandLoadError(Throwable error) throws Exception {
        setRefreshing(false);
        handleInitError(error);
    }

    private static boolean isOneOnOneSupported(final DoNetworkManager serverInfo) {
        // An empty minimum version, consultation being disabled in config, or a device without
        // support all count as not supported.
        return serverInfo != null &&
            serverInfo.config != null &&
            serverInfo.config.misc != null &&
            serverInfo.config.misc.appVer != null &&
            !TextUtils.isEmpty(serverInfo.config.misc.appVer.minimum) &&
            serverInfo.config.enableConsult &&
            CameraFeatures.isOneOnOneSupported();
    }

    private static void showNotSupportedDialog(final Activity activity) {
        if (PermissionChecker.check(activity).pass()) {
            new AlertDialog.Builder(activity)
                .setNoTitle()
                .setMessage(R.string.not_support_video_consultation)
                .setPositiveButton(R.string.dialog_Ok,
                    (dialog, which) -> onNotSupportedDismiss(activity, dialog, which))
                .show();
        }
    }

    private static void onNotSupportedDismiss(Activity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Confirming leaves the whole flow: it goes to home and finishes the activity.
        ActivityNavigator.navigateToHome(activity);
        activity.finish();
    }

    private void handleInitError(Throwable error) {
        if (getActivity() == null) {
            return;
        }
        // Every error, including the not-supported case, still shows the page and posts the retry
        // dialog to the main thread.
        if (error instanceof IllegalStateException) {
            showNotSupportedDialog(getActivity());
        }
        DoNetworkManager.getLog().e(TAG, "[onError] initUI listBrands: " + error);
        showBrandPage(false);
        Globals.runOnMainThread(() -> showRetryDialog());
     }

    private void showRetryDialog() {
        VideoConsultationUtility.showErrorDialog(getActivity(), null);
    }

    private void loadCredit(boolean isFreeBrand) {
        if (needsCreditLoad) {
            needsCreditLoad = false;
            // For example, credit "30" and timeLimitCoin "20" give a balance of 50; with no user
            // or no credit object the balance is 0.
            creditBalance = userInfo != null && userInfo.credit != null ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
            isFreeCall = isFreeBrand || TestConfigHelper.getInstance().isFreeCallForced();
        }
    }

    @Override
    public void loadCredit() {
        final Long userId = AccountManager.getUserId();
        // With no signed-in user, or a free call, the balance does not matter, so no query is
        // made.
        if (userId == null || isFreeCall) {
            return;
        }
        final String accountKey = AccountManager.getAccountToken();
        NetworkUser.queryUserInfo(userId, userId, accountKey)
            .done(new PromisedTask.SimpleCallback() {
                @Override
                protected void onDone(Object rawResult) {
                    onUserInfoLoaded((UserInfo) rawResult);
                }

                protected void onUserInfoLoaded(final UserInfo updatedUserInfo) {
                    if (updatedUserInfo != null) {
                        userInfo = updatedUserInfo;
                        // The fresh user is saved back to AccountManager and the balance is
                        // recomputed; only onDone is handled, so a failed query leaves the old
                        // balance.
                        AccountManager.setUserInfo(accountKey, userInfo, false);
                        creditBalance = userInfo.credit != null ? NumberUtils.toLong(userInfo.credit.credit) + NumberUtils.toLong(userInfo.credit.timeLimitCoin) : 0;
                    }
                }
            });
    }

    @Override
    public void markHasBeenSeen() {
        Log.d(TAG, "Set hasBeenSeen true");
        hasBeenSeen = true;
    }

    private void showBrandPage(boolean isFreeBrand) {
        if (getActivity() == null) {
            return;
        }
        noBrandPage.setVisibility(View.VISIBLE);
        // Only the first page display auto-plays the intro video, muted.
        if (needsIntroLoad) {
            needsIntroLoad = false;
            loadIntroVideo(true);
        }
        // Service hours are checked against the server-corrected clock. With no brand, or outside
        // those hours, the page shows the remind-me controls instead of the call button.
        if (brandResult != null && VideoConsultationUtility.isInServiceTime(brandResult.getServiceHours(), System.currentTimeMillis() + serverTimeOffset)) {
            showCallButton(isFreeBrand);
        } else {
            showRemindMe();
        }
        // The title is fetched again on every display, and extractCallTitle's exception drives the
        // bundled-prompt fallback in onCallTitleError.
        disposables.add(
            DoNetworkMisc.getServerTexts(Collections.singletonList(DoNetworkMisc.KeyOfServerTexts.CALL_PAGE_TITLE), LocaleUtils.getLocale())
                .toSingle()
                .map(results -> extractCallTitle(results))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    s -> setCallTitle(s),
                    error -> onCallTitleError(error)
                )
        );
    }

    private static String extractCallTitle(DoNetworkMisc.ServerTexts results) throws Exception {
        // A missing, empty or blank first text is turned into an error so that the subscriber
        // falls back to the local prompt.
        if (results == null ||
            CollectionUtils2.isEmpty(results.getTexts()) ||
            TextUtils.isEmpty(results.getTexts().get(0).getText())) {
            throw new IllegalArgumentException("theCallPageTitleFromServer is empty");
        }
        return results.getTexts().get(0).getText();
    }

    private void setCallTitle(String s) throws Exception {
        Log.d(TAG, "theCallPageTitleFromServer: " + s);
        promptText.setText(s);
    }

    private void onCallTitleError(Throwable error) throws Exception {
        Log.e(TAG, "Something wrong when getServerText", error);
        promptText.setText(Html.fromHtml(ColorUtils.getString(R.string.video_chat_free_prompt_bold)));
    }

    private CharSequence getNoBaPromptText() {
        String note = null;
        if (brandResult != null) {
            note = brandResult.getNote();
        }
        // With a note, the result is the no-advisor prompt, a newline and the note; without one,
        // it is the prompt alone.
        return getString(R.string.no_ba_prompt) + (note == null ? "" : "\n" + note);
    }

    private int getCoinPerMin() {
        return brandResult != null ? brandResult.getCoinPerMin() : 0;
    }

    private boolean canCallFree() {
        // A call counts as free when it is flagged free, the brand charges 0 coins, or there is no
        // signed-in user, which is the guest path; in all three cases no balance is shown.
        return isFreeCall || getCoinPerMin() == 0 || userInfo == null;
    }

    private void showCallButton(boolean isFreeBrand) {
        coinPerMinText.setText(String.format(getString(R.string.coin_per_min), String.valueOf(getCoinPerMin())));
        noBaPromptText.setVisibility(View.GONE);
        remindMeButton.setVisibility(View.GONE);
        callButton.setVisibility(View.VISIBLE);
        // True only when advisors are online; the click listener captures the coin rate that
        // applies at this moment.
        if (isFreeBrand) {
            callButton.setEnabled(true);
            callButton.setColor(getResources().getColor(R.color.receive_call_btn_background));
            callButton.setOnClickListener(new CallNowClickListener(getCoinPerMin()));
            if (canCallFree()) {
                coinPerMinArea.setVisibility(View.GONE);
                balancePromptText.setVisibility(View.GONE);
                freePromptText.setVisibility(View.VISIBLE);
            } else {
                // Minutes come from integer division: a balance of 95 at 10 coins per minute shows
                // "9". canCallFree being false means the rate is not 0 here, so the division is
                // safe.
                String balancePrompt = String.format(getString(R.string.your_call_minutes_available_without_balance), String.valueOf(creditBalance / getCoinPerMin()));
                balancePromptText.setText(balancePrompt);
                coinPerMinArea.setVisibility(View.VISIBLE);
                balancePromptText.setVisibility(View.VISIBLE);
                freePromptText.setVisibility(View.GONE);
            }
        } else {
            // With no advisor online, the button is greyed and disabled and the no-advisor message
            // replaces the balance prompt.
            callButton.setEnabled(false);
            callButton.setColor(getResources().getColor(R.color.call_btn_disable_background));
            coinPerMinArea.setVisibility(View.GONE);
            freePromptText.setVisibility(View.GONE);
            balancePromptText.setText(R.string.no_beauty_advisors_are_available_now);
            balancePromptText.setVisibility(View.VISIBLE);
        }
    }

    private void showRemindMe() {
        noBaPromptText.setVisibility(View.VISIBLE);
        remindMeButton.setVisibility(View.VISIBLE);
        callButton.setVisibility(View.GONE);
        balancePromptText.setVisibility(View.GONE);
        freePromptText.setVisibility(View.GONE);
        coinPerMinArea.setVisibility(View.GONE);
        noBaPromptText.setText(getNoBaPromptText());
        // A reminder that is already set shows as a half-faded button with the check icon. A new
        // listener is attached on each display, which also resets its busy flag.
        remindMeButton.setAlpha(OneOnOneRemindService.isEnabled() ? 0.5F : 1.0F);
        remindMeText.setText(OneOnOneRemindService.isEnabled() ?
                R.string.you_have_set_up_a_reminder :
                R.string.remind_me_when_service_hours_begin);
        checkIcon.setVisibility(!OneOnOneRemindService.isEnabled() ? View.GONE : View.VISIBLE);
        remindMeButton.setOnClickListener(new RemindMeClickListener());
    }

    /**
     * Holds the coin rate from the moment the button was set up, so a later refresh does not
     * change what an existing listener charges against.
     */
    private class CallNowClickListener implements View.OnClickListener {
        private final int coins;

        CallNowClickListener(int coins) {
            this.coins = coins;
        }

        @Override
        public void onClick(final View view) {
            // The analytics events are sent before any check, so every tap is counted, even one
            // that leads nowhere.
            EventLogger.getInstance().logEvent("BA1on1_call_now_click");
            EventLogger.getInstance();
            EventLogger.logKpi("BA11");
            new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CALL_NOW).send();
            if (getActivity() == null) {
                return;
            }
            // The checks run in a fixed order: network first, then the minimum app version from
            // config, then the signed-in or guest path.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
            } else if (VideoConsultationUtility.needsUpdate((CharSequence) minAppVersion)) {
                VideoConsultationUtility.showUpdateDialog(getActivity(), null);
            } else if (userInfo != null) {
                // Signed-in users younger than the server's minimum age get a message dialog and
                // cannot call.
                if (AccountManager.getAge(new Date()) < minAge) {
                    VideoConsultationUtility.showMessageDialog(getActivity(), String.format(getString(R.string.min_age_prompt), minAge), null);
                } else {
                    final PermissionBuilder builder = VideoConsultationUtility.permissionBuilder(getActivity()).build();
                    builder.request()
                        .subscribe(new PermissionBuilder.PermissionGrantedAction(builder) {
                            @Override public void onGranted() {
                                // If the balance is below one minute's cost, the
                                // insufficient-credit dialog is shown. Under five minutes, for
                                // example a balance of 40 at 10 coins, a low-credit dialog appears
                                // and its confirm button starts the call. A balance of 60 starts
                                // the call directly.
                                if (coins == 0 || isFreeCall) {
                                    startCall(userInfo);
                                } else {
                                    if (creditBalance < coins) {
                                        VideoConsultationUtility.showInsufficientCreditDialog(getActivity(), null, null);
                                    } else if (creditBalance / coins < 5) {
                                        VideoConsultationUtility.showLowCreditDialog(getActivity(), null, (dialog, which) -> onCallConfirmed(dialog, which), creditBalance, coins);
                                    } else {
                                        startCall(userInfo);
                                    }
                                }
                            }
                            private void onCallConfirmed(DialogInterface dialog, int which) {
                                startCall(userInfo);
                            }
                        }, RxSchedulers.ERROR_LOGGER);
                }
            } else {
                // With guest calls enabled, confirming age requests permissions and then calls
                // with no user, so the server's guest id is used. Declining switches to the
                // underage page. With guest calls disabled, the user is sent to sign in with
                // loginListener.
                if (VideoConsultationUtility.isGuestCallEnabled()) {
                    VideoConsultationUtility.showAgeConfirmDialog(getActivity(), () -> startPaidCall(), () -> refreshUnderagePage());
                } else {
                    AnalyticsSettings.signInSource = "1to1_call_limit";
                    AccountManager.signIn(new AccountManager.SignInRequest.Builder(getActivity(), loginListener)
                            .setTitle(getString(R.string.user_main_register_title))
                            .setDescription(getString(R.string.user_main_register_desc))
                            .build());
                }
            }
        }
        private void startPaidCall() {
            final Activity activity = getActivity();
            final PermissionBuilder builder = VideoConsultationUtility.permissionBuilder(activity).build();
            builder.request().subscribe(new PermissionBuilder.PermissionGrantedAction(builder) {
                @Override public void onGranted() {
                    startCall(null);
                }
            }, RxSchedulers.ERROR_LOGGER);
        }

        private void refreshUnderagePage() {
            showUnderagePage();
        }
    }

    /**
     * busy blocks overlapping toggles. It is cleared only when the result or error dialog is
     * dismissed, or by a new listener that showRemindMe attaches.
     */
    public class RemindMeClickListener implements View.OnClickListener {
        private boolean busy;
        private boolean remind;

        @Override public void onClick(final View view) {
            // The pipeline reads the current reminder state, requests the opposite, checks that
            // the service now matches, and defaults to false when the check filters the result
            // out. The request is subscribed on the io scheduler, and UI updates happen on the
            // main thread.
            Single.just(Boolean.valueOf(OneOnOneRemindService.isEnabled()))
                .flatMap((Function<Boolean, SingleSource<Boolean>>) status -> (SingleSource<Boolean>) requestReminderChange(status))
                .filter((Predicate<Boolean>) done -> isReminderChangeApplied(done))
                .toSingle(Boolean.valueOf(false))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    action -> {
                        onReminderChanged(action);
                    },
                    error -> onReminderError(error)
                );
        }

        private SingleSource requestReminderChange(Boolean action) throws Exception {
            // A tap while busy yields false, which reaches onReminderChanged and changes nothing.
            if (busy) {
                return Single.just(Boolean.valueOf(false));
            }
            busy = true;
            // The new target is the inverse of the current state: tapping while a reminder is set
            // cancels it.
            remind = !action;
            if (remind) {
                EventLogger.getInstance().logEvent("BA1on1_remind_me_click");
                EventLogger.getInstance();
                EventLogger.logKpi("BA11");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.REMIND_ME).send();
                return OneOnOneRemindService.register(String.valueOf(brandResult.getBrandId())).map(BaseCallingFragment::requireDone);
            } else {
                EventLogger.getInstance().logEvent("BA1on1_cancel_reminder_click");
                new YMKOneToOneConsultationEvent.Builder(YMKOneToOneConsultationEvent.Operation.CANCEL_REMINDER).send();
                return OneOnOneRemindService.unregister(String.valueOf(brandResult.getBrandId())).map(BaseCallingFragment::requireDone);
            }
        }

        private boolean isReminderChangeApplied(Boolean done) throws Exception {
            if (done) {
                // After a successful call, the service's state must equal the requested one; a
                // mismatch throws so the error dialog is shown instead of a misleading
                // confirmation.
                if (remind != OneOnOneRemindService.isEnabled()) {
                    throw new IllegalStateException("The action result not meets the expectation.");
                }
                return remind == OneOnOneRemindService.isEnabled();
            }
            return false;
        }

        private void onReminderChanged(Boolean action) throws Exception {
            if (action) {
                // The button, text and check icon are updated from the requested state, and then a
                // confirmation dialog opens whose OK button clears busy.
                remindMeButton.setAlpha(remind ? 0.5F : 1.0F);
                remindMeText.setText(remind ?
                        R.string.you_have_set_up_a_reminder :
                        R.string.remind_me_when_service_hours_begin);
                checkIcon.setVisibility(remind ? View.VISIBLE : View.GONE);
                showReminderDialog(remind, (dialog, which) -> onReminderDialogClosed(dialog, which));
            }
        }
        private void onReminderDialogClosed(DialogInterface dialog, int which) {
            busy = false;
        }

        private void onReminderError(Throwable error) throws Exception {
            Log.d(TAG, "Click Remind Me button fail, throwable: " + error);
            VideoConsultationUtility.showErrorDialog(getActivity(), (dialog, which) -> onReminderDialogConfirmed(dialog, which));
        }

        private void onReminderDialogConfirmed(DialogInterface dialog, int which) {
            busy = false;
        }
    }

    public void showReminderDialog(boolean isRemindEnable, DialogInterface.OnClickListener buttonHandler) {
        if (getActivity() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Only registration gets a title. The dialog cannot be cancelled, so busy is cleared
            // only through its button.
            if (isRemindEnable) {
                builder.setTitle(R.string.reminded_register_title);
            } else {
                builder.setNoTitle();
            }
            builder.setMessage(isRemindEnable ? R.string.reminded_register_prompt : R.string.reminded_unregister_prompt)
                   .setPositiveButton(R.string.dialog_Ok, buttonHandler)
                   .setCancelable(false)
                   .show();
        }
    }

    /**
     * Server config is fetched again on each play request, so the video URL is current; failures
     * are only logged.
     */
    private void loadIntroVideo(final boolean isSoundMuted) {
        DoNetworkManager.fetch().toSingle().observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> playIntro(isSoundMuted, response),
                    error -> logError(error)
                );
    }

    private void playIntro(boolean isSoundMuted, DoNetworkManager response ) throws Exception {
        if (response == null || response.config == null || response.config.misc == null) {
            return;
        }
        String introVideoUrl = response.config.misc.introVideo;
        String introCoverUrl = response.config.misc.introCover;

        // Loads the cover here if none is shown yet, for example when the first config fetch in
        // onActivityCreated failed.
        if (introPreview.getDrawable() == null && introCoverUrl != null) {
            loadIntroCover(introCoverUrl, introVideoUrl != null);
        }

        if (introVideoUrl != null) {
            final Uri uri = Uri.parse(introVideoUrl);
            // ExoPlayer's Util.inferContentType picks the stream type from the file extension of
            // the last path segment, for example HLS for a name ending in ".m3u8".
            final String path = uri.getLastPathSegment();
            final int contentType = Util.inferContentType(path);
            playVideo(uri, contentType, isSoundMuted);
        }
    }

    private static void logError(Throwable error) throws Exception {
        Log.d(TAG, error.toString());
    }

    private void playVideo(Uri uri, int contentType, boolean isSoundMuted) {
        final FragmentActivity activity = getActivity();
        if (ActivityChecker.check(activity).pass()) {
            // Plays only while the activity passes ActivityChecker, and then sets the player and
            // the mute icon to the same mute state.
            player.play(activity, true, uri, contentType, LivePlayer.VideoControlMode.NORMAL);
            player.setMuted(isSoundMuted);
            setSoundMuted(isSoundMuted);
        }
    }

    private static boolean hasSoftNavigationKeys(Context context) {
        final boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        // A device is treated as having on-screen navigation only when it has neither a permanent
        // menu key nor a hardware back key.
        return !hasMenuKey && !hasBackKey;
    }
}
