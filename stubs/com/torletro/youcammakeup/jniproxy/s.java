package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the points of one eye.
 */
public class s extends EnginePoints {
    public s() {
        super(6);
    }
}
