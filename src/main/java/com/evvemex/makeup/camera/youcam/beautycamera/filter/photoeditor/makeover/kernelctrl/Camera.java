package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

/**
 * Keeps the path of the photo that the system camera was asked to take, until its result
 * returns to the launcher.
 */
public final class Camera {

    private static final Camera INSTANCE = new Camera();

    private volatile String capturedPath;

    private Camera() {
    }

    public static Camera getInstance() {
        return INSTANCE;
    }

    /** The path the photo was written to, or null when none is pending. */
    public String getCapturedPath() {
        return capturedPath;
    }

    public void setCapturedPath(String path) {
        capturedPath = path;
    }
}
