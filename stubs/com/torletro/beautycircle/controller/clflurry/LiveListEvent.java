package com.torletro.beautycircle.controller.clflurry;

/**
 * Stands in for outside code: the community analytics' live list source.
 */
public final class LiveListEvent {
    private static String source = "";

    private LiveListEvent() {
    }

    public static void setSource(String source) {
        LiveListEvent.source = source;
    }

    public static String getSource() {
        return source;
    }
}
