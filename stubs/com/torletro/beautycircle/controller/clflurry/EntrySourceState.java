package com.torletro.beautycircle.controller.clflurry;

/**
 * Stands in for outside code: the community analytics' entry source of the next community page.
 */
public final class EntrySourceState {
    public static String source = "in_app";

    private EntrySourceState() {
    }
}
