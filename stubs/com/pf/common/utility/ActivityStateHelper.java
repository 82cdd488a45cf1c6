package com.pf.common.utility;

import android.app.Activity;
import android.view.WindowManager;

/** Stands in for the maker's activity input switch: turns touch input of the window off or on. */
public final class ActivityStateHelper {
    private ActivityStateHelper() {
    }

    public static void setEnabled(Activity activity, boolean enabled) {
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
