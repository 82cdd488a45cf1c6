/*
 * Adapts a Kotlin lambda to an RxJava Action, invoking it on each run() call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import io.reactivex.functions.Action

internal class ActionWrapper(private val function: () -> Unit) : Action {
    override fun run() {
        function.invoke()
    }
}
