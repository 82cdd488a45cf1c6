package com.torletro.beautycircle.controller.clflurry;

import com.torletro.uma.UMA;

/**
 * Stands in for outside code: the community analytics' trending posts event, reported when made.
 */
public final class TrendingEvent {
    /** A trending post was seen on a page. */
    public TrendingEvent(String page, String postId) {
        UMA.report("bc_trending:impression,page=" + page + ",post=" + postId);
    }

    /** An operation on the trending list of a page. */
    public TrendingEvent(String operation, String page, String postId, boolean newer, long count) {
        UMA.report("bc_trending:" + operation + ",page=" + page + ",post=" + postId + ",newer=" + newer + ",count=" + count);
    }
}
