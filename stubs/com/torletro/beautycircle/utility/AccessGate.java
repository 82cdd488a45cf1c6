package com.torletro.beautycircle.utility;

import android.app.Activity;

/**
 * Stands in for outside code: the community SDK's gate before a link opens a page. A page opens
 * only while the asking activity is still alive.
 */
public final class AccessGate {
    private AccessGate() {
    }

    public static void check(Activity activity, Runnable allowed, Runnable denied) {
        if (ActivityUtils.isActivityAlive(activity)) {
            allowed.run();
        } else {
            denied.run();
        }
    }
}
