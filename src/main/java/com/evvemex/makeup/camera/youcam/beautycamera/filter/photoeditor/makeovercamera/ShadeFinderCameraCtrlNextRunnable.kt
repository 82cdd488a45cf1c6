package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

/**
 * Configures the makeup settings through the setup task
 */
internal class ShadeFinderCameraCtrlNextRunnable(val setupTask: ShadeFinderCameraCtrlSetupTask)
    : Runnable {

    override fun run() {
        // Each run applies the full configuration again, without checking earlier runs.
        ShadeFinderCameraCtrlSetupTask.runConfigure(setupTask)
    }
}
