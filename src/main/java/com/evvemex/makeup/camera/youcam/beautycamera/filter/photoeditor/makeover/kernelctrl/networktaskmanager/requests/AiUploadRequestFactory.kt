/*
 * Pairs the single-file AI upload task with a converter that parses the reply into UploadResponse
 * through BaseResult's shared Gson. AiUploadRequests keeps the instance callers go through.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import java.io.File

class AiUploadRequestFactory {

    /**
     * The task reads the file only when its get() runs, not here.
     */
    fun createRequest(file: File): RequestProvider {
        return AiUploadRequestTask(file)
    }

    fun createResponse(): ResponseConverter<UploadResponse> {
        return ResponseConverter.JsonConverter(BaseResult.GSON, AiUploadResponseType())
    }

}
