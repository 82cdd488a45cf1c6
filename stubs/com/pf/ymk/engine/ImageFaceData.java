package com.pf.ymk.engine;

import com.torletro.youcammakeup.jniproxy.ad;
import com.torletro.youcammakeup.jniproxy.s;
import com.torletro.youcammakeup.jniproxy.t;

/**
 * Stands in for the maker's face engine library: the face data read for an image file (its two
 * eyes a()/b(), eye-smoothing area c() and feature points d()); the stand-in engine finds no
 * points, so all are at zero.
 */
public class ImageFaceData {
    private final s leftEye = new s();
    private final s rightEye = new s();
    private final ad smoothEye = new ad();
    private final t features = new t();

    public s a() {
        return leftEye;
    }

    public s b() {
        return rightEye;
    }

    public ad c() {
        return smoothEye;
    }

    public t d() {
        return features;
    }
}
