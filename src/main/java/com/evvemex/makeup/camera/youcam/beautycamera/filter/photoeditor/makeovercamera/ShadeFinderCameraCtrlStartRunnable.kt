/*
 * Runnable wrapper that passes startAnalysis to any code that takes a Runnable, such as a handler.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

/**
 * Runs [ShadeFinderCameraCtrl.startAnalysis].
 */
internal class ShadeFinderCameraCtrlStartRunnable(private val ctrl: ShadeFinderCameraCtrl)
    : Runnable {

    override fun run() {
        ctrl.startAnalysis()
    }
}
