package com.pf.exoplayer2.ui;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import ycl.livecore.LiveConfig;
import ycl.livecore.LiveOptions;

/**
 * Stands in for the maker's video player: plays a video in a frame. Video playback is not at hand,
 * so nothing is ever prepared or played; the controls report no duration.
 */
public class LivePlayer {
    private boolean muted;

    /** How the player's controls behave. */
    public enum VideoControlMode { NORMAL }

    /** Told of the player's events; ExoPlayer's playback state numbers (4: ended). */
    public interface Listener {
        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onFirstFrameRendered() {
        }
    }

    public static LivePlayer create(Activity activity, ViewGroup videoFrame, Listener listener, boolean autoPlay, LiveConfig config) {
        return new LivePlayer();
    }

    public void setStatusView(View statusView, LiveOptions options) {
    }

    /** Would load and play the video; there is no player, so it stays unprepared. */
    public void play(Activity activity, boolean autoPlay, Uri uri, int contentType, VideoControlMode mode) {
    }

    public boolean isPrepared() {
        return false;
    }

    public MediaController.MediaPlayerControl getPlayerControl() {
        return CONTROL;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void stop() {
    }

    public void release() {
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setControllerHidden(boolean hidden) {
    }

    public void setStatusEnabled(boolean enabled) {
    }

    private static final MediaController.MediaPlayerControl CONTROL = new MediaController.MediaPlayerControl() {
        @Override
        public void start() {
        }

        @Override
        public void pause() {
        }

        @Override
        public int getDuration() {
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            return 0;
        }

        @Override
        public void seekTo(int pos) {
        }

        @Override
        public boolean isPlaying() {
            return false;
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public boolean canPause() {
            return false;
        }

        @Override
        public boolean canSeekBackward() {
            return false;
        }

        @Override
        public boolean canSeekForward() {
            return false;
        }

        @Override
        public int getAudioSessionId() {
            return 0;
        }
    };
}
