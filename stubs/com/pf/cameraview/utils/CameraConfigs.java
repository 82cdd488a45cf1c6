package com.pf.cameraview.utils;

import android.app.Activity;
import android.hardware.Camera;

/** Stands in for the maker's camera view library: which camera to open and the screen rotation to show it at. */
public final class CameraConfigs {
    public final int facing;
    public final int displayRotation;

    private CameraConfigs(int facing, int displayRotation) {
        this.facing = facing;
        this.displayRotation = displayRotation;
    }

    /** The front camera, at the activity's current display rotation. */
    public static CameraConfigs forActivity(Activity activity) {
        return new CameraConfigs(Camera.CameraInfo.CAMERA_FACING_FRONT, activity.getWindowManager().getDefaultDisplay().getRotation());
    }
}
