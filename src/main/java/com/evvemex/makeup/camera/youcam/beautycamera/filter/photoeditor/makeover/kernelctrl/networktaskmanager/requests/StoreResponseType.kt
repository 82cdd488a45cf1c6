/*
 * TypeToken subclass that fixes DeviceInfoResponse as the runtime target type for the store
 * converter's Gson parsing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse
import com.google.gson.reflect.TypeToken

internal class StoreResponseType :
        TypeToken<DeviceInfoResponse>()
