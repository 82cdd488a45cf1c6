/*
 * Keeps a process-wide set of Listener objects in insertion order; add and remove both lock on the
 * set, and adding the same listener twice keeps one entry.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap

import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean

internal object AccountHoldNotifier {

    interface Listener

    private val callbacks = LinkedHashSet<Listener>()
    private var loaded = AtomicBoolean()

    fun addCallback(callback: Listener) {
        synchronized(callbacks) {
            callbacks.add(callback)
        }
    }

    fun removeCallback(callback: Listener) {
        synchronized(callbacks) {
            callbacks.remove(callback)
        }
    }
}
