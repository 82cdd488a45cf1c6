package com.pf.makeupcam.camera.capture;

/** Stands in for the maker's makeup camera library: told of a captured frame. */
public interface CaptureCallback {
    void onCaptured(CaptureResult result);

    /** The shot is taken; its result follows in onCaptured. */
    default void onImageReady() {
    }
}
