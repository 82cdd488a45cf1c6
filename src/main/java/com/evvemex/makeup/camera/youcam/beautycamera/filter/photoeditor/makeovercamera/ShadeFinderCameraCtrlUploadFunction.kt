/*
 * RxJava mapping step that turns a saved file into the upload request's Single, so the upload can
 * follow a step that produces a file.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests
import io.reactivex.functions.Function
import io.reactivex.Single
import java.io.File

/**
 * Uploads the [file] with a [NetworkRequests.FileRequest]
 */
internal class ShadeFinderCameraCtrlUploadFunction
    : Function<File, Single<UploadResponse>> {

    // The fixed flag and the two labels go unchanged to FileRequest, and execute returns the
    // Single that the stream subscribes to.
    override fun apply(file: File): Single<UploadResponse> {
        return NetworkRequests.FileRequest(file, true, "Shade", "Y4B_Android").execute();
    }
}
