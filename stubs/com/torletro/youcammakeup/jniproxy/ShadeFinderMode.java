package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ShadeFinderMode. */
public class ShadeFinderMode {
}
