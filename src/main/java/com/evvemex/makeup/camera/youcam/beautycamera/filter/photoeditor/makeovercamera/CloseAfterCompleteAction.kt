package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import io.reactivex.functions.Action

/** Sets the focus flag and closes the camera controller. */
class CloseAfterCompleteAction(private val setupRunnable: SetupCameraParamsRunnable) : Action {
    /**
     * Runs on the main thread right after the single ready value, because take(1) completes then.
     */
    override fun run() {
        setupRunnable.ctrl.setFocusFlag(true)
        setupRunnable.ctrl.cameraHolder.close()
    }
}
