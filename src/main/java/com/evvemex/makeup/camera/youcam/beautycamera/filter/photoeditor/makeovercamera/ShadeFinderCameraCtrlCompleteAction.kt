package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import io.reactivex.functions.Action

/**
 * Sets the running state and closes the camera
 */
internal class ShadeFinderCameraCtrlCompleteAction(val setupTask: ShadeFinderCameraCtrlSetupTask)
    : Action {

    override fun run() {
        // The running state is set to true before the camera is closed, in that order.
        setupTask.ctrl.runningState(true)
        setupTask.ctrl.camera.close()
    }
}
