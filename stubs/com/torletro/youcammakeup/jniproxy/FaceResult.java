package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the feature points found for a face.
 */
public class FaceResult extends FaceFeatures {
}
