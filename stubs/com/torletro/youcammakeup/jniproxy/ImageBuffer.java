package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;

/**
 * Stands in for outside code: the makeup engine's JNI proxy (a plain stand-in): an image held for the engine, here a Bitmap.
 */
public class ImageBuffer {
    private Bitmap bitmap;

    public ImageBuffer() {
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

    /** Writes the image to a file, losslessly. */
    public boolean saveToFile(String path) {
        if (bitmap == null) {
            return false;
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    public boolean loadFromFile(String path) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        Bitmap loaded = android.graphics.BitmapFactory.decodeFile(path, options);
        if (loaded != null) {
            bitmap = loaded;
        }
        return loaded != null;
    }

    /** Hands the engine's rendered pixels back to the image (the stand-in renders into the bitmap itself). */
    public void d() {
    }
}
