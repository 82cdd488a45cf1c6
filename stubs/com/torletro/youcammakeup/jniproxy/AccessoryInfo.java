package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: AccessoryInfo. */
public class AccessoryInfo {
}
