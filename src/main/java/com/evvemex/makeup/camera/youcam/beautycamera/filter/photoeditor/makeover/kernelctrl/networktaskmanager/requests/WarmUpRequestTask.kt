/*
 * Builds a request to the warm-up URL with no fields and logs that URL under the WarmUp tag.
 * Because it is an object, one instance serves every call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.pf.common.network.RequestProvider
import com.pf.common.utility.Log
import com.pf.common.utility.UrlParser

internal object WarmUpRequestTask : RequestProvider {

    override fun `get`(): UrlParser {
        val urlParser = UrlParser(YMKNetworkAPI.warmUpUrl())
        Log.d(WarmUpRequests.getRequestTag(), "WarmUp request url: " + urlParser.url())
        return urlParser
    }

}
