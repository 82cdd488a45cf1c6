package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: NativeImageLoader. */
public class NativeImageLoader {
}
