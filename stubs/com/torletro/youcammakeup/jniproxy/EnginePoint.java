package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): one point of a
 * face part; a(x)/b(y) set, b()/c() read x and y.
 */
public class EnginePoint {
    private float x;
    private float y;

    public void a(float x) {
        this.x = x;
    }

    public float b() {
        return x;
    }

    public void b(float y) {
        this.y = y;
    }

    public float c() {
        return y;
    }
}
