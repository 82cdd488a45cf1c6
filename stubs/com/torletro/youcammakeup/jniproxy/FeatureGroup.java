package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): a face's feature points.
 */
public class FeatureGroup extends ShapePoints {
}
