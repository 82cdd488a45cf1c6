package com.pf.common.utility;

import android.view.Window;
import android.view.WindowManager;

/** Stands in for the maker's window helpers: full-screen check and status bar color. */
public final class WindowUtils {
    private WindowUtils() {
    }

    public static boolean isFullScreen(Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static void setStatusBarColor(Window window, int colorRes) {
        StatusBarUtils.setStatusBarColor(window, colorRes);
    }
}
