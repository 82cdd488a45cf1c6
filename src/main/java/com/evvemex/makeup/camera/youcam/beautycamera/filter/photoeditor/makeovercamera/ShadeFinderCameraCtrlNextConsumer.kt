/*
 * Handles each item emitted by the setup stream by posting the configure step to the controller's
 * main handler.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import io.reactivex.functions.Consumer

/**
 * Posts [ShadeFinderCameraCtrlNextRunnable] to the controller's main handler
 */
internal class ShadeFinderCameraCtrlNextConsumer(val setupTask: ShadeFinderCameraCtrlSetupTask)
    : Consumer<Any> {

    /**
     * The emitted item itself is ignored.
     */
    override fun accept(o: Any) {
        setupTask.ctrl.mainHandler.post(ShadeFinderCameraCtrlNextRunnable(setupTask))
    }
}
