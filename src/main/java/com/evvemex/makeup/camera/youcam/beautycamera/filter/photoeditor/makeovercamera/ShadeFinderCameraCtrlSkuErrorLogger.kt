package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

/**
 * Logs the [e] when getting all shades failed
 */
internal class ShadeFinderCameraCtrlSkuErrorLogger
    : Consumer<Throwable> {

    // Only logs; the throwable is neither rethrown nor stored.
    override fun accept(e: Throwable) {
        Log.e("ShadeFinderCameraCtrl", "[getAllSkusShadeResult] - failed with error: ", e)
    }
}
