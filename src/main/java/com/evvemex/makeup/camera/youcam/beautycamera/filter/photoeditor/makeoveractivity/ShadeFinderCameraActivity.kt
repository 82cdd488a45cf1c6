/*
 * Hosts the shade-finder camera screen. onCreate builds a ShadeFinderCameraCtrl around the GL
 * surface view, registers it as the surface holder callback and requests camera permissions. The
 * lifecycle overrides then forward start, resume, pause, stop and destroy to it. When isFallback
 * is set, or cameraCtrl is null, each override only calls the superclass.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity

import android.app.Activity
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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ShadeFinderUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraCtrl
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.ShadeFinderCameraCtrl
import com.pf.common.permission.PermissionBuilder
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.GPUImageCameraView

class ShadeFinderCameraActivity : ExceptionHandlerActivity() {

    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    /**
     * Null until onCreate builds it, in fallback mode, and after onDestroy; the lifecycle
     * overrides test it to skip controller calls.
     */
    private var cameraCtrl: ShadeFinderCameraCtrl? = null
    private var isFallback = false
    /**
     * Called by the controller when the camera flow ends, and by onActivityResult after a failed
     * benchmark. It clears the termination runnable, but resets shade data and finishes only when
     * the permission check passes; otherwise the activity stays open.
     */
    private val cameraCtrlListener = object : ShadeFinderCameraCtrl.CameraCtrlCallback {
        override fun onCameraFinished() {
            clearTerminationRunnable()
            if (PermissionChecker.check(this@ShadeFinderCameraActivity).pass()) {
                ShadeFinderUtils.resetShadeData()
                finish()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Camera setup is skipped entirely when the splash checks have not passed
        isFallback = !SplashActivity.isAppInitialized(this) || !SplashActivity.isStartupComplete(this)
        if (isFallback) {
            // Both paths pass null to super.onCreate instead of savedInstanceState.
            super.onCreate(null)
            return
        }
        BeautyCircleSetup.ensureInitialized()
        super.onCreate(null)
        Log.d(TAG, "Create")
        setContentView(R.layout.activity_shade_finder_camera)
        ViewEngine.getInstance().release(-7L)
        StatusManager.getInstance().clearSession()
        StatusManager.getInstance().setCurrentTag("cameraView")
        // The runnable looks the controller up through cameraCtrlOf when it runs, so it does
        // nothing once onDestroy has nulled the field.
        setTerminationRunnable {
            cameraCtrlOf(this)?.onCameraReady()
        }
        cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView)
        // The controller is initialized before it is registered as the surface holder callback;
        // onDestroy removes the same callback before destroying it.
        cameraCtrl = ShadeFinderCameraCtrl(this, this, window.decorView, cameraGLSurfaceView, cameraCtrlListener)
        cameraCtrl?.initialize()
        cameraGLSurfaceView.holder.addCallback(cameraCtrl)
        // No follow-up action on first launch; onNewIntent passes one so the new intent is applied
        // after permissions are granted.
        requestPermission(null)

    }

    override fun onNewIntent(intent: Intent) {
        if (isFallback) {
            super.onNewIntent(intent)
            return
        }
        Log.d(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The intent is handled only in the granted branch, so a denied request drops it.
        requestPermission(Runnable {
            forwardIntent(this@ShadeFinderCameraActivity, intent)
        })
    }

    /**
     * Stores the intent as the current one unless it carries IGNORE_ON_NEW_INTENT set to true or
     * the controller is already gone.
     */
    private fun handleIntent(intent: Intent) {
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }

        if (cameraCtrl == null) {
            return
        }
        setIntent(intent)
    }

    override fun onStart() {
        if (isFallback) {
            super.onStart()
            return
        }
        if (cameraCtrl == null) {
            super.onStart()
            return
        }
        super.onStart()
        Log.d(TAG, "Start")
        cameraCtrlOf(this)?.run {
            start()

        }
    }

    override fun onResume() {
        if (isFallback) {
            super.onResume()
            return
        }
        if (cameraCtrl == null) {
            super.onResume()
            return
        }
        super.onResume()
        Log.d(TAG, "Resume")

        Globals.getInstance().setPendingTag(null)
        // If the controller is not ready, resume ends here without resuming the preview or
        // clearing the session.
        if (!cameraCtrl?.isReady()!!) {
            return
        }
        cameraCtrl?.resumePreview()
        // On a run where the benchmark is not yet done, the benchmark activity is launched with
        // request code 999 instead of refreshing the controller; its result comes back in
        // onActivityResult.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl?.refresh()
        }
        StatusManager.getInstance().clearSession()
    }

    override fun onPause() {
        if (isFallback) {
            super.onPause()
            return
        }
        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.d(TAG, "Pause")
        // The controller is paused before super.onPause, the reverse of onStart and onResume,
        // where super runs first; onStop follows the same order.
        cameraCtrlOf(this)?.run {
            pause()

        }
        super.onPause()
    }

    override fun onStop() {
        if (isFallback) {
            super.onStop()
            return
        }
        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.d(TAG, "Stop")
        cameraCtrlOf(this)?.run {
            stop()

        }
        super.onStop()
    }

    override fun onDestroy() {
        if (isFallback) {
            super.onDestroy()
            return
        }
        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.d(TAG, "Destroy")
        // Unregistering the surface callback before destroying the controller and clearing the
        // field keeps later surface events and overrides from reaching it.
        cameraGLSurfaceView.holder.removeCallback(cameraCtrl)
        cameraCtrlOf(this)?.destroy()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (isFallback) {
            super.onActivityResult(requestCode, resultCode, intent)
            return
        }
        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + intent)
        super.onActivityResult(requestCode, resultCode, intent)
        // The GPU benchmark was not completed: leave the camera
        if (
                requestCode ==
                999

                && resultCode != Activity.RESULT_OK) {

            cameraCtrlListener.onCameraFinished()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (isFallback) {
            return super.onKeyUp(keyCode, event)
        }
        if (cameraCtrl == null) {
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Ignored while a stop is pending. Otherwise default back handling runs directly when there is
     * no controller, and only when isBackHandled returns true when there is one.
     */
    override fun handleBackPress() {

        if (isPendingStop()) {
            return
        }
        if (isFallback) {
            super.handleBackPress()
            return
        }
        val ctrl = cameraCtrl
        if (ctrl == null) {
            super.handleBackPress()
            return
        }
        if (ctrl.isBackHandled()) {
            super.handleBackPress()
        }

    }

    /**
     * Returns true when it launched the benchmark, which makes onResume skip refresh. It returns
     * false once the preference records the benchmark as done.
     */
    private fun launchBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.LaunchSettings.isBenchmarkDone()) {
            return false
        } else {
            startActivityForResult(Intent(applicationContext, GpuBenchmarkActivity::class.java)
                    .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal),
                    999)
            return true
        }

    }

    /**
     * On grant, the request is handed to CameraCtrl.onPermissionsGranted and then postAction runs.
     * Errors go to the shared Rx error handler, and postAction is not run.
     */
    private fun requestPermission(postAction: Runnable?) {
        val request = buildPermissionRequest().build()

        request.request()
                .subscribe(
                        object : PermissionBuilder.PermissionGrantedAction(request) {
                            override fun onGranted() {
                                CameraCtrl.onPermissionsGranted(this@ShadeFinderCameraActivity, request)
                                postAction?.run()
                            }
                        }, RxSchedulers.ERROR_HANDLER
                )
    }

    private fun buildPermissionRequest(): PermissionBuilder.PermissionRequest {
        return PermissionHelper.builder(this, R.string.permission_camera_fail)
                .required(CameraCtrl.getRequiredPermissions())
                                .optional(CameraCtrl.getOptionalPermissions())
                .setRationaleActivity(PromotionWebViewerActivity::class.java)

    }

    companion object {
        private const val TAG = "ShadeFinderCameraActivity"

        private fun forwardIntent(activity: ShadeFinderCameraActivity, intent: Intent) {
            activity.handleIntent(intent)

        }

        private fun cameraCtrlOf(activity: ShadeFinderCameraActivity): ShadeFinderCameraCtrl? {
            return activity.cameraCtrl
        }
    }
}
