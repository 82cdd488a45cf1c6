package com.torletro.uma.countly;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for outside code: the analytics library's event sender. There is no analytics server
 * here: a flush writes each queued event to the log and drops it from the queue.
 */
public final class Countly {
    private static final List<FlushListener> flushListeners = new CopyOnWriteArrayList<>();

    /** Hears the progress of a flush. */
    public interface FlushListener {
        void onFlushDone();

        void onQueueSizeChanged(int remaining);
    }

    private Countly() {
    }

    public static void addFlushListener(FlushListener listener) {
        flushListeners.add(listener);
    }

    public static void removeFlushListener(FlushListener listener) {
        flushListeners.remove(listener);
    }

    public static boolean hasPendingEvents() {
        return EventQueue.hasPendingEvents();
    }

    /** Sends (logs) every queued event, reporting the remaining queue size after each. */
    public static void flush() {
        String event;
        while ((event = EventQueue.poll()) != null) {
            Log.i("Countly", "event sent: " + event);
            int remaining = EventQueue.size();
            for (FlushListener l : flushListeners) l.onQueueSizeChanged(remaining);
        }
        for (FlushListener l : flushListeners) l.onFlushDone();
    }
}
