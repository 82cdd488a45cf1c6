/*
 * Camera controller for the makeover camera, built on CameraCtrl. Once the camera starts, it fits
 * the GPU image to the camera's YUV buffer and hides only the reset effect icon, so the media
 * buttons stay visible. It also removes the preview padding and accepts any brightness range.
 * Shots use a ShotAndCountdownTimer, and the first argument to the reset state is always false.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View
import com.torletro.clgpuimage.GPUImage
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.google.common.collect.Range
import com.pf.common.utility.ViewGroupFinder
import com.pf.makeupcam.camera.GPUImageCameraView

class MakeoverCameraController(activity: FragmentActivity, baseSupport: BaseSupport, accountHoldSupport: BaseFragmentActivity.BillingHelper, rootView: View, cameraGLSurfaceView: GPUImageCameraView, cameraCtrlListener: CameraCtrl.CameraCtrlListener) : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {
    /**
     * The base start runs first; the scale type and the hidden icon are then applied on top of it.
     */
    override fun onCameraStart() {
        super.onCameraStart()
        cameraView.gpuImage.setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        ViewGroupFinder
                .findViews(rootView, support, billingHelper, R.id.cameraResetEffectIcon)
                .hide()
    }

    /**
     * All four paddings become zero whatever the rect holds, and a null view is skipped.
     */
    override fun resetPadding(padding_view: View?, number: Rect?) {
        padding_view?.setPadding(0, 0, 0, 0)
    }

    /**
     * The ready state comes straight from the current pattern task, with no extra checks.
     */
    override fun isPatternTaskReady(): Boolean {
        return currentPatternTask.isReady()
    }

    /**
     * Every range and pair of bounds passes, null included.
     */
    override fun isRangeValid(brightnessRange: Range<Float>?, min: Int, max: Int): Boolean {
        return true
    }

    /**
     * The timer is assigned to the inherited shotTimer field.
     */
    override fun createShotTimer() {
        shotTimer = ShotAndCountdownTimer()
    }

    /**
     * Only the second argument follows flag.
     */
    override fun setResetVisible(flag: Boolean) {
        setResetState(false, flag)
    }
}
