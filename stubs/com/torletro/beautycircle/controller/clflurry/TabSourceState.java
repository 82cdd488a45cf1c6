package com.torletro.beautycircle.controller.clflurry;

/**
 * Stands in for outside code: the community analytics' source of the current tab.
 */
public final class TabSourceState {
    public static String source = "";

    private TabSourceState() {
    }
}
