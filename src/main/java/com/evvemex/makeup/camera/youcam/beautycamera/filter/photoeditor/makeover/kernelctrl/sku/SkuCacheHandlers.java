/*
 * Supplies the cache side of SKU network requests: a data handler for the SKU tree, and three
 * strategies that answer from stored SKU metadata or fall back to the network. In each strategy,
 * getCachePolicy decides whether the network is fetched, and getFromCache returns a future. That
 * future either completes with cached metadata or fails to signal a miss. updateCache turns a
 * GetSkusResponse into the strategy's result type, and writes metadata back to the store only when
 * the query carries a non-empty tag. SkuCacheBuilder gathers a required metadata list plus
 * optional flags and id lists, which SkuCacheResult freezes into final fields.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.SkuGuidListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.DataHandlers;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.cache.CachePolicy;
import com.pf.common.network.cache.CacheEntry;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SkuCacheHandlers {

    /**
     * Handler for the SKU tree whose cache SkuHelper builds from the request, the resource
     * directory and the SKU query parameters.
     */
    public static final class SkuTreeByTypeDataHandler
            extends DataHandlers.Handler<SkuGuidListResponse, SkuGuidListResponse> {
        public SkuTreeByTypeDataHandler(
                NoticeRequest params, String resourceDirectory, SkuQuery.Param skuParams) {
            super(SkuHelper.SkuTreeResponseCache.createSkuTreeCache(params, resourceDirectory, skuParams));
        }

        @Override
        public CacheEntry getCacheEntry() {
            // The entry is the cache source's current state, and its expired flag is logged before
            // the entry is handed back.
            CacheEntry entry = cache.getSource().getCacheState();
            Log.debug("GetSkuTreeByTypeDataHandler", "is sku tree expired " + entry.expired);
            return entry;
        }
    }
    /**
     * Mutable collector for a SkuCacheResult. Only the metadata list is required; both flags
     * default to false and both id lists to empty, so build works after any subset of setters.
     */
    static final class SkuCacheBuilder {
        private final Collection<SkuMetadata> metadataList;


        SkuCacheBuilder(Collection<SkuMetadata> metadataList) {
            // A null metadata list is rejected at construction, so every built result holds a
            // non-null list.
            this.metadataList = ActivityIntentSource.checkNotNull(metadataList);
        }

        private boolean fromCache;
        SkuCacheBuilder setFromCache() {
            this.fromCache = true;
            return this;
        }

        private Collection<String> extraIds = Collections.emptyList();
        SkuCacheBuilder setExtraIds(Collection<String> ids) {
            // Copied into an immutable list, so later changes to the caller's collection do not
            // reach the result; Guava's copyOf also rejects null elements.
            extraIds = ImmutableList.copyOf(ids);
            return this;
        }
        private boolean evictAll;
        /** The stored caches of SKU trees and statuses are to be dropped (the locale changed). */
        SkuCacheBuilder evictAll() {
            evictAll = true;
            return this;
        }

        private Collection<String> updatedSkus = Collections.emptyList();
        SkuCacheBuilder setUpdatedSkus(Collection<String> ids) {
            updatedSkus = ids;
            return this;
        }

        /**
         * Each call makes a new result from the builder's current fields, so a builder can be
         * reused after further setters.
         */
        SkuCacheResult build() {
            return new SkuCacheResult(this);
        }
    }

    /**
     * Frozen snapshot of a builder; the constructor takes only a builder, and the package-private
     * final fields are read directly by code in this package.
     */
    public static final class SkuCacheResult {
        final Collection<SkuMetadata> metadataList;
        final boolean fromCache;
        final Collection<String> extraIds;
        final boolean evictAll;
        final Collection<String> updatedSkus;

        private SkuCacheResult(SkuCacheBuilder builder) {
            this.evictAll = builder.evictAll;
            this.updatedSkus = builder.updatedSkus;
            this.metadataList = builder.metadataList;
            this.fromCache = builder.fromCache;
            this.extraIds = builder.extraIds;
        }
    }

    /**
     * Resolves a fixed collection of SKU ids in the query's locale and wraps the metadata in a
     * SkuCacheResult marked as coming from cache.
     */
    public static final class SkuIdsCacheStrategy extends CacheStrategies.Strategy<SkuCacheResult, GetSkusResponse> {
        private final SkuQuery.Param params;
        private final Collection<String> ids;

        public SkuIdsCacheStrategy(Collection<String> skuIds, SkuQuery.Param options) {
            this.ids = ActivityIntentSource.checkNotNull(skuIds);
            this.params = ActivityIntentSource.checkNotNull(options);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // Network fetching is turned on exactly when SkuHelper reports that the SKUs need a
            // refresh.
            return new CachePolicy.Builder().setFetchFromNetwork(SkuHelper.needsSkuRefresh()).build();
        }

        @Override
        public ListenableFuture<SkuCacheResult> getFromCache() {
            // Null entries from the load are filtered out, so the size check below counts only ids
            // that resolved to metadata.
            Collection<SkuMetadata> cachedMetadata = Collections2.filter(SkuHelper.loadSkuMetadataList(ids, params.locale), Predicates.notNull());
            // A hit needs one metadata per id: with 3 ids and 2 loaded, the future fails with
            // CacheMissingException. An empty id list also misses, because an empty result is
            // never accepted.
            if (!CollectionUtils2.isEmpty(cachedMetadata) && cachedMetadata.size() == ids.size()) {
                return Futures.immediateFuture(new SkuCacheBuilder(cachedMetadata).setFromCache().build());
            } else {
                return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
            }
        }

        @Override
        public SkuCacheResult updateCache(GetSkusResponse skuResult) {
            SkuCacheBuilder builder = new SkuCacheBuilder(skuResult.getSkuMetadata());
            // The store is updated only for tagged queries, with no extra ids; the returned result
            // wraps the response's metadata either way.
            if (!SkuManager2.isEmpty((CharSequence) params.tag)) {
                SkuHelper.updateAllSkuMetadata(skuResult.getSkus(), Collections.emptySet(), params);
            }
            return builder.build();
        }
    }

    /**
     * Resolves the guids named in the query parameters themselves and yields a plain metadata
     * collection rather than a SkuCacheResult.
     */
    public static final class SkuListCacheStrategy extends CacheStrategies.Strategy<Collection<SkuMetadata>, GetSkusResponse> {
        private final SkuQuery.Param params;

        public SkuListCacheStrategy(SkuQuery.Param options) {
            this.params = ActivityIntentSource.checkNotNull(options);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder().setFetchFromNetwork(SkuHelper.needsSkuRefresh()).build();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> getFromCache() {
            // When a refresh is due, the cache is skipped entirely and the future fails.
            if (!SkuHelper.needsSkuRefresh()) {
                List<SkuMetadata> metadataList = new ArrayList<>();
                for (String id: params.guids) {
                    SkuMetadata metadata = SkuHelper.getValidSkuMetadata(id, params.locale);
                    if (metadata == null) {
                        // Stops at the first guid with no valid metadata, and the size check then
                        // reports a miss. For guids [a, b, c] with b absent, the list holds only
                        // a, and 1 != 3.
                        break;
                    }
                    metadataList.add(metadata);
                }
                // With an empty guid list, 0 equals 0 and an empty list is a hit, unlike the other
                // two strategies, which treat empty as a miss.
                if (metadataList.size() == params.guids.size()) {
                    return Futures.immediateFuture(metadataList);
                }
            }
            // The failure here is a plain RuntimeException, not the CacheMissingException used by
            // the other strategies.
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }

        @Override
        public Collection<SkuMetadata> updateCache(GetSkusResponse skuResult) {
            if (!SkuManager2.isEmpty((CharSequence) params.tag)) {
                // Unlike the other strategies, this one passes the query's extraIds on to the
                // store update.
                SkuHelper.updateAllSkuMetadata(skuResult.getSkus(), params.extraIds, params);
            }
            return skuResult.getSkuMetadata();
        }
    }

    /**
     * Resolves the SKU guids carried by a collection of type entries from the SKU guid list.
     */
    public static final class SkuTypeCacheStrategy extends CacheStrategies.Strategy<Collection<SkuMetadata>, GetSkusResponse> {
        private final Collection<SkuGuidListResponse.SkuGuidEntry> types;
        private final SkuQuery.Param params;

        public SkuTypeCacheStrategy(Collection<SkuGuidListResponse.SkuGuidEntry> types, SkuQuery.Param options) {
            this.types = ActivityIntentSource.checkNotNull(types);
            this.params = ActivityIntentSource.checkNotNull(options);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // The refresh decision depends on these entries and the locale, not on a single global
            // check.
            return new CachePolicy.Builder().setFetchFromNetwork(SkuHelper.shouldRefreshSkus(types, params.locale)).build();
        }

        private static String getTypeKey(SkuGuidListResponse.SkuGuidEntry type) {
            // A null entry is rejected when the guids are read, which throws instead of producing
            // a failed future.
            return ActivityIntentSource.checkNotNull(type).getSkuGuid();
        }

        @Override
        public ListenableFuture<Collection<SkuMetadata>> getFromCache() {
            // Entries are mapped lazily to their guids for the load. Nulls are dropped, and a hit
            // needs one metadata per entry, as in SkuIdsCacheStrategy.
            Collection<SkuMetadata> cachedMetadata = Collections2.filter(SkuHelper.loadSkuMetadataList(Collections2.transform(types, SkuTypeCacheStrategy::getTypeKey), params.locale), Predicates.notNull());
            if (!CollectionUtils2.isEmpty(cachedMetadata) && cachedMetadata.size() == types.size()) {
                return Futures.immediateFuture(cachedMetadata);
            }
            return Futures.immediateFailedFuture(new DataHandlers.CacheMissingException());
        }

        @Override
        public Collection<SkuMetadata> updateCache(GetSkusResponse skuResult) {
            if (!SkuManager2.isEmpty((CharSequence) params.tag)) {
                SkuHelper.updateAllSkuMetadata(skuResult.getSkus(), Collections.emptySet(), params);
            }
            return skuResult.getSkuMetadata();
        }
    }
}
