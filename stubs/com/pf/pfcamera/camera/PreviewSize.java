package com.pf.pfcamera.camera;

/** Stands in for the maker's camera library: a camera preview size in pixels. */
public class PreviewSize {
    public int width;
    public int height;

    public PreviewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
