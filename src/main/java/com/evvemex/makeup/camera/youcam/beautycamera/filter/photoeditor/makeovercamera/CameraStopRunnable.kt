/*
 * Runnable wrapper that calls stopCameraPreview on the given AiBaCameraCtrl when run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

internal class CameraStopRunnable(
    private val ctrl: AiBaCameraCtrl,
) : Runnable {
    override fun run() {
        ctrl.stopCameraPreview()
    }
}
