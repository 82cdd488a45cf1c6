package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: FeatureGroup. */
public class FeatureGroup {
}
