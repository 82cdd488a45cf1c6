package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Times named sections of start-up and UI work: each section logs its duration when closed, and
 * the collected lines can be flushed to the log at once.
 */
public final class TraceLogger {
    private static final String TAG = "TraceLogger";
    private static final List<String> lines = new ArrayList<>();
    private static volatile boolean recording;

    private TraceLogger() {
    }

    /** Starts recording sections of this process. */
    public static void init() {
        recording = true;
    }

    public static TraceSection begin(String tag, String name) {
        return new TraceSection(tag, name);
    }

    /** Writes the recorded lines to the log and stops recording. */
    public static void flush() {
        synchronized (lines) {
            for (String line : lines) {
                Log.d(TAG, line);
            }
            lines.clear();
        }
        recording = false;
    }

    /** One timed section; close it when the work is done. */
    public static final class TraceSection implements AutoCloseable {
        private final String tag;
        private final String name;
        private final long start = System.nanoTime();
        private boolean closed;

        TraceSection(String tag, String name) {
            this.tag = tag;
            this.name = name;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            String line = tag + ": " + name + " " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + " ms";
            if (recording) {
                synchronized (lines) {
                    lines.add(line);
                }
            } else {
                Log.v(TAG, line);
            }
        }
    }
}
