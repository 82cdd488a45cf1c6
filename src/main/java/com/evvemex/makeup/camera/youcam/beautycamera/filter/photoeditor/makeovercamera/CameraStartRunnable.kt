/*
 * Runnable wrapper that calls startCameraPreview on the given AiBaCameraCtrl when run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

internal class CameraStartRunnable(
    private val ctrl: AiBaCameraCtrl,
) : Runnable {
    override fun run() {
        ctrl.startCameraPreview()
    }
}
