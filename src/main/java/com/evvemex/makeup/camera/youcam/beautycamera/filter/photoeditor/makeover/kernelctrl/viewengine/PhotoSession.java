package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.NativeImageLoader;

/**
 * One image buffer of an editing session, shared by reference count: retain adds a holder,
 * release drops one, and the image is let go when the last holder releases it.
 */
public class PhotoSession {
    public PhotoSession() {
    }

    /** A session holding the bitmap. */
    public PhotoSession(Bitmap bitmap) {
        setImage(bitmap);
    }

    private final ImageBuffer imageBuffer = new ImageBuffer();
    private int refCount = 1;

    public synchronized void setImage(Bitmap bitmap) {
        imageBuffer.setBitmap(bitmap);
    }

    /** Makes this buffer a copy of the given one. */
    public synchronized void createBufferFromImageBuffer(PhotoSession source) {
        Bitmap bitmap = source != null ? source.getBitmap() : null;
        imageBuffer.setBitmap(bitmap != null ? bitmap.copy(bitmap.getConfig(), true) : null);
    }

    /** Makes this buffer a copy of the bitmap. */
    public synchronized void createBufferFromBitmap(Bitmap bitmap) {
        imageBuffer.setBitmap(bitmap != null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : null);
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

    /** Gives the buffer a blank image of the given size (the depth is always ARGB_8888 here). */
    public synchronized void allocate(int width, int height, int bytesPerPixel) {
        imageBuffer.setBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /** Draws the buffer's image into the given bitmap, scaled to its size. */
    public synchronized void copyToBitmap(Bitmap target) {
        Bitmap source = imageBuffer.getBitmap();
        if (source != null && target != null) {
            new android.graphics.Canvas(target).drawBitmap(source, null, new android.graphics.Rect(0, 0, target.getWidth(), target.getHeight()), null);
        }
    }

    /** Takes the camera session's captured picture as this session's image (none: left as is). */
    public void setCameraState(com.pf.makeupcam.camera.LiveMakeupCtrl.ImageHolder state) {
        if (state != null && state.bitmap != null) {
            setImage(state.bitmap);
        }
    }
}
