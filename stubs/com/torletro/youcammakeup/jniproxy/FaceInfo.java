package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: FaceInfo. */
public class FaceInfo {
}
