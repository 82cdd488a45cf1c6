package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: NativeWigParams. */
public class NativeWigParams {
}
