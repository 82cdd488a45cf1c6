package com.pf.common.utility;

/**
 * Stands in for the maker's analytics event reporter. No analytics server is reached here: each
 * event is written to the log.
 */
public final class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event) {
        Log.d("EventTracker", "event ", event);
    }

    public static void logTag(String name) {
        Log.d("EventTracker", "logTag ", name);
    }
}
