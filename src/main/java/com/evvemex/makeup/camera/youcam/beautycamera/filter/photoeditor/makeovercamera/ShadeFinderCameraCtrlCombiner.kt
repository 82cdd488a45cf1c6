package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import io.reactivex.functions.BiFunction

/**
 * Keeps the first of the two combined values
 */
internal class ShadeFinderCameraCtrlCombiner
    : BiFunction<Any, Any, Any> {

    override fun apply(o1: Any, o2: Any): Any {
        // The second argument is discarded; only o1 is passed on.
        return o1
    }
}
