package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: a_2. */
public class a_2 {
}
