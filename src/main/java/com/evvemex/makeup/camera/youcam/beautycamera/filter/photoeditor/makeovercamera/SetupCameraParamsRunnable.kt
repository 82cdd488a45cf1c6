package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

/** Applies the camera parameters and schedules the beauty defaults once the camera is ready. */
class SetupCameraParamsRunnable(
    internal val ctrl: AiBaCameraCtrl,
    private val previewWidth: Int,
    private val previewHeight: Int
) : Runnable {

    override fun run() {
        try {
            ctrl.setupCameraParameters(previewWidth, previewHeight)
            // Set only when setup did not throw; an exception skips every later step except
            // the close.
            ctrl.cameraSettingSuccess = true
            subscribeFirstFrame()
            resetFocusFlags()
        } catch (e: Exception) {
            Log.e("AiBaCameraCtrl", "setupCameraParameters error: ", e)
        } finally {
            ctrl.getCameraHolder().close()
        }
    }

    /** Waits for the camera to be ready and for the view to be laid out (or a 5 s timeout). */
    private fun subscribeFirstFrame() {
        // Emits once the camera is ready and either layout or the 5 s timer has fired; take(1)
        // keeps the defaults to a single application.
        val disposable = Observable.combineLatest(
            ctrl.cameraReady,
            buildReadyObservable(),
            CombineFirstFunction()
        )
            .take(1L)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(CloseAfterCompleteAction(this))
            .subscribe(ReadyConsumer(this), Functions.emptyConsumer<Any>())
        // The pending wait's disposable is held by ctrl rather than here.
        ctrl.setDisposable(disposable)
    }

    /** The visibility flag is set unless this is the first skin-care entry with the A/B test enabled. */
    private fun applyBeautyDefaults() {
        ctrl.getCameraSettings().getBeautifier().setFeatures(true, true, true, true)
        ctrl.getCameraSettings().getBeautifier().setLevel(50)

        val firstEnter = PreferenceHelper.getBoolean("FIRST_ENTER_SKIN_CARE", true)
        // Example: a first skin-care entry with the test on leaves visibility unset; every other
        // combination sets it.
        if (!firstEnter || !ABTestController.isSkinCareEnabled()) {
            ctrl.getCameraSettings().getBeautifier().setVisible(true)
        }
    }

    /** Emits when the camera view is laid out or after a 5-second timer. */
    private fun buildReadyObservable(): Observable<Any> =
        Observable.merge<Any>(
            Observable.timer(5, TimeUnit.SECONDS) as Observable<Any>,
            ctrl.cameraViewLaidOut as Observable<Any>
        )

    /**
     * Ends with the flag false; the completion action later sets it back to true.
     */
    private fun resetFocusFlags() {
        ctrl.setFocusFlag(true)
        ctrl.setFocusFlag(false)
    }

    companion object {
        /**
         * Entry point for ReapplyRunnable, since applyBeautyDefaults is private to this class.
         */
        fun runDeferredSetup(runnable: SetupCameraParamsRunnable) {
            runnable.applyBeautyDefaults()
        }
    }
}
