package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: x. */
public class x {
}
