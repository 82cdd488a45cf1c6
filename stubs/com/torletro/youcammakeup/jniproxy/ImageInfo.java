package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: ImageInfo. */
public class ImageInfo {
}
