package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: CommonJNI. */
public class CommonJNI {
}
