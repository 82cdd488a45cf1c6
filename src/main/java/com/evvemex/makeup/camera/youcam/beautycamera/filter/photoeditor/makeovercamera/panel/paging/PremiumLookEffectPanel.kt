/*
 * Runs the premium look panel, a paging panel whose pages come from a MakeupCollectionPagingSource
 * and whose more button opens the web store. On creation it restores the selected look from the
 * live camera's current look. Before loading its first look it checks the host intent for a
 * TRY_MAKEUP_COLLECTION URI. That URI names either a collection (guid), downloaded if needed
 * behind a busy session, or one look with a download URL (DlUrl and LkGuid), fetched by an
 * ApplyTask that back press cancels. Both paths end on the main thread by setting selectedLook and
 * subscribing to the paging data's selection, and failures show a network error dialog that backs
 * out of the host.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPWebStoreHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CollectionDownloadState
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.BusySession
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCollectionResponse
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.ApplyTask
import com.pf.common.network.event.DownloadCompleteEvent
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxErrorHandlers
import com.pf.common.utility.Log
import com.pf.common.utility.PermissionChecker
import com.pf.makeupcam.camera.LiveSettingCtrl
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.internal.functions.Functions

import java.util.Arrays

import w.dialogs.AlertDialog

/**
 * The nested Rx functions below hold only the guid or session they are built with, so each
 * pipeline creates fresh instances.
 */
class PremiumLookEffectPanel : PagingPanel() {

    /**
     * Log tag for this panel; handleTryMakeupIntent logs with it, passing its own local TAG string
     * as the message.
     */
    private val tag: String = "PremiumLookEffectPanel"

    /**
     * Single-look download started by the DlUrl branch of handleTryMakeupIntent, kept here so
     * onBackPressed can cancel it.
     */
    private var downloadTask: ApplyTask.Request? = null
    /**
     * Views cached by integer key; emptied through clearViewCache when the fragment's view is
     * destroyed.
     */
    private var viewCache: HashMap<Int, View>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only a non-default look is restored; with the default look, selectedLook keeps the value
        // the base class gave it. If the look id has no name in the panel data, the selection is
        // cleared instead of pointing at an unknown look.
        if (LiveSettingCtrl.getInstance().lookName() != "default_original_looks") {
            val lookId = LiveSettingCtrl.getInstance().usingLook.id
            val lookName = findLookName(lookId)
            if (lookName != null) {
                selectedLook = PagingPanel.LookSelection(lookId, lookName, false)
            } else {
                selectedLook = null
            }
        }
    }

    /** The premium panel pages the collections (and, for subscribers, the premium looks). */
    override fun createPagingSource(): BasePagingSource<LookEffectItem.BaseLookItem> = MakeupCollectionPagingSource(this, camera)

    /**
     * Each tap logs a MORE_PREMIUM event tagged with the camera's mode and tab category, then
     * opens the web store on the collection-type page, but only while the fragment is attached to
     * an activity.
     */
    override fun createMoreClickListener(): View.OnClickListener {
        return View.OnClickListener { view ->
            val ymkEvent = YMKLiveCamEvent(
                    YMKLiveCamEvent.Operation.MORE_PREMIUM,
                    camera.mode,
                    camera.tabCategory
            )
            ymkEvent.send()

            activity?.let {
                it.startActivity(ActivityNavigator.createWebStoreIntent(it, IAPWebStoreHelper.buildCollectionTypeUrl()))
            }

        }
    }

    override fun loadInitialLook() {
        // check is inline, so the return inside its lazy-message lambda leaves loadInitialLook
        // without throwing. When the intent was handled, the base loading is skipped; otherwise it
        // falls through. The activity must be attached, or activity!! throws.
        check(!handleTryMakeupIntent(activity!!.intent)) { return }

        // do nothing if handle try makeup
        super.loadInitialLook()
    }

    /**
     * Cancels a look download started from a try-makeup intent before the base class handles back.
     */
    override fun onBackPressed(): Boolean {
        if (null != downloadTask) {
            downloadTask!!.cancel()
        }

        return super.onBackPressed()
    }

    /**
     * Returns true once one of the two async flows has been started. Returns false when there is
     * no usable extra or when setup throws. The async outcome arrives later through the
     * subscribers.
     */
    private fun handleTryMakeupIntent(intent: Intent?): Boolean {
        val TAG = "[handleDownloadLooksAndUseTemplate]"
        Log.d(tag, TAG)

        if (intent == null || null == intent.extras) {
            return false
        }
        val data = intent.extras!!.getString("TRY_MAKEUP_COLLECTION", "")
        // Removing the extra makes the intent one-shot: a later call with the same intent finds no
        // data and returns false.
        intent.removeExtra("TRY_MAKEUP_COLLECTION")

        if (TextUtils.isEmpty(data)) {
            return false
        }

        try {
            val uri = Uri.parse(data)
            // Example: a URI with guid=C and LkGuid=L takes the collection branch, while one with
            // DlUrl and LkGuid but no guid takes the single-look branch.
            val collectionGuid = uri.getQueryParameter("guid")
            val lookGuid = uri.getQueryParameter("LkGuid")

            if (!TextUtils.isEmpty(collectionGuid)) {
                // If the collection is already on the loaded pages, the selection is applied at
                // once, and its third argument is false.
                val lookPosition = pagingData.findLookPosition(collectionGuid)

                if (-1 != lookPosition) {
                    selectedLook = PagingPanel.LookSelection(lookGuid, collectionGuid, lookPosition == -1)
                    applyCallback.run()
                } else {

                    // The busy session is closed in doFinally, so it ends on success, error or
                    // disposal.
                    var unitSession = startBusySession()

                    // The flow reads the collection's download status, and if false,
                    // CollectionGuidResolver downloads it first. The filter then drops the item
                    // unless panel data exists for lookGuid, and in that case the subscriber never
                    // runs. Otherwise the status for lookGuid is read again and delivered on the
                    // main thread.
                    addDisposable(CollectionDownloadState.fetchPanelDataStatus(collectionGuid!!)
                            .flatMap(CollectionGuidResolver(collectionGuid))
                            .filter(TemplateDownloadedPredicate(lookGuid))
                            .flatMapSingle(DownloadStatusMapper(lookGuid))
                            .observeOn(AndroidSchedulers.mainThread())
                            .doFinally(CloseUnitAction(unitSession))
                            .subscribe({ ready ->
                                if (ready!!) {
                                    // When ready, the selection's third argument is true only if
                                    // lookGuid is not on the loaded pages.
                                    val position = pagingData.findLookPosition(lookGuid)
                                    selectedLook = PagingPanel.LookSelection(lookGuid, collectionGuid, position == -1)
                                }

                                if (pagingData != null) {
                                    // Subscribing to observeSelection applies the selection just
                                    // stored; its errors go to the default Rx handler.
                                    addDisposable(pagingData.observeSelection().subscribe(Functions.EMPTY_ACTION,
                                            RxErrorHandlers.DEFAULT))
                                }
                            }) { error ->
                                showNetworkErrorDialog()
                            })
                }
            } else {
                val downUrl: String? = uri.getQueryParameter("DlUrl")
                // A missing URL or look guid throws, and the catch below turns that into the error
                // dialog and a false result.
                if (downUrl == null || lookGuid == null) {
                    throw IllegalArgumentException()
                }

                // High-priority download of the look, tagged with the premium source type.
                downloadTask = ApplyTask.Builder.create(downUrl, lookGuid)
                        .priority(NetworkTaskManager.TaskPriority.HIGH)
                        .sourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                        .build()

                if (downloadTask != null) {
                    // If the queried look needs neither download nor update, the look list is
                    // refreshed and the guid passed on directly; otherwise the task downloads it.
                    // firstOrError keeps only the first emission and errors if queryLook completes
                    // empty. The rest mirrors the collection flow keyed on lookGuid, without a
                    // busy session.
                    addDisposable(PanelDataCenter.queryLook(lookGuid)
                            .flatMapSingle { look ->
                                if (!PanelDataCenter.needsDownload(look) && !PanelDataCenter.needsUpdate(look.guid)) {
                                    PanelDataCenter.updateLooks(Arrays.asList(lookGuid))
                                    Single.just(lookGuid)
                                } else {
                                    downloadTask!!.execute(true)
                                }
                            }
                            .firstOrError()
                            .flatMap(LookDataMapper(lookGuid))
                            .filter(TemplateReadyPredicate(lookGuid))
                            .flatMapSingle(TemplateAvailabilityMapper(lookGuid))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ ready ->
                                if (ready!!) {
                                    val position = pagingData.findLookPosition(lookGuid)
                                    selectedLook = PagingPanel.LookSelection(lookGuid, collectionGuid, position == -1)
                                }

                                if (pagingData != null) {
                                    addDisposable(pagingData.observeSelection().subscribe(Functions.EMPTY_ACTION,
                                            RxErrorHandlers.DEFAULT))
                                }

                            }) { error ->
                                showNetworkErrorDialog()
                            })
                }
            }
            // True means the intent was consumed, even though the download can still fail later.
            return true
        } catch (err: Throwable) {
            // Only synchronous failures land here, such as the missing DlUrl; async failures reach
            // the error callbacks. Returning false lets loadInitialLook run the base loading.
            Log.e(tag, "handleDownloadMakeupCollectionAndUse error", err)
            showNetworkErrorDialog()
            return false
        }

    }

    private fun showNetworkErrorDialog() {
        activity?.let {
            // No dialog is shown for an activity that PermissionChecker rejects. The OK button
            // checks again, because the activity can become invalid while the dialog is up, and
            // then asks the host, which must be a BaseFragmentActivity, to handle back.
            if (!PermissionChecker.isValid(it)) {
                return
            }
            AlertDialog.Builder(it)
                    .setMessage(R.string.network_not_available)
                    .setPositiveButton(R.string.dialog_Ok,
                            DialogInterface.OnClickListener { dialog, which ->
                                if (PermissionChecker.isValid(activity)) {
                                    (activity as BaseFragmentActivity).handleBackPress()
                                }
                            })
                    .show()
        }
    }

    /**
     * Tab switching stays enabled on this panel.
     */
    override fun isTabSwitchEnabled(): Boolean {
        return true
    }

    /**
     * Does nothing when the cache was never created.
     */
    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    /**
     * Turns the collection's downloaded flag into a Single of the collection guid. It emits
     * immediately when the collection is already downloaded, and otherwise only after fetching the
     * resource list and finishing the payload download.
     */
    internal class CollectionGuidResolver(private val collectionGuid: String) : Function<Boolean, SingleSource<String>> {

        @Throws(Exception::class)
        override fun apply(yes: Boolean): SingleSource<String> {
            return if (yes) {
                // Already downloaded
                Single.just(collectionGuid)
            } else {
                // Not downloaded yet. Download.
                NetworkRequests.ResourceListRequest(listOf(collectionGuid))
                        .build()
                        .flatMap(ResponsePayloadMapper())
                        .map { collectionGuid }
            }
        }

        /**
         * Uses only the first response entry; an empty entry list throws, which reaches the
         * subscriber as an error and shows the network dialog. The Single succeeds when the
         * collection download completes.
         */
        internal class ResponsePayloadMapper : Function<MakeupCollectionResponse, SingleSource<DownloadCompleteEvent>> {
            @Throws(Exception::class)
            override fun apply(response: MakeupCollectionResponse): SingleSource<DownloadCompleteEvent> {
                val payloadInfo = response.entries[0].payload
                return CollectionDownloadState.startCollectionDownload(payloadInfo).toSingle()
            }
        }
    }

    /**
     * Builds PanelDataCenter's look source for the constructor guid and applies it to the incoming
     * guid.
     */
    class LookDataMapper(private val collectionGuid: String?) : Function<String, Single<String>> {
        override fun apply(guid: String): Single<String> {
            return PanelDataCenter.lookSource(collectionGuid, "").apply(guid)
        }
    }

    /**
     * Ignores the tested value and passes only when panel data exists for the constructor guid,
     * the same check as TemplateDownloadedPredicate.
     */
    class TemplateReadyPredicate(private val collectionGuid: String?) : Predicate<String> {
        @Throws(Exception::class)
        override fun test(guid: String): Boolean {
            return PanelDataCenter.hasPanelData(collectionGuid)
        }
    }

    /**
     * Discards its input and reads the download status of the constructor guid again, the same as
     * DownloadStatusMapper.
     */
    class TemplateAvailabilityMapper(private val collectionGuid: String?) : Function<String, Single<Boolean>> {
        @Throws(Exception::class)
        override fun apply(guid: String): Single<Boolean> {
            return CollectionDownloadState.fetchPanelDataStatus(collectionGuid)
        }
    }

    class DownloadStatusMapper(private val collectionGuid: String?) : Function<String, Single<Boolean>> {
        @Throws(Exception::class)
        override fun apply(guid: String): Single<Boolean> {
            return CollectionDownloadState.fetchPanelDataStatus(collectionGuid)
        }
    }

    class TemplateDownloadedPredicate(private val collectionGuid: String?) : Predicate<String> {
        @Throws(Exception::class)
        override fun test(guid: String): Boolean {
            return PanelDataCenter.hasPanelData(collectionGuid)
        }
    }

    /**
     * Ends a busy session when a pipeline finishes; used as a doFinally action.
     */
    class CloseUnitAction(private val session: BusySession) : Action {
        @Throws(Exception::class)
        override fun run() {
            session.close()
        }

    }
}
