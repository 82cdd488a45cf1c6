package com.torletro.beautycircle.utility;

import android.app.Activity;

/**
 * Stands in for outside code: the community SDK's activity checks.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
