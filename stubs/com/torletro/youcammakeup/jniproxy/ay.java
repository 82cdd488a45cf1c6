package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the eye depth
 * parameter (a sets it, b reads it).
 */
public class ay {
    private float depth;

    public void a(float depth) {
        this.depth = depth;
    }

    public float b() {
        return depth;
    }
}
