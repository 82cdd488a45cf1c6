package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): one part of a face's feature points (see t).
 */
public class x extends EnginePoints {
    public x() {
        super(5);
    }
}
