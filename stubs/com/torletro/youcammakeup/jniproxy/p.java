package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the points' metadata of the line setting (VenusData.p()).
 */
public class p {
}
