package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import io.reactivex.functions.BiFunction

/** Keeps the first of the two combined values. */
class CombineFirstFunction : BiFunction<Any, Any, Any> {
    /**
     * In the first-frame wait, this passes the camera-ready value on and drops the timer-or-layout
     * value.
     */
    override fun apply(o1: Any, o2: Any): Any = o1
}
