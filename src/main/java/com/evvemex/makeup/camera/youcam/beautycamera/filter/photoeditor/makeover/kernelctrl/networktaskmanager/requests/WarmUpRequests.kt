/*
 * Static entry point for warm-up requests, delegating to its shared factory. WarmUpRequestTask
 * reads the private tag through getRequestTag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.pf.common.network.RequestProvider

object WarmUpRequests {

    @JvmStatic
    fun getRequestTag(): String {
        return requestTag
    }

    @JvmStatic
    fun createRequest(): RequestProvider {
        return factory.createRequest()
    }

    private var requestTag = "WarmUp"

    @JvmField
    val factory = WarmUpRequestFactory()
}
