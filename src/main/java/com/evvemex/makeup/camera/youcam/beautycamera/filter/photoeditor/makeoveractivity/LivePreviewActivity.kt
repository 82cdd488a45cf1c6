/*
 * Runs the live preview camera while holding a CameraSessionManager session under its own key,
 * acquired before the base onCreate and released after the base onDestroy. A result for request
 * 1205 reapplies the camera options with the current subscription state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.content.Intent
import android.os.Bundle
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo
import com.pf.makeupcam.camera.CameraSessionManager

/**
 * This is the camera for Live Preview.
 */
class LivePreviewActivity : CameraActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        CameraSessionManager.acquire(LIVE_SETTING_CONTROL_KEY)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        CameraSessionManager.release()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 1205 is handled here alone and is never passed on to the base, whatever the
        // result code.
        if (requestCode == 1205) {
            val iapInfo = IAPInfo.getInstance()
            applyCameraOptions(true, iapInfo.isSubscribed())
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        private const val LIVE_SETTING_CONTROL_KEY = "LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY"
    }
}
