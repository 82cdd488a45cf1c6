/*
 * TypeToken subclass that keeps UploadResponse as the runtime target type for the Gson converter
 * built in AiUploadRequestFactory.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse
import com.google.gson.reflect.TypeToken

internal class AiUploadResponseType :
        TypeToken<UploadResponse>()
