/*
 * Applies a chosen look to the photo being edited. The look data is read inside an open session.
 * Guava futures then load the look from the network, turn it into a DataEditCenter through
 * PrepareSetting, and hand a style request to the edit activity. Just before styling, the
 * adapter's selected look is checked against the requested one, so a late result for a look the
 * user has left is cancelled rather than shown. On success the cached id is cleared and the edit
 * activity gets the finished task.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.app.Activity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.NetworkTaskUtilities
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AiBaCache
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LookApplyHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivity
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.pf.common.futures.FutureWatcher
import com.pf.common.rx.ErrorHandlers
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.functions.Consumer
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class AiBaTryLookEditAdapter(activity: Activity, items: List<AiBaTryLookAdapter.LookItem>) :
    AiBaTryLookAdapter(activity, items) {

    fun applyLookWithActivity(activity: Activity, lookId: String) {
        // The given id is only a key into AiBaCache, and the look data is read under the id it
        // maps to. The selection check, the task's lookGuid and the cache clearing below all keep
        // using the given id.
        val downloadedLookId = AiBaCache.getLookId(lookId)
        Log.d("AiBaTryLookEditAdapter", "apply look with downloadedLookId: $downloadedLookId")

        // Other activities provide neither the session nor the disposable list, so for them the
        // call does nothing beyond the log line above.
        if (activity !is BaseFragmentActivity) return
        val session = activity.openDefaultSession()

        // Adding the subscription to the activity's disposables ties its lifetime to that
        // activity, and everything after observeOn runs on the io scheduler.
        activity.addDisposable(
            Single.wrap(PanelDataCenter.observeLookData(downloadedLookId))
                .observeOn(Schedulers.io())
                // the session is closed however the load ends
                .doFinally(session::close)
                .subscribe(Consumer<YMKPrimitiveData.LookData> { lookData ->
                    val prepareSettingFuture = FutureWatcher.watch(NetworkTaskUtilities.loadAsync(lookData))
                        .transformAsync(PrepareSetting())

                    prepareSettingFuture
                        .transformAsync {
                            // the user may have picked another look while this one was loading
                            if (!selectedItem.lookId.equals(lookId)) {
                                // Guava passes a cancelled future to onFailure, so a dropped stale
                                // look only writes the error log below and never reaches
                                // onBeautifierTaskDone.
                                Futures.immediateCancelledFuture<BeautifierTaskInfo>()
                            } else {
                                // The look is given its default intensity before being styled.
                                val dataEditCenter = LookApplyHelper.applyDefaultIntensity(it)
                                val beautifierTaskInfo = BeautifierTaskInfo
                                    .builder()
                                    .withDefaults()
                                    .lookGuid(lookId)
                                    .lookTask()
                                    .build()

                                val styleRequest = Stylist.StyleRequest.StyleRequestBuilder(
                                    dataEditCenter,
                                    beautifierTaskInfo
                                ).build()

                                editActivity.applyStyle(styleRequest)
                            }

                        }
                        .addCallback(object : FutureCallback<BeautifierTaskInfo> {
                            override fun onSuccess(result: BeautifierTaskInfo?) {
                                // A null task info stops here, which leaves the cached id in
                                // place.
                                val taskInfo = result ?: return
                                AiBaCache.clearLookId(lookId)
                                editActivity.onBeautifierTaskDone(taskInfo)
                            }

                            override fun onFailure(t: Throwable) {
                                Log.e("AiBaTryLookEditAdapter", "apply look failed", t)
                            }
                        })
                }, ErrorHandlers.DEFAULT))
    }

    /**
     * The cast runs on every access and throws ClassCastException if the adapter was built with
     * any other activity.
     */
    val editActivity: EditViewActivity
        get() = activity as EditViewActivity

    companion object {

        private class PrepareSetting : AsyncFunction<YMKPrimitiveData.LookData, DataEditCenter> {
            override fun apply(input: YMKPrimitiveData.LookData?): ListenableFuture<DataEditCenter> {
                // A null input passes a null guid on to the loader.
                return LookApplyHelper.loadOriginalLookAsync(input?.guid)
            }
        }
    }
}
