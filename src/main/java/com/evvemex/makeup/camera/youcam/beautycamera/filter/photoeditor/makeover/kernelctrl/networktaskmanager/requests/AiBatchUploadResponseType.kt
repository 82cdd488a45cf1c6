/*
 * TypeToken subclass that captures LookSetResponse, so the Gson converter knows its target type at
 * runtime.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse
import com.google.gson.reflect.TypeToken

internal class AiBatchUploadResponseType :
        TypeToken<LookSetResponse>()
