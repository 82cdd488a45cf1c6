package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: u. */
public class u {
}
