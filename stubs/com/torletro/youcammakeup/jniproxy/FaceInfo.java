package com.torletro.youcammakeup.jniproxy;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): one face found in an image.
 * The engine's analysis (features, attributes) is absent here: only the box is known.
 */
public class FaceInfo {
    private final FaceRect faceRect;
    private final FaceFeatures featurePoints = new FaceFeatures();

    public FaceInfo(FaceRect faceRect) {
        this.faceRect = faceRect;
    }

    /** A face feature class the engine found (face shape, eye shape...), as the engine's value. */
    public static class Feature {
        private final int value;

        public Feature(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The engine's measures of a face. */
    public static class FaceAttributes {
        private final int skinColor;

        public FaceAttributes(int skinColor) {
            this.skinColor = skinColor;
        }

        public int getSkinColor() {
            return skinColor;
        }
    }

    public Feature getPrimaryFeature() {
        return null;
    }

    public Feature getSecondaryFeature() {
        return null;
    }

    public FaceAttributes getFaceAttributes() {
        return null;
    }

    public FaceRect getFaceRect() {
        return faceRect;
    }

    public FaceFeatures getFeaturePoints() {
        return featurePoints;
    }
}
