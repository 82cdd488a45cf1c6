/*
 * Camera screen that sets the global pending tag to "hairDyeCameraView" after the parent's pause
 * handling.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;

public class HairCameraActivity extends CameraActivity {
    @Override
    protected void onPause() {
        super.onPause();
        Globals.getInstance().setPendingTag("hairDyeCameraView");
    }
}
