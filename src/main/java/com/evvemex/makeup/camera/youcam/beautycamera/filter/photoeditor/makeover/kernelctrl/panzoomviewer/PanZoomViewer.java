package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer;

import android.content.Context;
import android.util.AttributeSet;

/** The image viewer that the user can zoom and pan. */
public class PanZoomViewer extends ImageViewer {
    /** What the viewer is doing, told to StatusManager's viewer listeners. */
    public enum ViewerState {
        IDLE, ZOOMING, PANNING
    }

    public PanZoomViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Back to the whole image, unzoomed. */
    public void reset() {
        setScaleType(ScaleType.FIT_CENTER);
        setImageMatrix(null);
    }
}
