package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ab. */
public class ab {
}
