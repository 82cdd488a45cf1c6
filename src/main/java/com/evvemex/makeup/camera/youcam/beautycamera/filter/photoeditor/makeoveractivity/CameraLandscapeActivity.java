package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

/**
 * The live makeup camera for the landscape demo stand (the launcher hands over to it when the
 * live demo settings ask for it); the manifest fixes it in landscape.
 */
public class CameraLandscapeActivity extends CameraActivity {
}
