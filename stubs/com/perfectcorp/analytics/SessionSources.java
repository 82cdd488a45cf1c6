package com.perfectcorp.analytics;

/**
 * Stands in for the maker's analytics library: where the current session and the app's first launch
 * came from (a push notification, a deep link...), kept for the events that report them.
 */
public final class SessionSources {
    private static volatile String sessionType = "";
    private static volatile String sessionSourceId = "";
    private static volatile String initialSource = "";
    private static volatile String initialId = "";

    private SessionSources() {
    }

    public static void setSessionType(String type) {
        sessionType = type;
    }

    /** Sets the id of the session's source (a push id, a deep link id). */
    public static void setSessionSource(String id) {
        sessionSourceId = id;
    }

    /** The kind of source of the session. */
    public static String getSessionSource() {
        return sessionType;
    }

    public static String getSessionSourceId() {
        return sessionSourceId;
    }

    public static void setInitialSource(String source) {
        initialSource = source;
    }

    public static String getInitialSource() {
        return initialSource;
    }

    public static void setInitialId(String id) {
        initialId = id;
    }

    public static String getInitialId() {
        return initialId;
    }
}
