/*
 * Fetches the full SKU list from the server in two stages and turns it into a cache result.
 * queryAllSkus first asks for each feature type's SKU GUID entries, one type after another. It
 * then splits the combined list into blocks of 30, requests metadata for every block, merges all
 * metadata into one list and hands it to SkuCacheBuilder along with eviction and updated-SKU
 * decisions. A shared Cancellable is checked between stages; cancellation travels as a
 * CancellationException, while any other request failure becomes an empty result for that feature
 * type or block. querySkuIds runs only the first stage, with checks that never cancel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.SkuGuidListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuCacheHandlers.SkuCacheBuilder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuCacheHandlers.SkuCacheResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuQuery.Param;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pf.common.utility.BlockIterator;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.ExceptionUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

final class GenericSkuQuery {
    /**
     * Used by querySkuIds: isCancelled is always false, so checkCancelled never throws there.
     */
    private static final Cancellable NOT_CANCELLED = new Cancellable() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /**
     * map turns the single list of GUID entries into a collection of sublists, and concatMap emits
     * the metadata collections of those blocks. flatMapIterable flattens them, and toList waits
     * for every block before buildSkuCacheResult runs once on the complete list. If no entries
     * come back, there are no blocks and the result is built from an empty list.
     */
    static Single<SkuCacheResult> queryAllSkus(final Param config, final Cancellable cancel) {
        return querySkuTrees(config, cancel)
                .toObservable()
                .map(list -> splitIntoBlocks(cancel, list))
                .concatMap(collection -> queryBlocks(config, cancel, collection))
                .flatMapIterable(metadata -> metadata)
                .toList()
                .map(list -> buildSkuCacheResult(cancel, config, list));
    }

    private static Collection splitIntoBlocks(final Cancellable cancel,
                                              final List list) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, prepare block iterator for query metadata");
        checkCancelled(cancel);

        // Sku tree entries are queried for metadata in blocks of 30.
        int size = list.size();
        int blockSize = 30;
        Iterator<BlockIterator.Block> iterator = new BlockIterator(size, blockSize);


        // Each element is a subList view backed by the original list, not a copy, so that list
        // must not be structurally changed while blocks are queried.
        Collection collection = new ArrayList();
        while (iterator.hasNext()) {
            BlockIterator.Block block = iterator.next();
            List subList = list.subList(block.start, block.end);
            collection.add(subList);
        }

        ConsultationModeUnit.log("SkuManager", "get all sku tree from server, finish prepare block iterator for query metadata");
        return collection;
    }

    private static Observable<Collection<SkuMetadata>> queryBlocks(final Param config, final Cancellable cancel,
                                                final Collection blocks) throws Exception
    {
        // flatMap merges the per-block streams as they emit, so metadata is not kept in block
        // order.
        return Observable.fromIterable((Collection<List>) blocks)
                .flatMap(list -> queryBlock(config, cancel, list));
    }

    private static Observable<Collection<SkuMetadata>> queryBlock(final Param config, final Cancellable cancel,
                                               List list) throws Exception
    {

        return querySkuMetadata(list, config, cancel)
                .toObservable();
    }

    private static SkuCacheResult buildSkuCacheResult(Cancellable cancel,
                                                      Param config,
                                                      List<SkuMetadata> list) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", "get sku metadata from server finish, begin update cache");
        checkCancelled(cancel);

        SkuCacheBuilder builder = new SkuCacheBuilder(list);
        ConsultationModeUnit.log("SkuManager", "check sku language and consultation status");
        // && binds tighter than ||, so the whole cache is evicted when the locale check is on and
        // the locale lacks some SKUs, or when consultation SKUs need syncing regardless of
        // checkLocale.
        if ( (config.checkLocale && !SkuHelper.hasAllSkus(Collections.singleton(config.locale)) || SkuHelper.shouldSyncConsultationSku())) {
            ConsultationModeUnit.log("SkuManager", "sku language changed or consultation expired, evict all sku cache");
            builder.evictAll();
        }

        ConsultationModeUnit.log("SkuManager", "start finding updated skus");
        Collection<String> localeSkuIds = SkuHelper.getSkuIds(config.locale);
        // blockingGet waits on the calling thread until the local panel IDs are loaded.
        Collection localPanelSkuIds = (Collection) PanelDataCenter.loadLocalSkuIds().blockingGet();
        // Collections2.transform and filter give lazy views, so the GUID mapping and the contains
        // checks run again each time the updated set is read.
        Collection fetchedGuids = Collections2.transform(list, SkuMetadata::getGuid);
        // Updated SKUs are the locale's known IDs found neither in the fetched metadata nor among
        // the local panel IDs; with locale IDs {a, b, c}, fetched {a} and panel {b}, only c is
        // passed on.
        Collection skuIds = Collections2.filter(localeSkuIds, s -> isNewSku(fetchedGuids, localPanelSkuIds, s));
        builder.setUpdatedSkus(skuIds);
        ConsultationModeUnit.log("SkuManager", "finish finding updated skus");
        return builder.build();
    }

    private static boolean isNewSku(Collection fetchedGuids,
                                    Collection localPanelSkuIds,
                                    String skuId) {
        return !fetchedGuids.contains(skuId) && !localPanelSkuIds.contains(skuId);
    }

    static Single<Collection<String>> querySkuIds(Param config) {
        return querySkuTrees(config, NOT_CANCELLED)
                .map(list -> toSkuIds(list));
    }

    private static Collection toSkuIds(List list) throws Exception
    {
        // Returns a lazy Guava view; each read maps the entries to their SKU GUIDs again rather
        // than storing a copy.
        return Collections2.transform(list, new Function() {
            @Override
            public Object apply(Object o)
            {
                return toSkuId( (SkuGuidListResponse.SkuGuidEntry) o);
            }

            public String toSkuId(SkuGuidListResponse.SkuGuidEntry r)
            {
                return r.getSkuGuid();
            }
        });
    }

    private static Single<List<SkuGuidListResponse.SkuGuidEntry>> querySkuTrees(final Param config,
                                                                            final Cancellable cancel) {
        // concatMap requests feature types one at a time in the order getFeatureTypeNames gives,
        // so entries keep that order in the flattened list.
        return Observable.fromIterable(SkuManager2.getFeatureTypeNames())
                .concatMap(s -> querySkuTree(config, cancel, s))
                .flatMapIterable(nodes -> nodes)
                .toList();
    }

    private static Observable<List<SkuGuidListResponse.SkuGuidEntry>> querySkuTree(final Param config,
                                                 final Cancellable cancel,
                                                 final String featureType) throws Exception
    {
        Single<SkuGuidListResponse> request = buildSkuTreeRequest(featureType, config);
        return request.toObservable()
                .map(treeResponse -> extractSkuTree(cancel, treeResponse))
                .onErrorReturn(e -> onSkuTreeError(e));
    }

    private static List<SkuGuidListResponse.SkuGuidEntry> extractSkuTree(Cancellable cancel,
                                       SkuGuidListResponse response) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", " get sku tree returned with response");
        checkCancelled(cancel);
        return response.getSkus();
    }

    /**
     * A failure for one feature type becomes an empty list so the other types still load. Only a
     * CancellationException, including one thrown by the check in extractSkuTree, is rethrown to
     * end the whole query.
     */
    private static List<SkuGuidListResponse.SkuGuidEntry> onSkuTreeError(Throwable e) throws Exception
    {
        rethrowCancellation(e);
        ConsultationModeUnit.log("SkuManager", " get sku tree failed, return empty collection", e);
        return Collections.emptyList();
    }

    private static Single<SkuGuidListResponse> buildSkuTreeRequest(String featureType, Param config)
    {
        ConsultationModeUnit.log("SkuManager", "querySkuTreeByType type=" + featureType + ", brandId=" + config.brandId + ", secretIds=" + config.secretIds + ", priority=" + config.priority);
        NetworkRequests.SkuItemRequest request = new NetworkRequests.SkuItemRequest(featureType, config);
        return request.setPriority(config.priority)
                .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .build();
    }

    private static Single<Collection<SkuMetadata>> querySkuMetadata(final Collection<SkuGuidListResponse.SkuGuidEntry> listUrls,
                                                                    final Param config,
                                                                    final Cancellable cancel)
    {
        // Each block gets its own Param from withGuids holding that block's GUIDs, and that Param
        // supplies the request priority.
        Param fixedConfig = config.withGuids(Collections2.transform(listUrls, SkuGuidListResponse.SkuGuidEntry::getSkuGuid));
        ConsultationModeUnit.log("SkuManager", "begin query sku " + listUrls + " metadata from server with priority " + fixedConfig.priority);

        return new NetworkRequests.SkuMetadataRequest(fixedConfig, listUrls)
                .setPriority(fixedConfig.priority)
                .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
                .build()
                .map(collection -> onSkuMetadataSuccess(cancel, collection))
                .onErrorReturn(e -> onSkuMetadataError(e));
    }

    private static Collection<SkuMetadata> onSkuMetadataSuccess(Cancellable cancel,
                                                   Collection<SkuMetadata> collection) throws Exception
    {
        ConsultationModeUnit.log("SkuManager", "get skumetadata from server success");
        checkCancelled(cancel);
        return collection;
    }

    /**
     * A failed block contributes no metadata, so its SKUs are missing from the cache result
     * instead of failing the query; cancellation is still rethrown.
     */
    private static Collection<SkuMetadata> onSkuMetadataError(Throwable e) throws Exception
    {
        rethrowCancellation(e);
        ConsultationModeUnit.log("SkuManager", "get sku metadata failed, return empty collection");
        return Collections.emptyList();
    }

    /**
     * Called after each stage's response arrives; throwing CancellationException inside a map
     * operator turns it into a stream error that the error handlers pass on.
     */
    private static void checkCancelled(Cancellable cancel) {
        if (cancel.isCancelled()) {
            ConsultationModeUnit.log("SkuManager", "Cancel reuqest generic sku");
            throw new CancellationException();
        }
    }

    private static void rethrowCancellation(Throwable e) {
        if (e instanceof CancellationException) {
            throw ExceptionUtils.propagate(e);
        }
    }

    /**
     * Stores the status data first, then the modified-date data from the same response;
     * SkuDownloader2 calls this after each query finishes.
     */
    static void updateSkuStatusCache(NoticeRequest response) {
        ConsultationModeUnit.log("SkuManager", "update sku status cache");
        SkuHelper.cacheSkuStatus(response);
        ConsultationModeUnit.log("SkuManager", "update brand sku status cache");
        SkuHelper.cacheSkuStatusModifiedDate(response);
        ConsultationModeUnit.log("SkuManager", "finish query generic sku metadata flow, return result");
    }
}
