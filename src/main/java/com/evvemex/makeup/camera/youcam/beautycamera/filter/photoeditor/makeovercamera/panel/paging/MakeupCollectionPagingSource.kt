/*
 * Builds the ordered list of look GUIDs for the makeup collection panel and detects when that list
 * no longer matches what the panel shows. reloadLooks picks its source by subscription state, and
 * fills the shared lookData() holder with payloads, premium and favorite GUIDs as a side effect.
 * checkLookListChanged adds the GUIDs from getCollectionGuids to the premium looks and compares
 * that count with countDownloadedItems. Both of these block the calling thread on each Single they
 * read.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.paging

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CollectionDownloadState
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPayloads
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPromotionHelper
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.LiveCameraViewer
import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils2
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.functions.Function4

class MakeupCollectionPagingSource(panel: PagingPanel, cameraCtrl: LiveCameraViewer) : BasePagingSource<LookEffectItem.BaseLookItem>(panel,cameraCtrl) {


    override fun reloadLooks(): Single<List<String>> {
        return if (!IAPInfo.getInstance().isSubscribed()) {
            Single.just(IAPPromotionHelper.getCollectionItems())
                    .flatMap { collectionData ->
                        val guids = ArrayList<String>()
                        lookData().collectionPayloads.addAll(collectionData)

                        for (payload in collectionData) {
                            guids.add(payload.payload.collectionGUID)
                        }
                        Single.just(guids)
                    }
        } else {
            // The zip emits only after all four sources succeed. The resulting list holds the
            // sorted collection GUIDs, then an optional divider, then the premium look GUIDs.
            Single.zip(IAPPayloads.loadPayloads(),
                    Single.just(PreferenceHelper.getInplacePromoteCollections()),
                    IAPPayloads.getPremiumLooks(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                    PanelDataCenter.getMakeupCamFavoriteLookGuids(),
                    Function4<Collection<IAPPayloads.IAPPayload>, List<String>, Collection<String>, List<String>, List<String>> { collectionData, orderedList, collections, favorites ->
                        lookData().clear()

                        val collectionList = ArrayList<String>()
                        // order collections by their position in the in-place promotion list
                        (collectionData as MutableList<IAPPayloads.IAPPayload>).sortWith(Comparator { b1, b2 ->
                            val lIndex = orderedList.indexOf(b1.payload.collectionGUID)
                            // indexOf gives -1 for GUIDs missing from orderedList, so those sort
                            // ahead of listed ones. For example, with orderedList [A, B], the
                            // payloads B, X, A become X, A, B.
                            val rIndex = orderedList.indexOf(b2.payload.collectionGUID)

                            when {
                                lIndex < rIndex -> -1
                                orderedList.indexOf(b1.payload.collectionGUID) >
                                        orderedList.indexOf(b2.payload.collectionGUID) -> 1
                                else -> 0
                            }
                        })

                        // Payloads go into lookData() in the sorted order, so that list and the
                        // returned GUIDs stay index-aligned.
                        for (payload in collectionData) {
                            lookData().collectionPayloads.add(payload)
                            collectionList.add(payload.payload.collectionGUID)
                        }

                        //add divider
                        if (!CollectionUtils2.isEmpty(collections) && !CollectionUtils2.isEmpty(collectionData)) {
                            // The divider marker is added only when both the collections and the
                            // premium looks are non-empty, so it always sits between two groups.
                            collectionList.add("collection_divider")
                        }

                        lookData().premiumLooks.addAll(collections)
                        // Favorites are stored in lookData() but are not part of the returned GUID
                        // list.
                        lookData().favoriteLooks.addAll(favorites)

                        collectionList.addAll(collections)
                        collectionList
                    })
        }
    }


    /**
     * Returns true when the counts differ. For example, 3 collection GUIDs plus 2 premium looks
     * give 5, and with 4 loaded items shown the result is true. The divider is not in either
     * count.
     */
    override fun checkLookListChanged(): Single<Boolean> {
        val downloadedCollection = ArrayList<String>()

        downloadedCollection.addAll(getCollectionGuids())
        downloadedCollection.addAll(IAPPayloads.getPremiumLooks(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)).blockingGet())

        return Single.just(!(downloadedCollection.size == countDownloadedItems()))
    }

    /**
     * For subscribers, a payload is included when its GUID is absent from the in-place promote
     * list. A listed GUID is included only once its download status is true. Non-subscribers get
     * every promotion collection GUID.
     */
    override fun getCollectionGuids(): List<String> {
        val downloadedCollection = ArrayList<String>()

        if (IAPInfo.getInstance().isSubscribed()) {
            val collection = IAPPayloads.loadPayloads().blockingGet()

            val favorites = PreferenceHelper.getInplacePromoteCollections()

            for (payload in collection) {
                // The download status is fetched for every payload, although it only matters for
                // GUIDs in the promote list.
                val downloaded = CollectionDownloadState.fetchPanelDataStatus(payload.payload.collectionGUID).blockingGet()
                if (!favorites.contains(payload.payload.collectionGUID)) {
                    downloadedCollection.add(payload.payload.collectionGUID)
                } else if (downloaded) {
                    downloadedCollection.add(payload.payload.collectionGUID)
                }
            }

        } else {
            val collection = IAPPromotionHelper.getCollectionItems()
            for (payload in collection) {
                downloadedCollection.add(payload.payload.collectionGUID)
            }
        }
        return downloadedCollection
    }

    /**
     * Walks every position up to itemCount and counts collection or downloaded items that report
     * isLoaded().
     */
    private fun countDownloadedItems(): Int {
        var count = 0

        val size =itemCount

        for (i in 0 until size) {
            val item = getLookItem(i)
            // Only available MAKEUP_COLLECTION and DOWNLOADED items are counted. The type checks
            // skip null items.
            if (item?.lookType != LookType.MAKEUP_COLLECTION) {
                if (item?.lookType != LookType.DOWNLOADED) {
                    continue
                }
            }
            // The item is non-null here, because a null item fails both type checks and hits
            // continue.
            if (item.isLoaded())
                count += 1
        }
        return count
    }


    /**
     * Both MAKEUP_COLLECTION and MAKEUP_PREMIUM are returned, matching the two groups that
     * reloadLooks lists.
     */
    override fun getDefaultSourceTypes(): List<String> {
        return Lists.newArrayList(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name)
    }

    fun isLookSource(): Boolean = true
}
