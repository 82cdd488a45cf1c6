package com.perfectcorp.analytics;

import android.util.Log;

/** Stands in for the maker's analytics library: reports a tapped notification; recorded to the log, no server. */
public final class PushTracker {
    private PushTracker() {
    }

    public static void onNotificationClicked(String notificationId) {
        Log.i("PushTracker", "notification clicked: " + notificationId);
    }
}
