package com.torletro.beautycircle.controller.clflurry;

import com.torletro.uma.UMA;

/**
 * Stands in for outside code: the community analytics' tab click event, reported when made.
 */
public final class TabClickEvent {
    public TabClickEvent(String tab, String fromTab) {
        UMA.report("bc_tab_click:" + tab + ",from=" + fromTab);
    }
}
