package com.torletro.beautycircle.controller.clflurry;

/**
 * Stands in for outside code: the community analytics' live room source.
 */
public final class LiveRoomEvent {
    private static String source = "";

    private LiveRoomEvent() {
    }

    public static void setSource(String source) {
        LiveRoomEvent.source = source;
    }

    public static String getSource() {
        return source;
    }
}
