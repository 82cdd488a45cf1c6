package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.pf.makeupcam.camera.LiveMakeupCtrl

/**
 * Clears the auto-focus moving state of [LiveMakeupCtrl].
 */
internal object ShadeFinderCameraCtrlResetRunnable
    : Runnable {

    // Stateless, so one object instance serves every post.
    override fun run() {
        LiveMakeupCtrl.setFocusMoving(false)
    }
}
