package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: IntVector. */
public class IntVector {
}
