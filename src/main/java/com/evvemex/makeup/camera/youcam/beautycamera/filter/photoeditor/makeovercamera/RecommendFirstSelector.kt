/*
 * RxJava combiner that returns its first argument and ignores the second.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import io.reactivex.functions.BiFunction

class RecommendFirstSelector : BiFunction<Any, Any, Any> {
    override fun apply(o1: Any, o2: Any): Any = o1
}
