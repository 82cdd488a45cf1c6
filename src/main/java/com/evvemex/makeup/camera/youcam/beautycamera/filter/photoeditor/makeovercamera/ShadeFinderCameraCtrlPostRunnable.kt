package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

/**
 * Runs [ShadeFinderCameraCtrl.resetLiveMakeup] and then posts [ShadeFinderCameraCtrlResetRunnable].
 */
internal class ShadeFinderCameraCtrlPostRunnable(private val ctrl: ShadeFinderCameraCtrl) : Runnable {

    override fun run() {
        ctrl.resetLiveMakeup()
        // The flag is cleared in a later main-handler message, only after resetLiveMakeup has
        // returned.
        post()
    }

    /**
     * Posts [ShadeFinderCameraCtrlResetRunnable] to the controller's main handler
     */
    private fun post() {
        ctrl.mainHandler.post(ShadeFinderCameraCtrlResetRunnable)
    }
}
