/*
 * Static entry point for single-file AI uploads. Every call delegates to one shared
 * AiUploadRequestFactory, and AiUploadRequestTask reads the log tag from here.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import java.io.File

object AiUploadRequests {

    @JvmField
    val factory = AiUploadRequestFactory()

    @JvmStatic
    fun getRequestTag(): String {
        return requestTag
    }

    @JvmStatic
    fun createRequest(file: File): RequestProvider {
        return factory.createRequest(file)
    }

    @JvmStatic
    fun createResponse(): ResponseConverter<UploadResponse> {
        return factory.createResponse()
    }

    /**
     * Log tag for this request type, exposed only through getRequestTag.
     */
    private var requestTag = "UploadForAI"

}
