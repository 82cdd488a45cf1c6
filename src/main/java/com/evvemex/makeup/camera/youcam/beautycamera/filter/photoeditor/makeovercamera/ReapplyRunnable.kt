/*
 * Runnable that applies the beauty defaults of the given SetupCameraParamsRunnable through its
 * companion runDeferredSetup.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

internal class ReapplyRunnable(private val setupRunnable: SetupCameraParamsRunnable) : Runnable {
    override fun run() {
        SetupCameraParamsRunnable.runDeferredSetup(setupRunnable)
    }
}
