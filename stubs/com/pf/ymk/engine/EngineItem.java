package com.pf.ymk.engine;

import android.graphics.Rect;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.torletro.youcammakeup.jniproxy.VenusData;

/**
 * Stands in for the maker's native makeup engine: one detected face. The engine is not at hand, so
 * a face holds only its id and rectangle.
 */
public class EngineItem {
    private final int id;
    private final Rect faceRect = new Rect();
    private VenusInfo venusInfo;

    public EngineItem(int id) {
        this.id = id;
    }

    /** What the app keeps with the face: its edit centre holder (the Stylist's picks for this face). */
    private final EditCenterHolder setting =
            new EditCenterHolder();

    public EditCenterHolder getSetting() {
        return setting;
    }

    /** A copy of another face: id, rectangle and engine data. */
    public EngineItem(EngineItem other) {
        this(other.id);
        faceRect.set(other.faceRect);
        venusInfo = other.venusInfo;
        features = other.features;
        pointPair = other.pointPair;
    }

    /** The engine's analysis of this face, or null before the engine has run on it. */
    public VenusInfo getVenusInfo() {
        return venusInfo;
    }

    /** The engine's data of a face, for its primary and secondary models. */
    public static class VenusInfo {
        private final VenusData primaryData;
        private final VenusData secondaryData;

        public VenusInfo(VenusData primaryData, VenusData secondaryData) {
            this.primaryData = primaryData;
            this.secondaryData = secondaryData;
        }

        public VenusData getPrimaryData() {
            return primaryData;
        }

        public VenusData getSecondaryData() {
            return secondaryData;
        }
    }

    public Rect getFaceRect() {
        return faceRect;
    }

    public int getX() {
        return faceRect.left;
    }

    public int getY() {
        return faceRect.top;
    }

    public int getWidth() {
        return faceRect.width();
    }

    public int getHeight() {
        return faceRect.height();
    }

    private final FaceAttributes faceAttributes = new FaceAttributes();

    /** What the engine measured on the face; the stand-in measures nothing, so its lists stay empty. */
    public FaceAttributes getFaceAttributes() {
        return faceAttributes;
    }

    public static final class FaceAttributes {
        private final com.torletro.youcammakeup.jniproxy.IntVector skinColor = new com.torletro.youcammakeup.jniproxy.IntVector();

        /** The skin colour as the engine reports it (B, A, L); empty until measured. */
        public com.torletro.youcammakeup.jniproxy.IntVector getSkinColor() {
            return skinColor;
        }
    }

    public com.torletro.youcammakeup.jniproxy.FaceInfo getFaceInfo() {
        return new com.torletro.youcammakeup.jniproxy.FaceInfo(new com.torletro.youcammakeup.jniproxy.FaceRect(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom));
    }

    private com.torletro.youcammakeup.jniproxy.FaceFeatures features = new com.torletro.youcammakeup.jniproxy.FaceFeatures();
    private com.torletro.youcammakeup.jniproxy.ShapePoints[] pointPair;

    /** The face's feature points. */
    public com.torletro.youcammakeup.jniproxy.FaceFeatures getFeatures() {
        return features;
    }

    public void setFeatures(com.torletro.youcammakeup.jniproxy.FaceFeatures features) {
        this.features = features;
    }

    /** New feature points holding the given ones' two groups. */
    public static com.torletro.youcammakeup.jniproxy.FaceFeatures fromFeatures(com.torletro.youcammakeup.jniproxy.FaceFeatures from) {
        if (from == null) {
            return null;
        }
        com.torletro.youcammakeup.jniproxy.FaceFeatures features = new com.torletro.youcammakeup.jniproxy.FaceFeatures();
        features.setFirst(from.getFirst());
        features.setSecond(from.getSecond());
        return features;
    }

    /** The eyebrows' edit points (first and second). */
    public void setPointPair(com.torletro.youcammakeup.jniproxy.ShapePoints first, com.torletro.youcammakeup.jniproxy.ShapePoints second) {
        pointPair = new com.torletro.youcammakeup.jniproxy.ShapePoints[]{first, second};
    }

    /** The eyebrows' first edit points (null until set). */
    public com.torletro.youcammakeup.jniproxy.ShapePoints getPointsFirst() {
        return pointPair == null ? null : pointPair[0];
    }

    public com.torletro.youcammakeup.jniproxy.ShapePoints getPointsSecond() {
        return pointPair == null ? null : pointPair[1];
    }

    /** The points the face is aligned by (the stand-in's feature points). */
    public com.torletro.youcammakeup.jniproxy.FaceFeatures getAlignData() {
        return features;
    }

    /** The face's pose as the engine reports it (the stand-in knows the box only). */
    public com.torletro.youcammakeup.jniproxy.FaceInfo getPoseInfo() {
        return getFaceInfo();
    }

    /** The face's measured attributes (none in the stand-in, as FaceInfo.getFaceAttributes). */
    public com.torletro.youcammakeup.jniproxy.FaceInfo.FaceAttributes getAttributeInfo() {
        return getFaceInfo().getFaceAttributes();
    }
}
