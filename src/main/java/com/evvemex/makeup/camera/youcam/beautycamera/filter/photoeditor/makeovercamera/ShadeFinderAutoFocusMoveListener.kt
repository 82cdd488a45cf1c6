/*
 * Camera auto-focus callback that logs each focus start or stop and copies that state into
 * LiveMakeupCtrl's static focus-moving flag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

/**
 * Passes the auto-focus moving state to [LiveMakeupCtrl].
 */
class ShadeFinderAutoFocusMoveListener : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(start: Boolean, camera: Camera) {
        Log.debug("onAutoFocusMoving", start.toString())
        // Both branches pass start through unchanged.
        if (start) {
            LiveMakeupCtrl.setFocusMoving(true)
        } else {
            LiveMakeupCtrl.setFocusMoving(false)
        }
    }

}
