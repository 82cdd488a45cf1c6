package com.pf.pfcamera;

/** Stands in for the maker's camera library: the camera APIs it can drive. */
public final class PfCameraFactory {
    private PfCameraFactory() {
    }

    /** The platform camera API in use. */
    public enum CameraLibrary { CAMERA_1, CAMERA_2 }
}
