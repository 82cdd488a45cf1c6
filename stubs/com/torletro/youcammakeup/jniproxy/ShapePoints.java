package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ShapePoints. */
public class ShapePoints {
}
