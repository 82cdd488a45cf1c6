/*
 * Downloads a set of makeup looks, palettes and SKUs as one reactive job and registers the results
 * with the panel data. downloadMakeupItems fetches metadata for the look and palette guids in
 * parallel, starts or reuses one download task per item, waits for them, runs the post-download
 * tasks, then fetches each SKU and finally unmarks the downloaded items as deleted. Task handles
 * sit in shared collections guarded by the instance lock, and areAllDownloadsDone can cancel them.
 * A cancelled flag is checked between stages so the chain then fails with CancellationException.
 * Instances are created only through the Builder.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities

import android.support.v4.util.Pair
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.DownloadConfig
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests
import com.google.common.collect.Lists
import com.pf.common.network.DownloadKey
import com.pf.common.network.DownloadManager
import com.pf.common.network.DownloadTask
import com.pf.common.network.NetworkTaskManager
import com.pf.common.network.event.DownloadCompleteEvent
import com.pf.common.network.event.DownloadProgressEvent
import com.pf.common.rx.Singles
import com.pf.common.utility.CollectionUtils2
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One instance drives a single download job; its guid lists are fixed at construction from the
 * Builder.
 */
class MakeupCollectionDownloader private constructor(builder: Builder) {
    private val lookGuids: List<String> = builder.lookGuids
    private val paletteGuids: List<String> = builder.paletteGuids
    private val skuGuids: List<String> = builder.patternGuids
    private val priority: NetworkTaskManager.TaskPriority = builder.priority
    private val cacheEnabled: Boolean = builder.cacheEnabled
    /**
     * Holds post-download tasks only for handles this instance created, not for reused ones. It is
     * appended to under the instance lock and run once both guid downloads finish.
     */
    private val downloadHandles: MutableList<DownloadMakeupHelper.PostDownloadTask> = Lists.newArrayList()
    /**
     * Every handle awaited by this job, whether new or reused, so areAllDownloadsDone can cancel
     * it. A copy-on-write set lets that loop iterate while downloads are still being added.
     */
    private val activeHandles = CopyOnWriteArraySet<DownloadTask>()

    private var cancelled: Boolean = false

    fun downloadMakeupItems(progress: Consumer<DownloadProgressEvent>, postThread: Scheduler?): Single<DownloadResult> {
        // Proceeds if any of the three lists has an entry. With only SKU guids, both downloadGuids
        // calls return empty lists and only the SKU stage does work.
        if (!(CollectionUtils2.isEmpty(this.lookGuids) && CollectionUtils2.isEmpty(this.paletteGuids) && CollectionUtils2.isEmpty(this.skuGuids))) {
            return Single.zip(
                downloadGuids(this.lookGuids, true, progress, postThread),
                downloadGuids(this.paletteGuids, false, progress, postThread),
                BiFunction<List<DownloadItemInfo>, List<DownloadItemInfo>, List<DownloadItemInfo>> {
                        lookItems, paletteItems ->
                    if (this.cancelled) {
                        throw CancellationException()
                    }
                    // Runs only after both look and palette downloads have completed, so each
                    // post-download step sees its files in place.
                    this.downloadHandles.forEach { it.run() }

                    (lookItems + paletteItems)
                        .onEach { item ->
                            val isUserMade = PanelDataCenter.getLookType(item.guid) == PanelDataCenter.LookType.USERMADE
                            // Each downloaded look or palette guid is checked, so a user-made look
                            // triggers its own follow-up here.
                            if (isUserMade) {
                                TemplateHelper.onUserMadeLookDownloaded(item.guid)
                            }
                        }
                }
            ).flatMap { downloadedItemInfos ->
                if (this.cancelled) {
                    throw CancellationException()
                }

                // Pairs the item infos with the SKU results so processDownloadResult gets both in
                // one argument.
                fetchSkuGuids().flatMap { skuIds -> Single.just(Pair.create(downloadedItemInfos, skuIds)) }
            }
                .flatMap {
                    if (this.cancelled) {
                        throw CancellationException()
                    }
                    // On this path fullyDownloaded is always true.
                    this.processDownloadResult(it).map { DownloadResult(it, true) }
                }
        } else {
            // Reached only when all three lists are empty; no request is made.
            return Single.error<DownloadResult>(IllegalArgumentException("guid is empty"))
        }
    }

    // Cancels the active handles; once one of them reports success the rest are skipped.
    fun areAllDownloadsDone(): Boolean {
        // The when short-circuits: once one cancel() returns true, later handles are not
        // cancelled. For handles [a, b, c] where a.cancel() is false and b.cancel() is true, c is
        // never touched.
        var isDone = false
        synchronized(this) {
            activeHandles.forEach {
                isDone = when {
                    isDone -> true
                    it.cancel() -> true
                    else -> false
                }
            }
        }

        if (isDone) {
            // Only sets the flag, never clears it, so once true the running chain fails at its
            // next check and no later handle is started.
            cancelled = isDone
        }

        return cancelled
    }

    private fun processDownloadResult(pair: Pair<List<DownloadItemInfo>, List<String>>): Single<List<DownloadItemInfo>> {
        val items = pair.first
        val skuGuids = pair.second
        val addToPlaygroundMakeupItems = ArrayList<String>()
        val addToPlaygroundPatternItems = ArrayList<String>()
        val showPatternTab = ArrayList<String>()

        items?.forEach {
            val itemGuid = it.guid

            it.processResults.forEach { r ->
                if (r.lookInfos.any { meta -> itemGuid.equals(meta.guid, true) }) {
                    addToPlaygroundMakeupItems.add(itemGuid)
                }
                if (r.paletteInfos.any { meta -> itemGuid.equals(meta.guid, true) }) {
                    addToPlaygroundPatternItems.add(itemGuid)
                }
                if (r.patternInfos.any { meta -> itemGuid.equals(meta.guid, true) }) {
                    showPatternTab.add(itemGuid)
                }
            }
        }

        // Items are emitted only after the unmark step completes; if it fails, the whole download
        // fails.
        return PanelDataCenter.unmarkDeleted(addToPlaygroundMakeupItems, addToPlaygroundPatternItems, showPatternTab, skuGuids).toSingleDefault(items)
    }

    private fun downloadGuids(guids: List<String>, isFromLooks: Boolean, progress: Consumer<DownloadProgressEvent>, postThread: Scheduler?): Single<List<DownloadItemInfo>> {
        return when {
            // An empty list gives an immediate empty result so Single.zip in downloadMakeupItems
            // still has two sources.
            CollectionUtils2.isEmpty(guids) -> Single.just(emptyList<DownloadItemInfo>())
            else -> NetworkRequests.MakeupItemsRequest(guids, false, true).setPriority(this.priority).build().observeOn(Schedulers.computation()).map { res ->
                if (res.isEmpty()) {
                    throw YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero")
                }

                res.forEach {
                    // A supportStatus of 2 fails the whole batch, not just that item.
                    if (2 == it.supportStatus) {
                        throw YMKNetworkAPI.TemplateVersionTooLowException()
                    }
                }

                res
            }
                .map { metadataList ->
                    val singles = ArrayList<Single<DownloadItemInfo>>()
                    for (meta in metadataList) {
                        // Assigned inside the synchronized block and read afterwards when building
                        // the completion single.
                        lateinit var downloadHandle: DownloadTask
                        // Shares the lock with the cancel loop in areAllDownloadsDone, so checking
                        // cancelled, creating the handle and adding it to activeHandles happen as
                        // one step relative to that loop.
                        synchronized(this) {
                            if (this.cancelled) {
                                throw CancellationException()
                            }

                            val key = DownloadKey.Guid.create(meta.guid)
                            val cachedHandle: DownloadTask? = DownloadManager.findHandle(key)

                            // A handle already known for this guid key is reused instead of
                            // starting a second download; only a newly started one gets a
                            // post-download task queued.
                            downloadHandle = when (cachedHandle) {
                                null ->
                                    DownloadMakeupHelper.Downloader.create(meta)
                                        .setPriority(this.priority)
                                        .setDownloadKey(DownloadKey.Guid.create(meta.guid))
                                        .setFromLooks(isFromLooks)
                                        .setGuid(meta.guid)
                                        .setCacheEnabled(cacheEnabled)
                                        .setNotifyOnComplete(false)
                                        .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION)
                                        .startDownload()
                                        .also { this.downloadHandles.add(DownloadMakeupHelper.HandlePostDownloadTask(it as DownloadMakeupHelper.DownloadMakeupHandle)) }

                                else -> cachedHandle
                            }
                            this.activeHandles.add(downloadHandle)
                        }
                        // The guid is taken from the completion event's key, which is cast to
                        // DownloadKey.Guid. A composite handle gives all of its process results, a
                        // plain handle a one-element list.
                        singles.add(downloadHandle.awaitCompletion(progress, postThread).observeOn(Schedulers.computation()).map { completeReport ->
                            val downloadKey = completeReport.key as DownloadKey.Guid
                            val itemGuid = downloadKey.guid
                            // downloadHandle is a lateinit var, so the type check does not
                            // smart-cast and explicit casts are needed.
                            if (downloadHandle is DownloadMakeupHelper.CompositeDownloadHandle) {
                                DownloadItemInfo(itemGuid, (downloadHandle as DownloadMakeupHelper.CompositeDownloadHandle).processResults, completeReport)
                            } else {
                                DownloadItemInfo(itemGuid, listOf((downloadHandle as DownloadMakeupHelper.DownloadMakeupHandle).processResult), completeReport)
                            }
                        })
                    }
                    singles
                }
                .flatMap { singles -> Singles.successfulAsList(singles) }
        }
    }

    private fun fetchSkuItem(sku: String): Single<String> {
        // Every SKU uses high priority, forced refresh and retry, whatever priority the Builder
        // holds.
        val config = DownloadConfig.DownloadConfigBuilder()
            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
            .setShowProgress(true)
            .setForceRefresh(true)
            .setRetryOnFailure(true)
            .setTag("MAKEUP_COLLECTION")
            .build()
        // Takes the value of the first emission only; if none arrives, firstOrError fails this
        // single.
        return SkuManager2.getInstance()
            .downloadSkus(listOf(sku), config)
            .map { it.value }
            .firstOrError()
            .observeOn(Schedulers.computation())
    }

    private fun fetchSkuGuids(): Single<List<String>> {
        return when {
            CollectionUtils2.isEmpty(this.skuGuids) -> Single.just(emptyList<String>())
            else -> {
                val skuObsvs = ArrayList<Single<String>>()
                // One separate request per SKU guid, combined below into one list.
                for (sku in this.skuGuids) {
                    skuObsvs.add(fetchSkuItem(sku))
                }
                Singles.successfulAsList(skuObsvs)
            }
        }
    }

    /**
     * Collects guids across repeated add calls; each add appends, so calling it twice with the
     * same list adds those guids twice.
     */
    class Builder {
        val lookGuids: MutableList<String> = ArrayList()
        val paletteGuids: MutableList<String> = ArrayList()
        val patternGuids: MutableList<String> = ArrayList()
        /**
         * Defaults: NORMAL priority and cache disabled.
         */
        var priority: NetworkTaskManager.TaskPriority = NetworkTaskManager.TaskPriority.NORMAL
            private set
        var cacheEnabled = false
            private set

        fun addLookGuids(guids: List<String>): Builder {
            this.lookGuids.addAll(guids)
            return this
        }

        fun addPaletteGuids(guids: List<String>): Builder {
            this.paletteGuids.addAll(guids)
            return this
        }

        fun addPatternGuids(guids: List<String>): Builder {
            this.patternGuids.addAll(guids)
            return this
        }

        /**
         * The downloader reads the lists and settings from this Builder once, at construction.
         */
        fun build(): MakeupCollectionDownloader {
            return MakeupCollectionDownloader(this)
        }
    }

    /**
     * guid comes from the completion key; processResults holds one entry for a plain handle and
     * possibly several for a composite one.
     */
    class DownloadItemInfo(val guid: String, val processResults: List<TemplateUtils.ProcessResult>, val completeReport: DownloadCompleteEvent)
    class DownloadResult(val downloadItemInfos: List<DownloadItemInfo>, val fullyDownloaded: Boolean)
}
