package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

/**
 * Holds whether the app runs in special mode, in which only the library picker and the edit view
 * may open (every other activity hands over to the splash screen until the mode is left).
 */
public final class SpecialModeHelper {
    private static volatile boolean specialMode;

    private SpecialModeHelper() {
    }

    public static boolean isSpecialMode() {
        return specialMode;
    }

    public static void setSpecialMode(boolean on) {
        specialMode = on;
    }
}
