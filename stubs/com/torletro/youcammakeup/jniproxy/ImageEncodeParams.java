package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ImageEncodeParams. */
public class ImageEncodeParams {
}
