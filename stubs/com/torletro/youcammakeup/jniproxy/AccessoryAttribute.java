package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): an accessory's attributes.
 */
public class AccessoryAttribute {
}
