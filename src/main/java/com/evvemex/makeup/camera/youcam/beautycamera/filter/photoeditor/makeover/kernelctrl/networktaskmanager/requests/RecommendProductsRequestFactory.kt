package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NetworkResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter

class RecommendProductsRequestFactory {

    /**
     * Each call creates a new task holding the image URL and the flag. Fields are added only in
     * get().
     */
    fun createRequest(imageUrl: String, mainColorEyeShadow: Boolean): RequestProvider {
        return RecommendProductsRequestTask(imageUrl, mainColorEyeShadow)
    }

    fun createResponse(): ResponseConverter<NetworkResponse> {
        // The converter uses BaseResult's token for the outer result and NetworkResponse for the
        // payload.
        return ResponseConverter.JsonConverter(BaseResult.typeToken, RecommendProductsResponseType())
    }

}
