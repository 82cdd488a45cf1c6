/*
 * RxJava error consumer for the upload stream; it only logs the throwable under the controller's
 * tag and does not rethrow it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

/**
 * Logs the [e] when the upload failed
 */
internal class ShadeFinderCameraCtrlUploadErrorLogger
    : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        Log.e("ShadeFinderCameraCtrl", "upload to S3 failed: ", e)
    }
}
