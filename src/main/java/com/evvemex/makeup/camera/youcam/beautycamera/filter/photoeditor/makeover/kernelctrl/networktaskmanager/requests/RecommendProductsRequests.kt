/*
 * Static entry point for product recommendation requests. It delegates to one shared factory and
 * holds two private values that the task reads: the upload_option field value and the log tag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AiRecommendResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter

object RecommendProductsRequests {

    @JvmField
    val factory = RecommendProductsRequestFactory()

    @JvmStatic
    fun getUploadOption(): String {
        return uploadOption
    }

    @JvmStatic
    fun getRequestTag(): String {
        return requestTag
    }

    @JvmStatic
    fun createRequest(imageUrl: String, mainColorEyeShadow: Boolean): RequestProvider {
        return factory.createRequest(imageUrl, mainColorEyeShadow)
    }

    @JvmStatic
    fun createResponse(): ResponseConverter<AiRecommendResponse> {
        return factory.createResponse()
    }

    /**
     * Sent as upload_option on every recommendation request. It is private and nothing here
     * changes it, so it stays take_photo.
     */
    private var uploadOption = "take_photo"

    /**
     * Log tag that RecommendProductsRequestTask uses for its request URL line.
     */
    private var requestTag = "GetAIRecommendProducts"

}
