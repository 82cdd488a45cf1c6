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
import com.pf.makeupcam.camera.FocusAreaView
import com.pf.makeupcam.camera.FocusController
import com.pf.makeupcam.camera.GPUImageCameraView
import com.pf.makeupcam.camera.TouchEventHandler

/**
 * Camera controller of the live preview from the store: shows the tried item's store page over the preview, hands
 * it the preview's start (it applies the tried item then) and the flings on the preview (the collection's next or
 * previous item), and hides the media buttons and the reset effect icon.
 */
class LivePreviewCameraCtrl(
        activity: FragmentActivity,
        baseSupport: BaseSupport,
        accountHoldSupport: BaseFragmentActivity.BillingHelper,
        rootView: View,
        cameraGLSurfaceView: GPUImageCameraView,
        cameraCtrlListener: CameraCtrl.CameraCtrlListener)
    : CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener) {
    private val page = LivePreviewFragment()

    override fun init() {
        super.init()
        // The store page of the tried item (LivePreviewFragment reads the camera intent's LIVE_PREVIEW_* extras).
        page.arguments = activity.intent.extras
        page.setCameraCtrl(this)
        activity.supportFragmentManager.beginTransaction().replace(R.id.cameraPanelContainer, page).commit()
        // As in PipCameraCtrl: a touch on the preview focuses, and a fling goes to the page.
        val focusAreaView = rootView.findViewById<FocusAreaView>(R.id.focusAreaView)
        val touchHandler = TouchEventHandler(FocusController(activity), focusAreaView)
        focusAreaView.setOnTouchListener(GestureTouchListener(activity, touchHandler, rootView.findViewById(R.id.cameraZoomView),
                FlingGestureListener { direction -> page.onFling(direction) }))
        cameraSettings.liveMakeupCtrl.setTouchEventHandler(touchHandler)
    }

    override fun onCameraStart() {
        super.onCameraStart()
        // Set after super.onCameraStart, so it is applied last.
        cameraView.gpuImage.setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        ViewGroupFinder
                .findViews(rootView, support, billingHelper, R.id.cameraMediaButtons, R.id.cameraResetEffectIcon)
                .hide()
        // The preview runs and takes effects: the page applies its tried item.
        page.reapplyCurrent()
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
