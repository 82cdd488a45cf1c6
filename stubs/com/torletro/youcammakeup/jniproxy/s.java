package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: s. */
public class s {
}
