package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.NativeImageLoader;

/**
 * One image buffer of an editing session, shared by reference count: retain adds a holder,
 * release drops one, and the image is let go when the last holder releases it.
 */
public class PhotoSession {
    private final ImageBuffer imageBuffer = new ImageBuffer();
    private int refCount = 1;

    public synchronized void setImage(Bitmap bitmap) {
        imageBuffer.setBitmap(bitmap);
    }

    /** Makes this buffer a copy of the given one. */
    public synchronized void createBufferFromImageBuffer(ImageBuffer source) {
        Bitmap bitmap = source != null ? source.getBitmap() : null;
        imageBuffer.setBitmap(bitmap != null ? bitmap.copy(bitmap.getConfig(), true) : null);
    }

    public ImageBuffer getImageBuffer() {
        return imageBuffer;
    }

    public Bitmap getBitmap() {
        return imageBuffer.getBitmap();
    }

    public int getWidth() {
        return imageBuffer.getWidth();
    }

    public int getHeight() {
        return imageBuffer.getHeight();
    }

    /** A loader that reads into and writes from this buffer. */
    public NativeImageLoader getImageLoader() {
        NativeImageLoader loader = new NativeImageLoader();
        loader.setBuffer(imageBuffer);
        return loader;
    }

    public synchronized void retain() {
        refCount++;
    }

    public synchronized void release() {
        if (refCount > 0 && --refCount == 0) {
            imageBuffer.setBitmap(null);
        }
    }
}
