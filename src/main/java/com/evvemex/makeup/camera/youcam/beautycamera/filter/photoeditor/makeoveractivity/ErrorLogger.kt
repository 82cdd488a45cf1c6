/*
 * Rx error handler that logs any stream failure, with its stack trace, at error level under the
 * ShowAllCameraInfoActivity tag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal object ErrorLogger : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e("ShowAllCameraInfoActivity", "Init show all camera info error!", error)
    }

}
