package com.pf.common.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

/** Stands in for the maker's debug tracer: logs a named mark with the time since boot. */
public final class DebugTracer {
    private DebugTracer() {
    }

    public static void mark(String name) {
        Log.d("DebugTracer", name, " @", SystemClock.elapsedRealtime(), "ms");
    }
}
