package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AiRecommendResponse
import com.google.gson.reflect.TypeToken

/**
 * This subclass keeps the AiRecommendResponse type at runtime for Gson.
 */
internal class RecommendProductsResponseType :
        TypeToken<AiRecommendResponse>()
