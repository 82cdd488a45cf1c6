package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the eye-smoothing
 * area (four coordinates; a..d set them, b()..e() read them).
 */
public class ad {
    private final int[] values = new int[4];

    public ad() {
    }

    public ad(ad other) {
        System.arraycopy(other.values, 0, values, 0, values.length);
    }

    public void a(int value) {
        values[0] = value;
    }

    public void b(int value) {
        values[1] = value;
    }

    public void c(int value) {
        values[2] = value;
    }

    public void d(int value) {
        values[3] = value;
    }

    public int b() {
        return values[0];
    }

    public int c() {
        return values[1];
    }

    public int d() {
        return values[2];
    }

    public int e() {
        return values[3];
    }
}
