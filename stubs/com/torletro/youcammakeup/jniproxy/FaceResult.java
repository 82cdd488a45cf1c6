package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: FaceResult. */
public class FaceResult {
}
