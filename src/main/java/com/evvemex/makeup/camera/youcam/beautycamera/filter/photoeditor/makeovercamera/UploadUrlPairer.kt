package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NetworkResponse
import io.reactivex.Single
import io.reactivex.functions.Function

class UploadUrlPairer(
    private val uploadUrl: String
) : Function<NetworkResponse, Single<Pair<String, NetworkResponse>>> {

    /**
     * Every response is paired with the same URL given at construction.
     */
    override fun apply(response: NetworkResponse): Single<Pair<String, NetworkResponse>> {
        return wrapUploadResult(response)
    }

    /** Pairs the response with its upload URL. */
    fun wrapUploadResult(response: NetworkResponse): Single<Pair<String, NetworkResponse>> {
        // Single.just emits the pair immediately, with no further network work.
        return Single.just<Pair<String, NetworkResponse>>(Pair(uploadUrl, response))
    }
}
