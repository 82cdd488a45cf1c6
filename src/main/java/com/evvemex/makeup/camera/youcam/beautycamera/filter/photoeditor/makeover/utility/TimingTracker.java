package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A simple helper for timing profiling
 * Eg:
 * <code>
 * TimingTracker tracker = TimingTracker.getInstance();
 * // Timing remarking
 * for(int i=0;i< 100;i++) {
 * tracker.mark(i);
 * // do sth, can mark any time inside do sth's code as well;
 * }
 * </code>
 *
 */
public class TimingTracker {
    /**
     * Each lap keeps a stack of start timestamps. mark pushes a timestamp and elapsed pops the
     * latest one.
     */
    private Map<Integer, List<Long>> laps;

    private TimingTracker() {
        laps = new HashMap<>();
    }

    public void start() {
        mark(0);
    }

    /**
     * Marking the same lap again before elapsed nests the timings. They are then paired last-in,
     * first-out.
     */
    public void mark(int lap) {
        final long timestamp = System.nanoTime();
        List<Long> marks = laps.get(lap);
        if (null == marks) {
            marks = new ArrayList<>();
            laps.put(lap, marks);
        }

        marks.add(timestamp);
    }

    /**
     * Consumes the latest mark of the lap, so each mark is measured only once. Returns -1 when the
     * lap has no pending mark. Example: a mark at 1,000,000 ns and a call at 3,500,000 ns in
     * MILLISECONDS gives 2, because convert truncates.
     */
    public long elapsed(int lap, TimeUnit unit) {
        final List<Long> marks = laps.get(lap);
        if (null == marks) {
            return -1;
        }
        final int lastIdx = marks.size() - 1;
        if (lastIdx < 0) {
            return -1;
        }
        final long timestamp = System.nanoTime();
        long lastTimestamp = marks.remove(lastIdx);

        long result = timestamp - lastTimestamp;
        long unitResult;
        if (unit == TimeUnit.NANOSECONDS) {
            unitResult = result;
        }
        else {
            unitResult = unit.convert(result, TimeUnit.NANOSECONDS);
        }

        return unitResult;
    }

    /**
     * Formats the elapsed milliseconds of lap 0 with the format string <code> tag </code>
     */
    public String formatElapsed(String tag) {
        return formatElapsedTime(tag, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Formats the elapsed time of <code> lap </code> in <code> unit </code> with the format string <code> tag </code>
     */
    public String formatElapsedTime(String tag, int lap, TimeUnit unit) {
        // tag must contain one specifier that accepts a long, such as %d.
        return String.format(Locale.US, tag, elapsed(lap, unit));
    }

    private static class InstanceHolder {
        public static TimingTracker instance = new TimingTracker();
    }

    public static TimingTracker getInstance() {
        return InstanceHolder.instance;
    }
}
