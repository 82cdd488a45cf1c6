/*
 * RxJava success consumer for the upload stream that only logs the response at debug level;
 * nothing is stored or passed on.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse
import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

/**
 * Logs the [UploadResponse] of the upload
 */
internal class ShadeFinderCameraCtrlUploadResponseLogger
    : Consumer<UploadResponse> {

    // The response is logged through its string form.
    override fun accept(response: UploadResponse) {
        Log.debug("ShadeFinderCameraCtrl", "upload to S3 response: $response")
    }
}
