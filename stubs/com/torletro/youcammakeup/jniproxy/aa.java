package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: aa. */
public class aa {
}
