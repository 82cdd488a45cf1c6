package com.pf.makeupcam.utility;

import android.hardware.Camera;

/** Stands in for the maker's makeup camera library: whether the device has a camera. */
public final class CameraSupport {
    private CameraSupport() {
    }

    public static boolean isAvailable() {
        return Camera.getNumberOfCameras() > 0;
    }
}
