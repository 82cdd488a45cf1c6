package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ay. */
public class ay {
}
