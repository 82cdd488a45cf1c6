/*
 * Wraps a Kotlin lambda as an RxJava Action, so run() just invokes it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel

private class CallbackAction(private val callback: () -> Unit) : io.reactivex.functions.Action {
    override fun run() {
        callback.invoke()
    }
}
