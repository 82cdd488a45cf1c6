package com.pf.common.utility;

import android.os.SystemClock;

/** Stands in for the maker's stopwatch: adds up the time between start and pause. */
public final class StopWatch {
    private long elapsed;
    private long startedAt = -1;

    public void start() {
        if (startedAt < 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public void pause() {
        if (startedAt >= 0) {
            elapsed += SystemClock.elapsedRealtime() - startedAt;
            startedAt = -1;
        }
    }

    public void reset() {
        elapsed = 0;
        startedAt = -1;
    }

    /** Milliseconds counted so far. */
    public long getElapsedTime() {
        return elapsed + (startedAt >= 0 ? SystemClock.elapsedRealtime() - startedAt : 0);
    }
}
