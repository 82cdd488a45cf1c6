package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ImageBuffer. */
public class ImageBuffer {
}
