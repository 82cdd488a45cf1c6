/*
 * Runs the camera while holding a CameraSessionManager session under its own key, acquired before
 * the base onCreate and released after the base onDestroy.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.os.Bundle
import com.pf.makeupcam.camera.CameraSessionManager

class AiBaTryLookCameraActivity : CameraActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        CameraSessionManager.acquire(LIVE_SETTING_CONTROL_KEY)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        CameraSessionManager.release()
    }

    companion object {
        private const val LIVE_SETTING_CONTROL_KEY = "AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY"
    }
}
