package com.pf.ymk.engine;

import android.graphics.Rect;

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

    /** A copy of another face: id, rectangle and engine data. */
    public EngineItem(EngineItem other) {
        this(other.id);
        faceRect.set(other.faceRect);
        venusInfo = other.venusInfo;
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

    public com.torletro.youcammakeup.jniproxy.FaceInfo getFaceInfo() {
        return new com.torletro.youcammakeup.jniproxy.FaceInfo(new com.torletro.youcammakeup.jniproxy.FaceRect(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom));
    }
}
