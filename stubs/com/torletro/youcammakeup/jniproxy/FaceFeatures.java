package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: FaceFeatures. */
public class FaceFeatures {
}
