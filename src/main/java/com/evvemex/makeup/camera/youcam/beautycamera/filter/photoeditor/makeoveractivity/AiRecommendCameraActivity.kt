/*
 * Hosts the AI recommendation camera. onCreate builds an AiRecommendCameraCtrl over the GL surface
 * view, and the lifecycle callbacks forward to it. If the app is not initialized or startup is
 * incomplete, skipSetup is set and every override just calls the base. The controller is null when
 * setup is skipped and after onDestroy, and each callback checks for that. The activity closes
 * through CameraCloseListener. The controller can trigger that, and so can a GPU benchmark result
 * other than RESULT_OK.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.torletro.beautycircle.BeautyCircleSetup
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.AiRecommendCameraCtrl
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl
import com.pf.common.permission.PermissionBuilder
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

/**
 * This is the camera for AI recommendation.
 */
class AiRecommendCameraActivity : ExceptionHandlerActivity() {
    /**
     * Created with the activity so it exists before the controller that receives it in onCreate.
     */
    private val cameraCloseListener = CameraCloseListener()

    private var cameraCtrl: AiRecommendCameraCtrl? = null
    /**
     * Fixed once in onCreate; each lifecycle override checks it first and falls back to the base
     * behavior.
     */
    private var skipSetup = false
    private lateinit var cameraView : GPUImageCameraView

    override fun onCreate(savedInstanceState: Bundle?) {
        skipSetup = !SplashActivity.isAppInitialized(this) || !SplashActivity.isStartupComplete(this)
        if (skipSetup) {
            // The base onCreate is still called, with null instead of the saved state, as in the
            // normal path.
            super.onCreate(null)
            return
        }

        BeautyCircleSetup.ensureInitialized()
        super.onCreate(null)
        Log.debug("AiRecommendCameraActivity", "Create")
        setContentView(R.layout.activity_ai_recommend_camera)
        ViewEngine.getInstance().release(-7L)
        StatusManager.getInstance().clearSession()

        StatusManager.getInstance().setCurrentTag("cameraView")
        // Makes sure the camera gets closed on termination; CameraCloseListener clears this before
        // finishing.
        setTerminationRunnable(Runnable { cameraCtrl?.closeCamera() })
        cameraView = this.findViewById<View>(R.id.cameraGLSurfaceView) as GPUImageCameraView
        cameraCtrl = AiRecommendCameraCtrl(this, this, window.decorView, cameraView, cameraCloseListener)
        cameraCtrl?.init()

        // Registers the controller as a SurfaceHolder callback so it hears about surface changes;
        // onDestroy removes it before destroying the controller.
        cameraView.holder.addCallback(cameraCtrl)

        // With no follow-up runnable, only CameraCtrl's permission-granted handling runs once
        // permissions are granted.
        runAfterPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (skipSetup) {
            super.onNewIntent(intent)
            return
        }

        Log.debug("AiRecommendCameraActivity", "NewIntent")
        super.onNewIntent(intent)
        // The new intent is applied only after the permissions are granted; if they are not, it is
        // never applied.
        runAfterPermission(Runnable { updateIntent(intent) })
    }

    private fun updateIntent(intent: Intent) {
        // An intent carrying IGNORE_ON_NEW_INTENT=true, or one arriving with no controller, leaves
        // the current intent in place.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }

        if (cameraCtrl == null) {
            return
        }

        setIntent(intent)
    }

    override fun onStart() {
        if (skipSetup) {
            super.onStart()
            return
        }

        if (cameraCtrl == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.debug("AiRecommendCameraActivity", "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (skipSetup) {
            super.onResume()
            return
        }

        if (cameraCtrl == null) super.onResume()
        else {
            super.onResume()
            Log.debug("AiRecommendCameraActivity", "Resume")
            Globals.getInstance().setPendingTag(null)
            // If the camera is not ready, resume stops here, skipping the controller's resume, the
            // camera start and the session clear.
            if (!cameraCtrl?.isCameraReady()!!) return
            cameraCtrl?.onResume()

            // shouldShowGpuBenchmark launches the benchmark when it has not been done, so in that
            // case the camera is not started here.
            if (!shouldShowGpuBenchmark()) {
                cameraCtrl?.startCamera()
            }

            StatusManager.getInstance().clearSession()
        }
    }

    override fun onPause() {
        if (skipSetup) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }

        Log.debug("AiRecommendCameraActivity", "Pause")
        // The controller pauses before the base onPause, and it stops before the base onStop
        // below.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (skipSetup) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }

        Log.debug("AiRecommendCameraActivity", "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (skipSetup) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }

        Log.debug("AiRecommendCameraActivity", "Destroy")
        cameraView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        // Nulling the controller sends any later callback down the null-controller branch.
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (skipSetup) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.verbose("AiRecommendCameraActivity", "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data")
        super.onActivityResult(requestCode, resultCode, data)
        // Request 999 is the benchmark launched in shouldShowGpuBenchmark; any result other than
        // RESULT_OK closes the camera the same way a controller request does.
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            cameraCloseListener.onCloseRequested()
        }
    }

    override fun finish() {
        super.finish()
        // Add this to enable no animation for Activity finish
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (skipSetup) {
            return super.onKeyUp(keyCode, event)
        }

        if (cameraCtrl == null) {
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPress() {
        // A pending stop makes back presses do nothing at all.
        if (this.isPendingStop) {
            return
        }

        if (skipSetup) {
            super.handleBackPress()
            return
        }

        if (cameraCtrl == null) {
            super.handleBackPress()
            return
        }
        // The base back handling runs only when the controller's onBackPressed returns true;
        // otherwise the press is swallowed.
        if (cameraCtrl != null && cameraCtrl!!.onBackPressed()) super.handleBackPress()
    }

    private fun shouldShowGpuBenchmark(): Boolean {
        // Returns false with no side effect once the benchmark is done; otherwise it starts
        // GpuBenchmarkActivity with request 999 and returns true.
        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()) {
            return false
        }
        startActivityForResult(Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal), 999)
        return true
    }

    private fun runAfterPermission(afterPermission: Runnable?) {
        val builder = createPermissionRequest().build()
        // On a grant, CameraCtrl is notified first and then the optional runnable runs; errors go
        // to RxSchedulers.ERROR_CONSUMER.
        builder.request().subscribe(object : PermissionBuilder.PermissionGrantedAction(builder) {
            override fun onPermissionGranted() {
                CameraCtrl.onPermissionsGranted(this@AiRecommendCameraActivity, builder)
                if (afterPermission != null) {
                    afterPermission.run()
                }
            }
        }, RxSchedulers.ERROR_CONSUMER)
    }

    private fun createPermissionRequest(): PermissionBuilder.PermissionRequest {
        // The camera's required permissions must be granted, and the optional ones are only
        // requested.
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
                .required(CameraCtrl.getRequiredPermissions())
                .optional(CameraCtrl.getOptionalPermissions())
                .withActivity(PromotionWebViewerActivity::class.java)
    }

    private inner class CameraCloseListener : AiRecommendCameraCtrl.CameraStateListener {
        /**
         * The termination runnable set in onCreate is cleared, then the activity finishes only if
         * PermissionChecker passes; otherwise it stays open.
         */
        override fun onCloseRequested() {
            clearTerminationRunnable()
            if (PermissionChecker.forActivity(this@AiRecommendCameraActivity).pass()) {
                finish()
            }
        }
    }

    companion object
}
