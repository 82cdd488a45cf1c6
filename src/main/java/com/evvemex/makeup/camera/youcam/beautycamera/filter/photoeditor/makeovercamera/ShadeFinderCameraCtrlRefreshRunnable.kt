/*
 * Runnable wrapper that passes refreshShades to any code that takes a Runnable.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

/**
 * Runs [ShadeFinderCameraCtrl.refreshShades].
 */
internal class ShadeFinderCameraCtrlRefreshRunnable(private val ctrl: ShadeFinderCameraCtrl)
    : Runnable {

    override fun run() {
        ctrl.refreshShades()
    }
}
