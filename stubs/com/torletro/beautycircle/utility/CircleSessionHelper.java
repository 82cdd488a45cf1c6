package com.torletro.beautycircle.utility;

import android.util.Log;

/**
 * Stands in for outside code: tracks the user's visit to the community pages.
 */
public final class CircleSessionHelper {
    private static long enterTime;

    private CircleSessionHelper() {
    }

    public static synchronized void onEnterCircle() {
        enterTime = System.currentTimeMillis();
    }

    /** Ends the visit, logging how long it lasted. */
    public static synchronized void onLeaveCircle() {
        if (enterTime != 0) {
            Log.d("CircleSessionHelper", "circle session " + (System.currentTimeMillis() - enterTime) + " ms");
            enterTime = 0;
        }
    }
}
