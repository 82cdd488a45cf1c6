package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: af. */
public class af {
}
