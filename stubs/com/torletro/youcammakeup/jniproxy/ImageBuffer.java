package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): an image held for the engine, here a Bitmap.
 */
public class ImageBuffer {
    private Bitmap bitmap;

    public ImageBuffer() {
    }

    public ImageBuffer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }
}
