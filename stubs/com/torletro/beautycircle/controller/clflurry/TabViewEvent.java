package com.torletro.beautycircle.controller.clflurry;

import com.torletro.uma.UMA;

/**
 * Stands in for outside code: the community analytics' tab view event, reported when made.
 */
public final class TabViewEvent {
    /** A tab was shown. */
    public TabViewEvent(String tab) {
        UMA.report("bc_tab_view:" + tab + ",source=" + TabSourceState.source);
    }

    /** A tab was left after being shown from startTime to endTime. */
    public TabViewEvent(String tab, long startTime, Long endTime) {
        UMA.report("bc_tab_view:" + tab + ",stay=" + (endTime - startTime));
    }
}
