package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): image orientations.
 */
public enum UIImageOrientation {
    ImageRotate0, ImageRotate90, ImageRotate180, ImageRotate270
}
