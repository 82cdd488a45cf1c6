package com.pf.common;

import android.os.Handler;
import android.os.Looper;

/** Stands in for the maker's main-thread poster: posts and removes main-thread callbacks. */
public final class UiThread {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThread() {
    }

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }
}
