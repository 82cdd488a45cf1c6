package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

/**
 * Converts between a two-way slider's progress (0..200, 100 in the middle) and the signed value it
 * stands for (-100..100).
 */
public final class ValueConverter {
    private static final int MIDDLE = 100;

    private ValueConverter() {
    }

    public static int toProgress(int value) {
        return value + MIDDLE;
    }

    public static int fromProgress(int progress) {
        return progress - MIDDLE;
    }
}
