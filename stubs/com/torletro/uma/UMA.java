package com.torletro.uma;

import android.util.Log;

import com.torletro.uma.countly.Countly;
import com.torletro.uma.countly.EventQueue;

/**
 * Stands in for outside code: the analytics library's front. Reports are queued locally and
 * written to the log when flushed; nothing is sent to a server.
 */
public final class UMA {
    private static volatile boolean enabled = true;

    private UMA() {
    }

    public static void setEnabled(boolean enabled) {
        UMA.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** Queues one report; nothing is kept while disabled. */
    public static void report(String message) {
        if (!enabled) {
            return;
        }
        Log.d("UMA", "report: " + message);
        EventQueue.add(message);
    }

    public static void flush() {
        Countly.flush();
    }
}
