package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the shade finder's modes.
 */
public enum ShadeFinderMode {
    SHADE_FINDER_WITHOUT_CALIBRATION_V4
}
