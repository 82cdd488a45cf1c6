package com.pf.common.push;

import android.content.Context;

import com.pf.common.AppContext;

/** Stands in for the maker's push switch: whether pushes are shown, kept in preferences. */
public final class PushManager {
    private static final String PREFS = "pf_push";

    private PushManager() {
    }

    public static void setEnabled(boolean enabled) {
        AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
    }

    public static boolean isEnabled() {
        return AppContext.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true);
    }
}
