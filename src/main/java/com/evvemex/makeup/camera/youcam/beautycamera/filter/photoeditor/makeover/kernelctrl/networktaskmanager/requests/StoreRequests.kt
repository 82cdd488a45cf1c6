/*
 * Static entry point for store lookups. Both methods delegate to the single shared
 * StoreRequestFactory, and through JvmStatic and JvmField, Java callers reach them without an
 * instance.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse
import com.pf.common.network.RequestProvider
import com.pf.common.network.ResponseConverter

object StoreRequests {
    @JvmField
    val factory = StoreRequestFactory()

    @JvmStatic
    fun createRequest(storeId: String): RequestProvider {
        return factory.createRequest(storeId)
    }

    @JvmStatic
    fun createResponse(): ResponseConverter<DeviceInfoResponse> {
        return factory.createResponse()
    }

}
