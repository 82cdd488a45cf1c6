package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: UIImageFormat. */
public class UIImageFormat {
}
