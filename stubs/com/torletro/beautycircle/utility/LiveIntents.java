package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;

import com.torletro.beautycircle.BcLib;

/**
 * Stands in for outside code: opens the community's live shows on the live page (the app's own,
 * when set through BcLib.setLivePageClass).
 */
public final class LiveIntents {
    private LiveIntents() {
    }

    public static LiveRoom liveRoom(Activity activity) {
        return new LiveRoom(activity);
    }

    /** Opens the list of live shows (the community main page). */
    public static void openLiveList(Activity activity) {
        activity.startActivity(new Intent(activity, BcLib.getLivePageClass()));
    }

    /** Opens one live show. */
    public static final class LiveRoom {
        private final Activity activity;
        private boolean preview;
        private long liveId;

        LiveRoom(Activity activity) {
            this.activity = activity;
        }

        public LiveRoom setPreview(boolean preview) {
            this.preview = preview;
            return this;
        }

        public LiveRoom setLiveId(long liveId) {
            this.liveId = liveId;
            return this;
        }

        public void start() {
            activity.startActivity(new Intent(activity, BcLib.getLivePageClass())
                    .putExtra("LiveId", liveId).putExtra("Preview", preview));
        }
    }
}
