package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: bb. */
public class bb {
}
