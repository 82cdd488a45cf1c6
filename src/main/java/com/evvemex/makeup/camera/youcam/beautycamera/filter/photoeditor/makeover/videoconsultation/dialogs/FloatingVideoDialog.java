/*
 * A non-cancelable dialog shows an intro cover image and plays an intro video in a LivePlayer,
 * with both URLs read from the config returned by DoNetworkManager.fetch(). On creation it
 * subscribes to that fetch twice: one result loads only the cover, and the other sets up muted
 * playback. Taps on the frame, the play button or the preview pause or resume a prepared player,
 * or fetch again and start playback with the current mute state. The mute button works only while
 * the video plays. Dismissing stops and releases the player, disposes any pending subscriptions
 * and runs the callback supplied to the Builder.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.exoplayer2.ui.LivePlayer;
import ycl.livecore.LiveConfig;
import ycl.livecore.LiveOptions;
import w.dialogs.BaseDialog;
import w.utility.WindowStyleUtility;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

public final class FloatingVideoDialog extends BaseDialog {

    /**
     * Used only for the Glide cover load; playback and click handling look the activity up again
     * through getActivity().
     */
    private final Activity activity;
    private final Runnable dismissCallback;
    private AspectRatioFrameLayout videoFrame;
    private LivePlayer livePlayer;
    private ImageView muteButton;
    private View playButton;
    private ImageView introPreview;
    /**
     * Mirrors the player's mute state and drives the mute icon. It starts true, so a later tap on
     * an unprepared player reloads the intro muted unless the user has already unmuted.
     */
    private volatile boolean muted = true;

    /**
     * Holds the fetch subscriptions so dismiss can drop results that are still pending; otherwise
     * their handlers would touch views after the dialog is gone.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private FloatingVideoDialog(Builder builder) {
        super(builder.activity, builder.layoutRes);
        activity = builder.activity;
        dismissCallback = builder.dismissCallback;
        // Back presses and outside taps do not close the dialog; the close button calls dismiss.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        // Applies the immersive window style once the dialog window is attached.
        WindowStyleUtility.setImmersive(getWindow());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The player is stopped and released first, then pending fetch results are disposed, and
        // only then is the owner's callback run.
        stopPlayback();
        disposables.dispose();
        dismissCallback.run();
        VideoConsultationUtility.Logger.info("VideoFloatingDialog", "VideoFloatingDialog dismiss.");
    }

    private void initViews() {
        videoFrame = findViewById(R.id.video_frame);
        playButton = findViewById(R.id.btnPlay);
        introPreview = findViewById(R.id.introVideoPreview);
        muteButton = findViewById(R.id.btnMute);
        View loadingAnimationView = findViewById(R.id.status_view);
        View closeButton = findViewById(R.id.btnDismiss);

        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        introPreview.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);
        closeButton.setOnClickListener(this::onCloseClick);

        // The built-in controller is hidden because this dialog's own play, mute and close views
        // drive playback; the status view shows loading progress.
        livePlayer = LivePlayer.create(getActivity(), videoFrame, playerListener, false, LiveConfig.getDefault());
        livePlayer.setControllerHidden(true);
        livePlayer.setStatusView(loadingAnimationView, LiveOptions.getDefault());

        // This subscription only loads the cover, or makes the frame visible on error. The
        // loadIntro call below makes a second subscription that starts the video muted.
        disposables.add(DoNetworkManager.fetch().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleIntroResponse, this::onIntroError));
        loadIntro(true);
    }

    private void onCloseClick(View ignore) {
        dismiss();
    }

    private void handleIntroResponse(DoNetworkManager doNetworkManager) throws Exception {
        // A response without its misc block is passed to onIntroError as an error here, while
        // setupIntro just returns for it.
        if (doNetworkManager == null || doNetworkManager.config == null || doNetworkManager.config.misc == null) {
            onIntroError(new IllegalArgumentException("The response is null"));
            return;
        }
        // The cover URL is taken from the same misc block that setupIntro reads.
        loadCover(doNetworkManager.config.misc.introCover);
    }

    private void onIntroError(Throwable e) throws Exception {
        // The video frame is made visible even when no cover arrives, so the dialog still shows
        // its player area.
        videoFrame.setVisibility(View.VISIBLE);
        Log.error("VideoFloatingDialog", e.toString());
    }

    /**
     * Each call adds a new subscription to the shared disposable set, so repeated taps on an
     * unprepared player each fetch again.
     */
    private void loadIntro(boolean isMute) {
        disposables.add(DoNetworkManager.fetch().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(doNetworkManager -> {
                    setupIntro(isMute, doNetworkManager);
                }, FloatingVideoDialog::logError));
    }

    private void setupIntro(boolean isMute, DoNetworkManager doNetworkManager) throws Exception {
        if (doNetworkManager == null || doNetworkManager.config == null || doNetworkManager.config.misc == null) {
            return;
        }
        final String introVideo = doNetworkManager.config.misc.introVideo;
        final String introCover = doNetworkManager.config.misc.introCover;
        // The cover loads only when the preview has no drawable yet and introCover is non-empty.
        // For example, with no drawable and a non-empty cover the test is !(false || false), which
        // is true, so it loads; once the other subscription has set the image, it is skipped.
        if (!(introPreview.getDrawable() != null || StringUtils.isEmpty(introCover))) {
            loadCover(introCover);
        }

        // Only a non-null URL is played. The content type is inferred from the last path segment;
        // for example, a name ending in .m3u8 maps to HLS.
        if (introVideo != null) {
            final Uri uri = Uri.parse(introVideo);
            final int contentType = Util.inferContentType(uri.getLastPathSegment());
            playVideo(uri, contentType, isMute);
        }
    }

    private static void logError(Throwable e) throws Exception {
        Log.error("VideoFloatingDialog", e.toString());
    }

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click is ignored when the dialog has no activity.
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (!YMKNetworkAPI.isNetworkAvailable()) {
                // Without a network the no-network dialog is shown, and the player is left as it
                // is.
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
            } else if (livePlayer.isPrepared()) {
                // Toggle between pause and resume once the video is loaded
                if (livePlayer.getPlayerControl().getDuration() == 0 || livePlayer.getPlayerControl().isPlaying()) {
                    // A duration of 0 is handled like the playing case, so the tap pauses rather
                    // than resumes.
                    livePlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    livePlayer.resume();
                    playButton.setVisibility(View.GONE);
                    introPreview.setVisibility(View.GONE);
                }
            } else {
                // The player is not prepared yet, so the intro is fetched again and played with
                // the current mute state.
                loadIntro(muted);
            }
        }
    };

    private final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (livePlayer == null) {
                return;
            }
            // Mute toggles only while a prepared player is playing; taps while paused or loading
            // are ignored. The field is flipped first and then applied to the player.
            if (livePlayer.isPrepared() && livePlayer.getPlayerControl().isPlaying()) {
                setMuted(!muted);
                livePlayer.setMuted(muted);
            }
        }
    };

    /**
     * Loads the cover with every Glide disk-cache strategy. The ready, cleared and failed outcomes
     * all make the video frame visible; only the ready outcome sets the image.
     */
    private void loadCover(String path) {
        GlideImageLoader.with(activity)
                .load(path)
                .apply(com.bumptech.glide.request.RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(new CustomViewTarget<ImageView, Drawable>(introPreview) {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        introPreview.setImageDrawable(resource);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        introPreview.setImageDrawable(null);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void playVideo(final Uri uri, int contentType, boolean isMute) {
        Activity activity = getActivity();
        // Playback starts only when the activity check passes; otherwise the mute state and icon
        // stay unchanged.
        if (ActivityChecker.check(activity).pass()) {
            livePlayer.play(activity, true, uri, contentType, LivePlayer.VideoControlMode.NORMAL);
            livePlayer.setMuted(isMute);
            setMuted(isMute);
        }
    }

    /**
     * Updates only the field and the icon; callers set the player's own mute state.
     */
    private void setMuted(boolean muted) {
        this.muted = muted;
        muteButton.setImageResource(muted
                ? R.drawable.btn_1on1_intro_video_sound_off
                : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private final LivePlayer.Listener playerListener = new LivePlayer.Listener() {
        @Override
        public void onFirstFrameRendered() {
            // The first rendered frame replaces the cover and play button with the video.
            playButton.setVisibility(View.GONE);
            introPreview.setVisibility(View.GONE);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // 4: playback has ended
            if (playbackState == 4) {
                // At the end the cover and play button are shown again and the player is stopped.
                introPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                livePlayer.stop();
            }
        }
    };

    private void stopPlayback() {
        // Called from dismiss. After release the player is not used again by this dialog.
        pauseIfPlaying();
        livePlayer.release();
    }

    private void pauseIfPlaying() {
        // Stopping happens only for a prepared player; otherwise the views are left as they are.
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.stop();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fixes the layout to dialog_floating_video and takes an optional dismiss callback.
     */
    public static class Builder {

        private final Activity activity;
        private final int layoutRes;
        private Runnable dismissCallback;

        public Builder(Activity activity) {
            this.activity = activity;
            this.layoutRes = R.layout.dialog_floating_video;
        }

        public Builder setDismissCallback(Runnable dismissCallback) {
            this.dismissCallback = dismissCallback;
            return this;
        }

        public FloatingVideoDialog build() {
            return new FloatingVideoDialog(this);
        }

        /**
         * Builds, shows and logs the dialog, then returns it so the caller can keep a handle on
         * it.
         */
        public FloatingVideoDialog show() {
            FloatingVideoDialog dialog = build();
            dialog.show();

            VideoConsultationUtility.Logger.info("VideoFloatingDialog", "VideoFloatingDialog show.");
            return dialog;
        }
    }
}
