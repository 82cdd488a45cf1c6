package com.pf.common.utility;

import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

/** Stands in for the maker's status-bar helper: colors the window's status bar. */
public final class StatusBarUtils {
    private StatusBarUtils() {
    }

    public static void setStatusBarColor(Window window, int colorRes) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(window.getContext(), colorRes));
    }
}
