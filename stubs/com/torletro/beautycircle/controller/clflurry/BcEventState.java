package com.torletro.beautycircle.controller.clflurry;

/**
 * Stands in for outside code: the community analytics' page that the next event comes from.
 */
public final class BcEventState {
    public static String source = "";

    private BcEventState() {
    }
}
