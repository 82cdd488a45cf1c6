package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): image file formats.
 */
public enum UIImageFormat {
    FORMAT_JPEG, FORMAT_PNG
}
