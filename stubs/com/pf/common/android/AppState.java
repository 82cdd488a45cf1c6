package com.pf.common.android;

import com.pf.common.AppContext;

/** Stands in for the maker's app-state query: ready once the application holder is set up. */
public final class AppState {
    private AppState() {
    }

    public static boolean isReady() {
        try {
            AppContext.get();
            return true;
        } catch (IllegalStateException notInitialized) {
            return false;
        }
    }
}
