package com.torletro.beautycircle.utility;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Stands in for outside code: remembers the activity that last entered the community flow.
 */
public final class ActivityTracker {
    private static WeakReference<Activity> last = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public static synchronized void track(Activity activity) {
        last = new WeakReference<>(activity);
    }
}
