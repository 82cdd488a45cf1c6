/*
 * Builds the product recommendation request for an image that already has a URL. It adds the brand
 * id from the brand settings, a fixed upload option from RecommendProductsRequests, and two
 * boolean flags written as text. The fields are assembled each time get() runs, and any error
 * while adding them is rethrown unchecked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.pf.common.utility.ExceptionUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit
import com.pf.common.network.RequestProvider
import com.pf.common.utility.Log
import com.pf.common.utility.UrlParser
import java.util.Objects

internal class RecommendProductsRequestTask : RequestProvider {
    private val imageUrl: String
    private val mainColorEyeShadow: Boolean

    constructor(imageUrl: String, mainColorEyeShadow: Boolean) {
        this.imageUrl = imageUrl
        this.mainColorEyeShadow = mainColorEyeShadow
    }

    override fun `get`(): UrlParser {
        val urlParser = UrlParser(YMKNetworkAPI.recommendProductsUrl())
        try {
            urlParser.addField("imageUrl", imageUrl)
            // brandId is read when get() runs, so it reflects the brand setting current at that
            // moment.
            urlParser.addField("brandId", ConsultationModeUnit.getBrandSetting().brandId)
            urlParser.addField("upload_option", RecommendProductsRequests.getUploadOption())
            // redis is always the literal text true; of the two flags, only maincoloreyeshadow
            // varies per request.
            urlParser.addField("redis", true.toString())
            urlParser.addField("maincoloreyeshadow", mainColorEyeShadow.toString())
        } catch (t: Throwable) {
            // rethrow as unchecked
            throw Objects.requireNonNull(ExceptionUtils.unchecked(t))
        }
        Log.d(RecommendProductsRequests.getRequestTag(), "GetAIRecommendProducts request url: " + urlParser.url())
        return urlParser
    }
}
