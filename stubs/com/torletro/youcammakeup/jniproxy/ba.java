package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ba. */
public class ba {
}
