package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

/**
 * A build-time switch. Off: hair dye is live only while a hair panel is open (the panels turn it on
 * and off), and the camera does not switch the beautifier on at start.
 */
public final class FeatureToggle {
    private static final boolean ENABLED = false;

    private FeatureToggle() {
    }

    public static boolean isEnabled() {
        return ENABLED;
    }
}
