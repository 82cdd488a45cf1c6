package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): a face's analysis data.
 */
public class VenusData {
    public VenusData() {
    }

    /** A copy of another face's data (the stand-in holds none). */
    public VenusData(VenusData other) {
    }
}
