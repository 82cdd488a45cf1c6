package com.pf.pfcamera.camera;

/** Stands in for the maker's camera library: a camera preview size in pixels. */
public class PreviewSize {
    public final int width;
    public final int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
