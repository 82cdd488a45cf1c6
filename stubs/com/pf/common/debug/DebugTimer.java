package com.pf.common.debug;

import android.os.SystemClock;

import com.pf.common.utility.Log;

/** Stands in for the maker's debug timer: when enabled, logs how long each started section took. */
public class DebugTimer {
    private final boolean enabled;
    private final String name;

    protected DebugTimer(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static DebugTimer create(boolean enabled, String name) {
        return new DebugTimer(enabled, name);
    }

    public Section start() {
        return new Section();
    }

    /** One timed section; close() ends it. */
    public class Section implements AutoCloseable {
        private final long begin = SystemClock.elapsedRealtime();

        @Override
        public void close() {
            if (enabled) {
                Log.d("DebugTimer", name, " took ", SystemClock.elapsedRealtime() - begin, "ms");
            }
        }
    }
}
