package com.pf.common.concurrent;

import android.os.Looper;

/** Stands in for the maker's thread checks: throw IllegalStateException on the wrong thread. */
public final class ThreadChecks {
    private ThreadChecks() {
    }

    public static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("must run on the main thread");
        }
    }

    public static void checkMainThread() { ensureMainThread(); }
    public static void verify() { ensureMainThread(); }

    public static void checkWorkerThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("must not run on the main thread");
        }
    }
}
