package com.torletro.youcammakeup.jniproxy;

/** Stands in for outside code: VenusData. */
public class VenusData {
}
