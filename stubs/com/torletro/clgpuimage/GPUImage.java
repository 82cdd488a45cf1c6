package com.torletro.clgpuimage;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for outside code: the GPU image library's image holder (a plain stand-in). Nothing
 * is drawn: work queued for the next frame runs at once on the main thread.
 */
public class GPUImage {
    /** How the camera frame fits the view. */
    public enum ScaleType {
        CENTER_INSIDE_CAMERA_YUV_BUFFER, FIT_XY_CAMERA_YUV_BUFFER
    }

    private ScaleType scaleType = ScaleType.CENTER_INSIDE_CAMERA_YUV_BUFFER;

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    private final GPUImageRenderer renderer = GPUImageRenderer.create();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GPUImageRenderer getRenderer() {
        return renderer;
    }

    public void runOnDraw(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runAfterDraw(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
