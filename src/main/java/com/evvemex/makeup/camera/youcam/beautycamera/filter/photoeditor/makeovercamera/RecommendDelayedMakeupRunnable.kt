package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

/** Resets the makeup state, then clears the focus-moving state on the UI thread. */
class RecommendDelayedMakeupRunnable(private val ctrl: AiRecommendCameraCtrl) : Runnable {
    override fun run() {
        // The reset runs on the caller's thread; only the focus-moving clear is posted to the UI
        // handler.
        ctrl.resetMakeupState()
        postDisableMakeup()
    }

    private fun postDisableMakeup() {
        ctrl.uiHandler.post(RecommendDisableMakeupRunnable)
    }
}
