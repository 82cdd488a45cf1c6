package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: w_2. */
public class w_2 {
}
