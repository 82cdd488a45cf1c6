/*
 * Hands out the single shared WarmUpRequestTask object; no response converter is defined for
 * warm-up.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests

import com.pf.common.network.RequestProvider

class WarmUpRequestFactory {

    fun createRequest(): RequestProvider {
        return WarmUpRequestTask
    }

}
