package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: UIImageOrientation. */
public class UIImageOrientation {
}
