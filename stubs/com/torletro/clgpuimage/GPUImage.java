package com.torletro.clgpuimage;

/**
 * Stands in for outside code: the GPU image library's image holder (a plain stand-in); only its
 * scale types are used.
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

    public ScaleType getScaleType() {
        return scaleType;
    }
}
