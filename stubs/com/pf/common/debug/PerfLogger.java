package com.pf.common.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

/** Stands in for the maker's performance logger: when enabled, logs the duration of each scope. */
public final class PerfLogger {
    private final boolean enabled;
    private final String name;

    private PerfLogger(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static PerfLogger create(boolean enabled, String name) {
        return new PerfLogger(enabled, name);
    }

    public Scope start() {
        return new Scope();
    }

    /** One measured scope; close() ends it. */
    public final class Scope implements AutoCloseable {
        private final long begin = SystemClock.elapsedRealtime();

        @Override
        public void close() {
            if (enabled) {
                Log.d("PerfLogger", name, " took ", SystemClock.elapsedRealtime() - begin, "ms");
            }
        }
    }
}
