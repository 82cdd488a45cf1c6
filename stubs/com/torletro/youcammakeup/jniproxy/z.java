package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: z. */
public class z {
}
