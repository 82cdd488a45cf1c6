/*
 * Logs RxJava errors under the favorite-look panel tag. The shared instance is passed as the error
 * consumer when favorite GUIDs are loaded.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel

import com.pf.common.utility.Log
import io.reactivex.functions.Consumer

internal class ErrorLogger<T> : Consumer<T> {
    override fun accept(e: T) {
        // Only Throwables may be passed in, because any other value makes this cast fail.
        logError(e as Throwable)
    }

    private fun logError(e: Throwable) {
        Log.e("FavoriteLookEffectPanel", "getMakeupCamFavoriteLookGuids error: ", e)
    }

    companion object {
        val instance = ErrorLogger<Throwable>()
    }
}
