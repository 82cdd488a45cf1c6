package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: be. */
public class be {
}
