/*
 * Hosts the camera screen. It builds an AiBaCameraCtrl over the GL surface view and forwards
 * lifecycle steps and back presses to it. When splash startup has not finished, fallbackMode makes
 * each override just call super, so no controller is built. Camera permissions are requested on
 * create and on every new intent, and a new intent is applied only after they are granted. On
 * resume, if the GPU benchmark has not been done, GpuBenchmarkActivity is started instead of the
 * preview, and a result other than OK closes the screen.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.torletro.beautycircle.BeautyCircleSetup
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.ViewEngine
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.PermissionHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.AiBaCameraCtrl
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl
import com.pf.common.permission.PermissionBuilder
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class AiBaCameraActivity : ExceptionHandlerActivity() {

    companion object {
        private const val LOG_TAG = "AiBaCameraActivity"

        /**
         * Ties the benchmark result in onActivityResult back to launchBenchmarkIfNeeded.
         */
        private const val REQUEST_CODE_GPU_BENCH_CAMERA = 999

        /**
         * Boolean intent extra; when true, applyIntent drops the new intent and getIntent keeps
         * returning the old one.
         */
        const val FLAG_IGNORE_ON_NEW_INTENT = "IGNORE_ON_NEW_INTENT"
    }

    private lateinit var cameraView: GPUImageCameraView
    private var cameraCtrl: AiBaCameraCtrl? = null

    /**
     * Set once in onCreate; when true, cameraView and cameraCtrl are never set up, so each
     * override must return before touching them.
     */
    private var fallbackMode = false

    /**
     * Exit path shared with a failed benchmark result: it clears the termination runnable and
     * finishes only when the permission check passes.
     */
    private val ctrlListener = object : AiBaCameraCtrl.Listener {
        override fun onExit() {
            clearTerminationRunnable()
            if (PermissionChecker.forActivity(this@AiBaCameraActivity).pass()) finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Decided before super.onCreate so the early return skips every camera setup step.
        fallbackMode =
            !SplashActivity.isAppInitialized(this) || !SplashActivity.isStartupComplete(this)


        if (fallbackMode) {
            // Saved state is passed as null here and below, so the base class restores nothing
            // from a previous instance.
            super.onCreate(null)
            return
        }

        BeautyCircleSetup.ensureInitialized()

        super.onCreate(null)
        Log.d(LOG_TAG, "Create")
        setContentView(R.layout.activity_ai_ba_camera)
        ViewEngine.getInstance().release(-7L)
        StatusManager.getInstance().clearSession()
        StatusManager.getInstance().setCurrentTag("cameraView")
        // Lets the base class terminate the controller; onExit clears this before finishing.
        setTerminationRunnable { cameraCtrl?.terminate() }

        cameraView = findViewById(R.id.cameraGLSurfaceView)
        cameraCtrl = AiBaCameraCtrl(this, this, window.decorView, cameraView, ctrlListener)
        cameraCtrl?.initialize()
        // The controller gets the surface holder callbacks; onDestroy removes it before destroying
        // the controller.
        cameraView.holder.addCallback(cameraCtrl)

        // Null action: on create, granted permissions are only reported to
        // CameraCtrl.onPermissionsGranted.
        runAfterPermission(null)
    }

    override fun onNewIntent(intentNw: Intent) {
        if (fallbackMode) {
            super.onNewIntent(intentNw)
            return
        }
        Log.d(LOG_TAG, "NewIntent")

        super.onNewIntent(intentNw)

        // The intent is applied only inside the granted action, so if permissions are denied it is
        // never set.
        runAfterPermission(Runnable { applyIntent(intentNw) })
    }

    private fun applyIntent(intentNw: Intent) {
        if (intentNw.getBooleanExtra(FLAG_IGNORE_ON_NEW_INTENT, false)) {
            return
        }
        // Without a controller the new intent is dropped as well.
        if (cameraCtrl == null) return
        setIntent(intentNw)
    }

    override fun onStart() {
        if (fallbackMode) {
            super.onStart()
            return
        }

        // cameraCtrl is null only after onDestroy cleared it, so only super runs.
        if (cameraCtrl == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.d(LOG_TAG, "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (fallbackMode) {
            super.onResume()
            return
        }

        if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.d(LOG_TAG, "Resume")


        // Runs before the canResume check, so the pending tag is cleared even when the controller
        // declines to resume.
        Globals.getInstance().setPendingTag(null)

        // When canResume is false, onResume, the preview and the session clear are all skipped;
        // the null guard above keeps the !! from throwing.
        if (!cameraCtrl?.canResume()!!) {
            return
        }

        cameraCtrl?.onResume()

        // The preview starts only when the benchmark is done; otherwise the benchmark activity
        // starts and its result arrives in onActivityResult.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl?.startPreview()
        }

        StatusManager.getInstance().clearSession()
    }

    override fun onPause() {
        if (fallbackMode) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.d(LOG_TAG, "Pause")
        // The controller pauses before super, the reverse of start and resume, where super runs
        // first.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (fallbackMode) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.d(LOG_TAG, "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (fallbackMode) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.d(LOG_TAG, "Destroy")
        // The surface callback is removed before destroy so no surface event reaches a destroyed
        // controller; the null field then sends later calls through the null guards.
        cameraView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (fallbackMode) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.v(
            LOG_TAG,
            "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data"
        )
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // A benchmark that did not return RESULT_OK exits through the same path as the
            // controller's own exit.
            requestCode == REQUEST_CODE_GPU_BENCH_CAMERA && resultCode != RESULT_OK -> ctrlListener.onExit()
        }
    }

    override fun finish() {
        super.finish()
        // Zero for both resources means no close animation.
        overridePendingTransition(0, 0)  // override animation
    }

    override fun onKeyUp(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        if (fallbackMode) return super.onKeyUp(keyCode, keyEvent)
        if (cameraCtrl == null) return super.onKeyUp(keyCode, keyEvent)
        return super.onKeyUp(keyCode, keyEvent)
    }

    override fun handleBackPress() {
        // Back presses are ignored while a stop is pending, even in fallback mode.
        if (isPendingStop) return

        if (fallbackMode) {
            super.handleBackPress()
            return
        }

        val cameraCtrl = cameraCtrl
        if (cameraCtrl == null) {
            super.handleBackPress()
            return
        }

        // Base back handling runs only when the controller's onBackPressed returns true.
        if (cameraCtrl.onBackPressed()) {
            super.handleBackPress()
        }
    }

    private fun launchBenchmarkIfNeeded(): Boolean {
        // Returning false lets onResume start the preview.
        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()) {
            return false
        }
        // The source is sent as the Int ordinal of GpuBenchmarkActivity.Source.
        startActivityForResult(
            Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra(
                    "TRIGGER_SOURCE",
                    GpuBenchmarkActivity.Source.CAMERA.ordinal
                ),
            REQUEST_CODE_GPU_BENCH_CAMERA
        )
        return true
    }

    private fun runAfterPermission(onGranted: Runnable?) {
        // A new request is built on each call; the granted action first reports the builder to
        // CameraCtrl, then runs onGranted, and errors are only logged.
        val permissionBuilder = buildPermissionRunner().build()
        permissionBuilder
            .request()
            .subscribe(object : PermissionBuilder.PermissionGrantedAction(permissionBuilder) {

                override fun onPermissionGranted() {
                    CameraCtrl.onPermissionsGranted(this@AiBaCameraActivity, permissionBuilder)
                    onGranted?.run()
                }
            }, RxSchedulers.logError)
    }

    private fun buildPermissionRunner(): PermissionBuilder.PermissionRequest {
        // The required and optional permission lists come from CameraCtrl; the fail message and
        // PromotionWebViewerActivity are handed to the builder for the denied case.
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
            .required(CameraCtrl.getRequiredPermissions())
            .optional(CameraCtrl.getOptionalPermissions())
            .fallbackActivity(PromotionWebViewerActivity::class.java)
    }
}
