/*
 * Creates the product recommendation request for an image URL, and the converter that parses its
 * reply into AiRecommendResponse through BaseResult's Gson. RecommendProductsRequests holds the
 * instance in use.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AiRecommendResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter

class RecommendProductsRequestFactory {

    /**
     * The task sends mainColorEyeShadow as the text true or false in the maincoloreyeshadow field.
     */
    fun createRequest(imageUrl: String, mainColorEyeShadow: Boolean): RequestProvider {
        return RecommendProductsRequestTask(imageUrl, mainColorEyeShadow)
    }

    fun createResponse(): ResponseConverter<AiRecommendResponse> {
        // The converter uses BaseResult's token for the outer result and AiRecommendResponse for the
        // payload.
        return ResponseConverter.JsonConverter(BaseResult.GSON, RecommendProductsResponseType())
    }

}
