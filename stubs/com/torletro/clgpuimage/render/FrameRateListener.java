package com.torletro.clgpuimage.render;

/**
 * Stands in for outside code: hears the GPU renderer's frame rate.
 */
public interface FrameRateListener {
    void onFrameRate(float rate);
}
