/*
 * Stateless singleton Runnable that clears LiveMakeupCtrl's focus-moving flag, so one instance can
 * be posted many times.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

internal object DisableMakeupRunnable : Runnable {
    override fun run() {
        LiveMakeupCtrl.setFocusMoving(false)
    }
}
