/*
 * Relays the camera's auto-focus movement callback into LiveMakeupCtrl's focus-moving flag and
 * logs each start or stop; the flag always takes the same value as start.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

/** Forwards auto-focus movement to [LiveMakeupCtrl]. */
class AutoFocusMoveListener : Camera.AutoFocusMoveCallback {
    override fun onAutoFocusMoving(start: Boolean, camera: Camera?) {
        Log.debug("onAutoFocusMoving", start.toString())
        if (start) {
            LiveMakeupCtrl.setFocusMoving(true)
        } else {
            LiveMakeupCtrl.setFocusMoving(false)
        }
    }
}
