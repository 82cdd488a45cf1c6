/*
 * Static entry point for batch AI uploads. The wrappers delegate to one shared factory, and
 * AiBatchUploadRequestTask reads the log tag from here when it logs the built URL.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter
import java.io.File

object AiBatchUploadRequests {

    @JvmField
    val factory = AiBatchUploadRequestFactory()

    @JvmStatic
    fun getRequestTag(): String {
        return requestTag
    }

    @JvmStatic
    fun createRequest(file: File, timestamp: Long): RequestProvider {
        return factory.createRequest(file, timestamp)
    }

    @JvmStatic
    fun createResponse(): ResponseConverter<LookSetResponse> {
        return factory.createResponse()
    }

    /**
     * Log tag for this request type, which other code reads through getRequestTag.
     */
    private var requestTag = "UploadForAIBA"

}
