package com.torletro.beautycircle.controller.clflurry;

import com.torletro.uma.UMA;

/**
 * Stands in for outside code: the community analytics' registration button event, reported when made.
 */
public final class ButtonClickEvent {
    public ButtonClickEvent(String button) {
        UMA.report("bc_button_click:" + button + ",source=" + AnalyticsSettings.registerSource);
    }
}
