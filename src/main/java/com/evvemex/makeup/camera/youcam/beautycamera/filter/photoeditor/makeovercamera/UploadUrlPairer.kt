/*
 * RxJava function that attaches a fixed upload URL to a network response. It returns a Single that
 * at once emits the Kotlin pair of that URL and the response.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PlainNetworkResponse
import io.reactivex.Single
import io.reactivex.functions.Function

class UploadUrlPairer(
    private val uploadUrl: String
) : Function<PlainNetworkResponse, Single<Pair<String, PlainNetworkResponse>>> {

    override fun apply(response: PlainNetworkResponse): Single<Pair<String, PlainNetworkResponse>> {
        return wrapUploadResult(response)
    }

    /** Pairs the response with its upload URL. */
    fun wrapUploadResult(response: PlainNetworkResponse): Single<Pair<String, PlainNetworkResponse>> {
        // Single.just emits as soon as something subscribes, and every response is paired with the
        // same uploadUrl given to the constructor.
        return Single.just<Pair<String, PlainNetworkResponse>>(Pair(uploadUrl, response))
    }
}
