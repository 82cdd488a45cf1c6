package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.panzoomviewer;

import android.graphics.Bitmap;

/** The names and load options of the image buffers that the viewer shows. */
public final class ImageLoader {
    /** curView: the image as edited so far, at the view's size. */
    public enum BufferName {
        curView
    }

    public static class LoadOptions {
        /** Load again even when the viewer already shows the current state. */
        public boolean forceReload;
    }

    /** A loaded buffer's image. */
    public static class ImageBuffer {
        public Bitmap bitmap;
    }

    private ImageLoader() {
    }
}
