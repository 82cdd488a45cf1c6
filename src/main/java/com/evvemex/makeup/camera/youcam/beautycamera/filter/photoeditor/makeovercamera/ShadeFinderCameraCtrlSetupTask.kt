package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera

import com.torletro.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.utility.Log
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

/**
 * Sets up the camera parameters and waits for the camera to be ready; errors are logged.
 */
internal class ShadeFinderCameraCtrlSetupTask(val ctrl: ShadeFinderCameraCtrl)
    : Runnable {

    override fun run() {
        // If any step throws, the rest are skipped and the error is only logged. For example, a
        // failing prepareCameraParameters leaves the camera flag unset and makes no subscription.
        try {
            ctrl.prepareCameraParameters()
            ctrl.setCameraFlag(true)
            subscribe()
            resetFlags()
            // Disposed only after the new setup subscription is stored in ctrl.disposable.
            ctrl.analysisDisposable.dispose()
        } catch (e: Exception) {
            Log.e("ShadeFinderCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    /**
     * Combines the opened camera with [cameraDelayObservable] and stores the subscription in the controller
     */
    private fun subscribe() {
        val setup = Observable.combineLatest(ctrl.cameraOpenedObservable(), cameraDelayObservable(), ShadeFinderCameraCtrlCombiner())
                .take(1L)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(ShadeFinderCameraCtrlCompleteAction(this))
                .subscribe(ShadeFinderCameraCtrlNextConsumer(this), Consumer<Throwable> { e ->
                    Log.e("ShadeFinderCameraCtrl", "setupCameraParameters error: ", e)
                })

        // Kept on the controller so the setup can be disposed of outside this task.
        ctrl.disposable = setup
    }

    /**
     * Sets the flags, the shade finder mode and the enabled state of the makeup settings
     */
    private fun configure() {
        ctrl.makeupCtrl.settings().setFlags(false, false, false, true)
        ctrl.makeupCtrl.settings().setMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
        ctrl.makeupCtrl.settings().setEnabled(true)
    }

    /**
     * @return a source built from a 5 second timer and [ShadeFinderCameraCtrl.onCameraViewLaidOut]
     */
    private fun cameraDelayObservable(): ObservableSource<Any> {
        return Observable.merge(
                Observable.timer(5L, TimeUnit.SECONDS), ctrl.onCameraViewLaidOut
        )
    }

    /**
     * Sets the running state on and then off
     */
    private fun resetFlags() {
        ctrl.runningState(true)
        // Ends with the running state false; the true call still runs first.
        ctrl.runningState(false)
    }

    /**
     * Lets other classes run the private [configure]
     */
    companion object {

        /**
         * configure is private, so ShadeFinderCameraCtrlNextRunnable reaches it through here.
         */
        fun runConfigure(setupTask: ShadeFinderCameraCtrlSetupTask) {
            setupTask.configure()
        }
    }
}
