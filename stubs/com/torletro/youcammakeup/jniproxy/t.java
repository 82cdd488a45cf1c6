package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: t. */
public class t {
}
