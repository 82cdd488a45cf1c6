/*
 * Builds the store lookup request, sending the given store id as the only field on the store URL.
 * Unlike the upload tasks, it logs nothing and wraps no exceptions.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.pf.common.network.RequestProvider
import com.pf.common.utility.UrlParser

internal class StoreRequestTask : RequestProvider {
    private val storeId: String

    constructor(storeId: String) {
        this.storeId = storeId
    }

    override fun `get`(): UrlParser {
        val urlParser = UrlParser(YMKNetworkAPI.storeUrl())
        urlParser.addField("storeId", storeId)
        return urlParser
    }
}
