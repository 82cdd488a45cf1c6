package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;

/**
 * Turns the engine's image buffers into bitmaps the UI can draw.
 */
public final class ImageBufferBridge {

    private ImageBufferBridge() {
    }

    /** A copy of the buffer's pixels, or null when there is no buffer or no memory for it. */
    public static Bitmap toBitmap(ImageBuffer buffer) {
        if (buffer == null || buffer.getBitmap() == null) {
            return null;
        }
        try {
            return buffer.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }
}
