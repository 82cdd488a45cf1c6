package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): the feature points of a face's two
 * sides.
 */
public class FaceFeatures {
    private FeatureGroup first = new FeatureGroup();
    private FeatureGroup second = new FeatureGroup();

    public FeatureGroup getFirst() {
        return first;
    }

    public void setFirst(FeatureGroup first) {
        this.first = first;
    }

    public FeatureGroup getSecond() {
        return second;
    }

    public void setSecond(FeatureGroup second) {
        this.second = second;
    }

    /** The shape class the engine found for a feature (eyebrow, eye); the stand-in classifies nothing (0). */
    public static class ShapeInfo {
        public int getType() {
            return 0;
        }
    }

    public ShapeInfo getEyebrowInfo() {
        return new ShapeInfo();
    }

    public ShapeInfo getEyeInfo() {
        return new ShapeInfo();
    }
}
