package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the points of one eyebrow.
 */
public class u extends EnginePoints {
    public u() {
        super(4);
    }
}
