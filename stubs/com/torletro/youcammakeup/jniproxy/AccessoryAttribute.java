package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: AccessoryAttribute. */
public class AccessoryAttribute {
}
