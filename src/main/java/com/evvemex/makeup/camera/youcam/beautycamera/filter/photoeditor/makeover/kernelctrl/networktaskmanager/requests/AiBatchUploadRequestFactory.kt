/*
 * Pairs the batch AI upload request with a converter that parses the reply into LookSetResponse
 * through BaseResult's shared Gson. AiBatchUploadRequests holds the instance callers use.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import java.io.File

class AiBatchUploadRequestFactory {

    /**
     * No file is read here; the multipart body is built only when get() runs on the returned task.
     */
    fun createRequest(file: File, timestamp: Long): RequestProvider {
        return AiBatchUploadRequestTask(file, timestamp)
    }

    fun createResponse(): ResponseConverter<LookSetResponse> {
        return ResponseConverter.JsonConverter(BaseResult.GSON, AiBatchUploadResponseType())
    }
}
