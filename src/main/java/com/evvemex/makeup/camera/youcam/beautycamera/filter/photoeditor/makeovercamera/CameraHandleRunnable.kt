/*
 * Runnable wrapper that calls handleCameraStart on the given AiRecommendCameraCtrl when run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

internal class CameraHandleRunnable(
    private val ctrl: AiRecommendCameraCtrl,
) : Runnable {
    override fun run() {
        ctrl.handleCameraStart()
    }
}
