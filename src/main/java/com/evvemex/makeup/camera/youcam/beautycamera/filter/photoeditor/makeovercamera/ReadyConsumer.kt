package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import io.reactivex.functions.Consumer

/** Posts the beauty defaults to the UI thread. */
class ReadyConsumer(private val setupRunnable: SetupCameraParamsRunnable) : Consumer<Any> {
    /**
     * Still posts although already on the main thread, so the defaults run in a later message.
     */
    override fun accept(o: Any?) {
        setupRunnable.ctrl.uiHandler.post(ReapplyRunnable(setupRunnable))
    }
}
