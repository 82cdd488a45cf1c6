package com.torletro.beautycircle.controller.clflurry;

import com.torletro.uma.UMA;

/**
 * Stands in for outside code: the community analytics' web page load event, reported when made.
 */
public final class PageLoadEvent {
    public PageLoadEvent(long eventTime, long startTime, String status) {
        UMA.report("bc_page_load:" + status + ",time=" + (eventTime - toEventTime(startTime)));
    }

    /** Converts a wall-clock time in milliseconds to the event time unit, seconds. */
    public static long toEventTime(long timeMillis) {
        return timeMillis / 1000L;
    }
}
