package com.pf.common.utility;

import android.graphics.Matrix;
import android.view.TextureView;

/** Stands in for the maker's video scaling: sets a TextureView's transform to fit or crop the video. */
public final class VideoScaleTypeUtils {
    /** How the video fills the view. */
    public enum ScaleType {
        FIT_CENTER, CENTER_CROP
    }

    private VideoScaleTypeUtils() {
    }

    public static void applyScaleType(TextureView view, int videoWidth, int videoHeight, ScaleType type) {
        float vw = view.getWidth();
        float vh = view.getHeight();
        if (vw <= 0 || vh <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        float sx = videoWidth / vw;
        float sy = videoHeight / vh;
        float fit = type == ScaleType.CENTER_CROP ? Math.max(vw / videoWidth, vh / videoHeight) : Math.min(vw / videoWidth, vh / videoHeight);
        Matrix m = new Matrix();
        m.setScale(sx * fit, sy * fit, vw / 2f, vh / 2f);
        view.setTransform(m);
    }
}
