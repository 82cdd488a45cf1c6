package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: y. */
public class y {
}
