package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: FaceRect. */
public class FaceRect {
}
