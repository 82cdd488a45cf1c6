package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: StringVector. */
public class StringVector {
}
