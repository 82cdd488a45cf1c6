package com.pf.common.android;

import com.pf.common.AppContext;

/** Stands in for the maker's debug check: whether the app is a debuggable build. */
public final class DebugUtils {
    private DebugUtils() {
    }

    public static boolean isDebug() {
        return AppContext.isDebug();
    }
}
