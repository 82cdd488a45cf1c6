package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: p. */
public class p {
}
