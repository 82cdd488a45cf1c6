package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: AccessoryState. */
public class AccessoryState {
}
