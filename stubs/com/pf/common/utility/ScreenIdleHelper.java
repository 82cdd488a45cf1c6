package com.pf.common.utility;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * Stands in for the maker's screen-idle helper: keeps the screen on while an activity is in the
 * foreground and the user touched it within the last few minutes.
 */
public final class ScreenIdleHelper {
    private static final long KEEP_ON_MILLIS = 5 * 60 * 1000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Activity foreground;
    private static final Runnable release = () -> {
        if (foreground != null) {
            foreground.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    private ScreenIdleHelper() {
    }

    public static void setForeground(Activity activity, boolean inForeground) {
        handler.removeCallbacks(release);
        if (inForeground) {
            foreground = activity;
            onUserInteraction(activity);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (foreground == activity) {
                foreground = null;
            }
        }
    }

    public static void onUserInteraction(Activity activity) {
        if (foreground != activity) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.removeCallbacks(release);
        handler.postDelayed(release, KEEP_ON_MILLIS);
    }
}
