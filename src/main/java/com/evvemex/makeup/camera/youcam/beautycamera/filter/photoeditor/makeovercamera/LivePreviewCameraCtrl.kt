package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View
import com.torletro.clgpuimage.GPUImage
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseSupport
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.LivePreviewFragment
import com.google.common.collect.Range
import com.pf.common.utility.ViewGroupFinder
import com.pf.makeupcam.camera.GPUImageCameraView

/**
 * Camera controller of the live preview from the store: shows the tried item's store page over the preview, and
 * hides the media buttons and the reset effect icon.
 */
class LivePreviewCameraCtrl(
        activity: FragmentActivity,
        baseSupport: BaseSupport,
        accountHoldSupport: BaseFragmentActivity.BillingHelper,
        rootView: View,
        cameraGLSurfaceView: GPUImageCameraView,
        cameraCtrlListener: CameraCtrl.CameraCtrlListener)
    : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {
    override fun init() {
        super.init()
        // The store page of the tried item (LivePreviewFragment reads the camera intent's LIVE_PREVIEW_* extras).
        val page = LivePreviewFragment()
        page.arguments = activity.intent.extras
        page.setCameraCtrl(this)
        activity.supportFragmentManager.beginTransaction().replace(R.id.cameraPanelContainer, page).commit()
    }

    override fun onCameraStart() {
        super.onCameraStart()
        // Set after super.onCameraStart, so it is applied last.
        cameraView.gpuImage.setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        ViewGroupFinder
                .findViews(rootView, support, billingHelper, R.id.cameraMediaButtons, R.id.cameraResetEffectIcon)
                .hide()
    }

    override fun onStop() {
        super.onStop()
        // The panel reset happens only after the base stop has run.
        CameraPanel.resetPanel()
    }

    override fun resetPadding(padding_view: View?, number: Rect?) {
        // Padding is always zeroed; the Rect argument is ignored.
        padding_view?.setPadding(0, 0, 0, 0)
    }

    /**
     * Forwards straight to CameraPanel; no panel state is kept on this controller.
     */
    fun applyOptions(inMakeupMode: Boolean, animation: Boolean) {
        CameraPanel.setPanelState(inMakeupMode, animation)
    }

    override fun isRangeValid(brightnessRange: Range<Float>?, min: Int, max: Int): Boolean {
        // Every brightness range is accepted, whatever min and max are.
        return true
    }

    override fun setResetVisible(flag: Boolean) {
        // The first argument to setResetState is always false here; only flag passes through.
        setResetState(false, flag)
    }
}
