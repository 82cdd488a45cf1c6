package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ad. */
public class ad {
}
