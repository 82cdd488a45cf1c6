/*
 * Runnable wrapper that calls refreshCamera on the given AiBaCameraCtrl when run.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

internal class CameraRefreshRunnable(private val ctrl: AiBaCameraCtrl) : Runnable {
    override fun run() {
        ctrl.refreshCamera()
    }
}
