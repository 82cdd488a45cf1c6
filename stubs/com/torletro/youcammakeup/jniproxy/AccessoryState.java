package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the state of the accessories drawn on a photo.
 */
public class AccessoryState {
}
