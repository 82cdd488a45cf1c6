/*
 * Creates the store request for a store id, and the converter that parses the reply with
 * BaseResult's Gson into DeviceInfoResponse, the type that StoreResponseType fixes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter

class StoreRequestFactory {

    fun createRequest(storeId: String): RequestProvider {
        return StoreRequestTask(storeId)
    }

    fun createResponse(): ResponseConverter<DeviceInfoResponse> {
        return ResponseConverter.JsonConverter(BaseResult.GSON, StoreResponseType())
    }

}
