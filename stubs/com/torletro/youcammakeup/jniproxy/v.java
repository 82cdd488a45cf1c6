package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: v. */
public class v {
}
