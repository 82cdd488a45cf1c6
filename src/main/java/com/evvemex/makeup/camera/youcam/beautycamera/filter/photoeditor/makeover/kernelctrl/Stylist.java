package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

import com.pf.ymk.model.BeautyMode;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceInfo;
import com.torletro.youcammakeup.jniproxy.FaceRect;

/**
 * Applies the makeup of the photo editor: holds the face being made up (its features, attributes
 * and geometry) and the feature (beauty mode) being edited.
 */
public final class Stylist {
    private static final Stylist INSTANCE = new Stylist();
    /** The iris radius against the face width, for a face of usual proportions. */
    private static final float IRIS_TO_FACE_WIDTH = 0.05f;
    private static volatile BeautyMode beautyMode = BeautyMode.UNDEFINED;

    private final HairHelper hairHelper = new HairHelper();
    private int primaryFeature;
    private int secondaryFeature;
    private FaceInfo.FaceAttributes faceAttributes;
    private FaceRect faceRect;
    private FaceFeatures featurePoints;

    /** The gestures with which the user moves an item (wig, accessory) on the photo. */
    public enum MotionName {
        MOVE, SCALE, ROTATE
    }

    /** Whether the wig on the photo was changed since it was last saved. */
    public static final class HairHelper {
        private boolean changed;

        public boolean isChanged() {
            return changed;
        }

        public void setChanged(boolean changed) {
            this.changed = changed;
        }
    }

    private Stylist() {
    }

    public static Stylist getInstance() {
        return INSTANCE;
    }

    public static void setBeautyMode(BeautyMode mode) {
        beautyMode = mode;
    }

    public static BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public HairHelper getHairHelper() {
        return hairHelper;
    }

    public void setPrimaryFeature(int feature) {
        primaryFeature = feature;
    }

    public void setSecondaryFeature(int feature) {
        secondaryFeature = feature;
    }

    /** Keeps the face's attributes; unless overwrite, attributes already known are kept. */
    public void setFaceAttributes(FaceInfo.FaceAttributes attributes, boolean overwrite) {
        if (overwrite || faceAttributes == null) {
            faceAttributes = attributes;
        }
    }

    public FaceInfo.FaceAttributes getFaceAttributes() {
        return faceAttributes;
    }

    public void setFaceGeometry(FaceRect rect, FaceFeatures points) {
        faceRect = rect;
        featurePoints = points;
    }

    /** The radius of the eye contact lens on the photo, from the width of the face. */
    public float getEyeContactRadius() {
        return faceRect == null ? 0f : (faceRect.getRight() - faceRect.getLeft()) * IRIS_TO_FACE_WIDTH;
    }
}
