package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): image codec results.
 */
public enum UIImageCodecErrorCode {
    UIIMGCODEC_NOERROR, UIIMGCODEC_FILE_NOT_FOUND, UIIMGCODEC_DISK_FULL, UIIMGCODEC_ERROR
}
