package com.pf.common.utility;

/**
 * Stands in for the maker's analytics event reporter. No analytics server is reached here: each
 * event is written to the log.
 */
public final class EventLogger {
    private static final EventLogger INSTANCE = new EventLogger();

    public static EventLogger getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event) {
        Log.d("EventLogger", "event ", event);
    }

    public static void logKpi(String name) {
        Log.d("EventLogger", "logKpi ", name);
    }
}
