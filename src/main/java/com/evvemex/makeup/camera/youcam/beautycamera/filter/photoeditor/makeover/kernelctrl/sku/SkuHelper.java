/*
 * Reads, merges and deletes the locally stored SKU metadata and keeps the caches built on it in
 * step with the table. Reads go through ConsultationSession.SkuMetadataDao inside a database
 * transaction. updateAllSkuMetadata merges a downloaded SKU list into the table in one transaction
 * and then records the template version. The refresh checks combine the SKU-status cache, that
 * stored template version, per-SKU last-modified times and the consultation mode flags. Nested
 * providers keep brand store settings and SKU tree responses in preference-backed stores, and
 * deleteAllSkuMetadata and clearAllSkuCaches evict them together with the status and modified-date
 * caches.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDbTransaction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.DbCursorUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuStatusItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.SkuGuidListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BrandStoreRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandStoreResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ModifiedDateCacheUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.CacheProviders;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.Cache;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferencesStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SkuHelper {

    /**
     * Returns the row for skuGuid that is valid for locale at the current time, or null when no
     * readable database is available. The time is read once before the transaction, so the query
     * compares against a single fixed instant.
     */
    public static SkuMetadata getValidSkuMetadata(final String skuGuid, String locale) {
        ActivityIntentSource.checkNotNull(skuGuid);
        final long now = System.currentTimeMillis();
        final SQLiteDatabase db = AppContextHolder.getReadableDatabase();
        if (db == null) {
            return null;
        }

        // callInTransaction hands back the lambda's result; the Source value only tags the
        // transaction.
        return DbCursorUtils.callInTransaction(db, () -> queryValidSkuMetadata(db, skuGuid, now, locale), YMKDbTransaction.Source.GET_VALID_SKU_METADATA);
    }

    private static SkuMetadata queryValidSkuMetadata(SQLiteDatabase db,
                                                     String skuGuid, long now, String locale) throws Exception {
        return ConsultationSession.SkuMetadataDao.getValidSkuMetadata(db, skuGuid, now,
                locale);
    }

    /**
     * Queries each guid separately, with one shared timestamp for all of them. The fourth DAO
     * argument is true while exclusive mode or a video consultation is active. An empty skuGuids
     * gives an empty collection.
     */
    public static Collection<SkuMetadata> getValidSkuMetadataList(final Iterable<String> skuGuids, String locale) {
        final long now = System.currentTimeMillis();
        Collection<SkuMetadata> skuMetadataCollection = new ArrayList<>();

        for (String skuGuid : skuGuids) {
            // Collections2.transform returns a lazy view, so copySkuMetadata runs for each element
            // only when addAll iterates it on the next line. The results are therefore new
            // SkuMetadata instances made at that moment.
            Collection<SkuMetadata> list = Collections2.transform(
                    ConsultationSession.SkuMetadataDao.getValidSkuMetadataList(AppContextHolder.getReadableDatabase(), skuGuid, now,
                            ExclusiveModeUnit.isActive() || VideoConsultationUtility.isVideoConsultation(), locale), SkuHelper::copySkuMetadata);
            skuMetadataCollection.addAll(list);
        }
        return skuMetadataCollection;
    }

    private static SkuMetadata copySkuMetadata(SkuMetadata metadata) {
        // A null element coming back from the DAO is rejected here, before the copy is built.
        ActivityIntentSource.checkNotNull(metadata);
        return new SkuMetadata(metadata);
    }

    /**
     * Opens one transaction per guid. A guid with no valid row adds null, so the result has
     * exactly one entry per input guid. For example, ["a","b"] where only "a" is stored gives
     * [metaA, null].
     */
    static Collection<SkuMetadata> loadSkuMetadataList(Iterable<String> skuGuids, String locale) {
        Collection<SkuMetadata> skuMetadataCollection = new ArrayList<>();
        for (String skuGuid : skuGuids) {
            skuMetadataCollection.add(getValidSkuMetadata(skuGuid, locale));
        }
        return skuMetadataCollection;
    }

    static Collection<String> getSkuIds(String locale) {
        return ConsultationSession.SkuMetadataDao.getSkuGuids(AppContextHolder.getReadableDatabase(), locale);
    }

    /**
     * Returns false at once when no writable database exists.
     */
    static boolean deleteAllSkuMetadata() {
        SQLiteDatabase db = AppContextHolder.getWritableDatabase();
        if (db == null) {
            return false;
        }
        boolean deleted = DbCursorUtils.callInTransaction(db, () -> deleteAllSkuMetadataInDb(db), YMKDbTransaction.Source.DELETE_ALL_SKU_METADATA);
        // The caches are cleared only when the DAO reports the delete succeeded, so a failed
        // delete leaves the caches describing the rows that remain. These clears use the deferred
        // clearCache variants, whereas clearAllSkuCaches uses the Now variants.
        if (deleted) {

            SkuTreeByTypeCacheProvider.clearCache();

            ItemSource.SKU_STATUS.clear();

            ModifiedDateCacheUtils.BRAND_SKU_STATUS.clear();
            BrandStoreSettingCacheProvider.clearCache();
        }

        return deleted;
    }

    private static Boolean deleteAllSkuMetadataInDb(SQLiteDatabase db) throws Exception {
        return ConsultationSession.SkuMetadataDao.deleteAll(db);
    }

    /**
     * Wraps the status array under the key SKU_STATUS_ARRAY, which is the key parseSkuStatusArray
     * reads back, so the two must stay in sync. Any failure while building or saving the JSON is
     * swallowed, and the previous cached value is kept.
     */
    static void cacheSkuStatus(NoticeRequest request) {
        try {
            JSONObject skuStatusArrayObject = new JSONObject().put("SKU_STATUS_ARRAY", request.getSkuStatusArray());
            ItemSource.SKU_STATUS.setCache(skuStatusArrayObject.toString());
            ItemSource.SKU_STATUS.save();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The stored date is what isSkuStatusChanged compares the server's date against when in
     * consultation mode.
     */
    static void cacheSkuStatusModifiedDate(NoticeRequest request) {
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.setModifiedDate(request.getModifiedDate());
    }

    /**
     * The whole merge runs in one transaction on the writable database. The template version is
     * stored afterwards, so the next needsSkuRefresh no longer sees a template change.
     */
    static void updateAllSkuMetadata(final Collection<SkuInfo> skuMetadataDataList,
                                     final Iterable<String> latestDownloadedSkuGuids, final SkuQuery.Param request) {
        ActivityIntentSource.checkNotNull(skuMetadataDataList);

        DbCursorUtils.runInTransaction(AppContextHolder.getWritableDatabase(),
                () -> {
                    updateSkuMetadataInDb(latestDownloadedSkuGuids, skuMetadataDataList, request);
                },
                YMKDbTransaction.Source.UPDATE_ALL_SKU_METADATA);
        PreferenceHelper.setTemplateVersion(TemplateUtils.VERSION);
    }

    private static void updateSkuMetadataInDb(Iterable<String> latestDownloadedSkuGuids,
                                              Collection<SkuInfo> skuMetadataDataList,
                                              SkuQuery.Param request) {
        SQLiteDatabase db = AppContextHolder.getReadableDatabase();
        // A mutable copy, seeded with the latest downloaded guids, that grows as auto-download
        // items are found. Its contents are written back in one markAutoDownloaded call after the
        // loop.
        List<String> autoDownloadedSkuGuids = Lists.newArrayList(latestDownloadedSkuGuids);
        for (SkuInfo metadataData : skuMetadataDataList) {
            // Cancellation is checked before each item. Items after the cancel point are not
            // touched, but the auto-download marking after the loop still runs for the guids
            // collected so far.
            if (SkuManager2.isRequestCancelled((CharSequence) request.token)) {
                break;
            }

            SkuMetadata newSkuMetadata = metadataData.getMetadata();
            SkuInfo oldMetadataData = ConsultationSession.SkuMetadataDao.getItem(db,
                    newSkuMetadata.getGuid(), request.brandId);
            SkuMetadata oldSkuMetadata = oldMetadataData != null ? oldMetadataData.getMetadata() : null;
            // Four cases are handled. An unknown guid is inserted with the default status. A
            // changed lastModified rewrites the row, saves the old status and calls deleteSku for
            // the old metadata. A SKU that has become available is rewritten. A server status that
            // has turned to DOWNLOAD is rewritten. Any other item is left unchanged in the table.
            if (oldSkuMetadata == null) {
                ConsultationSession.SkuMetadataDao.insert(db, newSkuMetadata,
                        request.brandId, metadataData.getJson(), request.defaultStatus);
            } else if (oldSkuMetadata.getLastModified() != newSkuMetadata.getLastModified()) {
                // An old status of "DOWNLOAD" is kept. Any other value, null included, is replaced
                // by request.defaultStatus; for example, an old status of null becomes
                // request.defaultStatus.
                String skuStatus = oldSkuMetadata.getStatus();
                if (!TextUtils.equals("DOWNLOAD", skuStatus)) {
                    skuStatus = request.defaultStatus;
                }

                ConsultationSession.SkuMetadataDao.update(db, newSkuMetadata,
                        request.brandId, metadataData.getJson(), skuStatus);
                // The old row's JSON is saved before deleteSku runs on the old metadata. It is
                // saved only if no DownloadConfig row exists yet.
                saveSkuStatusIfAbsent(oldSkuMetadata, request.brandId, oldMetadataData.getJson());
                SkuDownloader.deleteSku(oldSkuMetadata, request.brandId);
            } else if (!oldSkuMetadata.isAvailable() && newSkuMetadata.isAvailable()) {
                String skuStatus = oldSkuMetadata.getStatus();
                if (!TextUtils.equals("DOWNLOAD", skuStatus)) {
                    skuStatus = request.defaultStatus;
                }

                ConsultationSession.SkuMetadataDao.update(db, newSkuMetadata,
                        request.brandId, metadataData.getJson(), skuStatus);
            } else if (!TextUtils.equals("DOWNLOAD", oldSkuMetadata.getStatus())
                    && TextUtils.equals("DOWNLOAD", newSkuMetadata.getStatus())) {
                ConsultationSession.SkuMetadataDao.update(db, newSkuMetadata,
                        request.brandId, metadataData.getJson(), newSkuMetadata.getStatus());
            }

            // Every item is checked here, including items that needed no table write. The
            // in-memory flag is set after any insert or update above, so the table receives it
            // only through markAutoDownloaded.
            if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                // A guid already in the list is not added again, so a duplicate item does not
                // duplicate the guid.
                if (autoDownloadedSkuGuids.contains(newSkuMetadata.getGuid())) {
                    newSkuMetadata.setAutoDownloaded(true);
                } else if (newSkuMetadata.isAutoDownload()) {
                    newSkuMetadata.setAutoDownloaded(true);
                    autoDownloadedSkuGuids.add(newSkuMetadata.getGuid());
                }
            }
        }

        // The call is skipped when no guid was collected or when consultation mode is on.
        if (!CollectionUtils2.isEmpty(autoDownloadedSkuGuids) && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            ConsultationSession.SkuMetadataDao.markAutoDownloaded(db, autoDownloadedSkuGuids);
        }
    }

    /**
     * Inserts a DownloadConfig row only when none exists for this guid and brand. On later
     * modifications of the same SKU, the first saved status is therefore kept.
     */
    private static void saveSkuStatusIfAbsent(SkuMetadata skuMetadata, String brandGuid,
                                              JSONObject metadataDataStatus) {
        if (ConsultationSession.DownloadConfig.query(AppContextHolder.getReadableDatabase(),
                skuMetadata.getGuid(), brandGuid) == null) {
            ConsultationSession.DownloadConfig.insert(AppContextHolder.getWritableDatabase(), skuMetadata,
                    brandGuid, metadataDataStatus);
        }
    }

    /**
     * The stored version defaults to 0.0f when unset, so a fresh install differs from
     * TemplateUtils.VERSION unless that is 0.0f.
     */
    static boolean needsSkuRefresh() {
        return isStatusCacheValid() || hasTemplateValueChanged(PreferenceHelper.getTemplateVersion(0.0f));
    }

    static boolean shouldRefreshSkus(Iterable<SkuGuidListResponse.SkuGuidEntry> changedSkuStatuses, String brandGuid) {
        // The checks short-circuit in order, so hasChangedSku and its per-entry transactions run
        // only when needsSkuRefresh is false.
        return needsSkuRefresh() || hasChangedSku(changedSkuStatuses, brandGuid) || SkuHelper.shouldSyncConsultationSku();
    }

    /**
     * Returns true at the first entry that has no local row or a different lastModified. An empty
     * iterable gives false. brandGuid is passed through as the locale argument of
     * getValidSkuMetadata.
     */
    private static boolean hasChangedSku(Iterable<SkuGuidListResponse.SkuGuidEntry> changedSkuStatuses, String brandGuid) {
        for (SkuGuidListResponse.SkuGuidEntry changedSkuStatus : changedSkuStatuses) {
            SkuMetadata existingSkuMetadata = SkuHelper.getValidSkuMetadata(changedSkuStatus.getSkuGuid(), brandGuid);
            if (existingSkuMetadata == null || existingSkuMetadata.getLastModified() != changedSkuStatus.getLastModified()) {
                return true;
            }
        }

        return false;
    }

    static boolean hasAllSkus(Collection<String> downloadedSkuGuids) {
        // Per containsAll, an empty downloadedSkuGuids always gives true.
        return PreferenceHelper.getSkuPreferences().containsAll(downloadedSkuGuids);
    }

    static void saveSkuPreference(Collection<String> removeUndownloadedSkuGuids) {
        PreferenceHelper.setSkuPreferences(removeUndownloadedSkuGuids);
    }

    public static java.util.Set<String> getSkuPreference() {
        return PreferenceHelper.getSkuPreferences();
    }
    private static boolean hasTemplateValueChanged(float oldValue) {
        // The floats are compared exactly, so any stored value other than the current VERSION
        // counts as a change.
        return TemplateUtils.VERSION != oldValue;
    }

    static boolean shouldSyncConsultationSku() {
        // Both the launch flag and ConsultationModeUnit must report consultation mode.
        return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && ConsultationModeUnit.isConsultationMode();
    }

    private static boolean isStatusCacheValid() {
        return ItemSource.SKU_STATUS.needQuery();
    }

    /**
     * Uses the immediate eviction variants, unlike the deferred clears in deleteAllSkuMetadata.
     */
    static void clearAllSkuCaches() {
        ItemSource.SKU_STATUS.clear();
        SkuTreeByTypeCacheProvider.clearCacheNow();
        BrandStoreSettingCacheProvider.clearCacheNow();
        ModifiedDateCacheUtils.BRAND_SKU_STATUS.clear();
    }

    /**
     * Returns null on any failure, including a missing cache string or a missing SKU_STATUS_ARRAY
     * key. isSkuStatusChanged treats null as a change.
     */
    private static List<SkuStatusItem> parseSkuStatusArray(String skuStatusJson) {
        try {
            return NoticeRequest.parseSkuStatusList(new JSONObject(skuStatusJson).getJSONArray("SKU_STATUS_ARRAY"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reports a change when either list is unavailable, or when the item for skuGuid differs
     * between them. Outside consultation mode it stops there. In consultation mode it also reports
     * a change when the server date is newer; for example, server 200 against cached 150 gives
     * true, and 150 against 150 gives false.
     */
    private static boolean isSkuStatusChanged(NoticeRequest skuStatusInServer, CharSequence skuGuid) {
        List<SkuStatusItem> localSkuStatusList = SkuHelper.parseSkuStatusArray(ItemSource.SKU_STATUS.getCache());
        List<SkuStatusItem> serverSkuStatusList = skuStatusInServer.getSkuStatusList();
        if (localSkuStatusList == null || serverSkuStatusList == null) {
            return true;
        }
        SkuStatusItem localSkuStatusItem = SkuHelper.findStatusItem(localSkuStatusList, skuGuid);
        SkuStatusItem serverSkuStatusItem = SkuHelper.findStatusItem(serverSkuStatusList, skuGuid);
        if (SkuHelper.isStatusItemChanged(localSkuStatusItem, serverSkuStatusItem)) {
            return true;
        }
        if (!QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            return false;
        }
        long cachedModifiedDate = ModifiedDateCacheUtils.BRAND_SKU_STATUS.getModifiedDate();
        return skuStatusInServer.getModifiedDate() > cachedModifiedDate;
    }

    private static boolean isStatusItemChanged(SkuStatusItem localSkuStatusItem,
                                               SkuStatusItem serverSkuStatusItem) {
        // A guid missing from both lists counts as unchanged. If it is missing from only one list,
        // or the two lastModified values differ, it counts as changed.
        if (localSkuStatusItem == null && serverSkuStatusItem == null) {
            return false;
        }
        return localSkuStatusItem == null || serverSkuStatusItem == null
                || localSkuStatusItem.getLastModified() != serverSkuStatusItem.getLastModified();
    }

    /**
     * Returns the first item whose guid matches, or null when none does. TextUtils.equals also
     * accepts null guids on either side.
     */
    private static SkuStatusItem findStatusItem(Iterable<SkuStatusItem> statusList, CharSequence skuGuid) {
        for (SkuStatusItem skuStatusItem : statusList) {
            if (!TextUtils.equals(skuStatusItem.getSkuGuid(), skuGuid))
                continue;
            return skuStatusItem;
        }
        return null;
    }

    /**
     * Reads only the cached JSON and never returns null. When nothing is cached, it returns an
     * empty BrandStoreResponse.
     */
    public static BrandStoreResponse getBrandStoreSetting(String brandGuid, String locale) {
        BrandStoreResponse response = new BrandStoreSettingCacheProvider(brandGuid, locale).fetchSetting();
        if (response == null) {
            response = new BrandStoreResponse();
        }
        return response;
    }

    public static class BrandStoreSettingResponseCache extends
            CacheProviders.BaseCache<BrandStoreResponse, BrandStoreResponse> {

        BrandStoreSettingResponseCache(Gson gson, TypeToken<BrandStoreResponse> token,
                                       CacheProvider cacheProvider) {
            super(gson, token, cacheProvider);
        }

        /**
         * Stores the result in the backing provider and then returns it unchanged.
         */
        @Override
        public BrandStoreResponse postProcess(BrandStoreResponse result) {
            storeResult(result);
            return result;
        }

        /**
         * Each brand and locale pair gets its own cache entry through the provider's key.
         */
        public static BrandStoreSettingResponseCache create(String brandStoreGuid, String locale) {
            TypeToken<BrandStoreResponse>
                    type = new TypeToken<BrandStoreResponse>() {};

            return new BrandStoreSettingResponseCache(BaseResult.GSON, type, new BrandStoreSettingCacheProvider(brandStoreGuid, locale));
        }
    }

    /**
     * Cache for the brand store setting response; its entries are kept without an expiration time.
     */
    public static class BrandStoreSettingCacheProvider extends CacheProvider {

        /**
         * brandId and locale together form the cache key built in createCache.
         */
        private final String brandId;

        private final String locale;

        static void clearCache() {
            evictAllCache();
        }

        static void clearCacheNow() {
            evictAllCacheRightNow();
        }

        BrandStoreSettingCacheProvider(String brandId, String locale) {
            this.brandId = brandId;
            this.locale = locale;
        }

        @Override
        protected Cache createCache() {
            // The key is built by plain concatenation, so null parts appear as "null". For
            // example, brand "b1" and locale "en_US" give
            // "GetBrandStoreSettingCacheProvider_b1_en_US".
            return createProvider("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.GetBrandStoreSettingCacheProvider",
                    "GetBrandStoreSettingCacheProvider_" + brandId + "_" + locale);
        }

        @Override
        public void saveResponse(String response) {
            super.saveResponse(response);
        }

        private static Cache createProvider(String preferenceName, String cacheKey) {
            return new Cache.Builder(new PreferencesStore(DatabaseSharedPreferences.get(preferenceName)), cacheKey).build();
        }

        private static void evictAllCache() {
            try {
                // Builds a throwaway Cache with an empty key over the same preference name, only
                // to call evictAll on it. Failures are logged, not thrown.
                createProvider("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAll();
            } catch (Throwable e) {
                ConsultationLogger.logErrorWithThrowable("GetBrandStoreSettingCacheProvider",
                        "evictAllCache failed", e);
            }
        }

        private static void evictAllCacheRightNow() {
            try {
                // Same as evictAllCache but calls evictAllNow. Failures are logged in the same
                // way.
                createProvider("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.GetBrandStoreSettingCacheProvider", "").evictAllNow();
            } catch (Throwable e) {
                ConsultationLogger.logErrorWithThrowable("GetBrandStoreSettingCacheProvider",
                        "evictAllCacheRightNow failed", e);
            }
        }

        BrandStoreResponse fetchSetting() {
            String response = getCachedJson();
            // Returns null for both an absent cache and an empty string. Otherwise the JSON goes
            // through the brand store converter.
            if (TextUtils.isEmpty(response)) {
                return null;
            }

            return BrandStoreRequests.brandStoreConverter().convert(response);
        }
    }

    /**
     * Each SKU type gets its own preference store, named by appending the type. Each entry is
     * keyed by the request's version and brandId, expires after one day, and also carries a
     * last-modified check.
     */
    static class SkuTreeByTypeCacheProvider extends CacheProvider {

        private final NoticeRequest response;

        private final String type;

        private final SkuQuery.Param request;

        static void clearCache() {
            evictAllCache();
        }

        static void clearCacheNow() {
            evictAllCacheNow();
        }

        private SkuTreeByTypeCacheProvider(NoticeRequest response, String type,
                                           SkuQuery.Param request) {
            this.response = response;
            this.type = type;
            this.request = request;
        }

        @Override
        protected Cache createCache() {
            return new Cache.Builder(preferences("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + type),
                    buildCacheKey(request.version, request.brandId))
                    .expireAfter(1L, TimeUnit.DAYS)
                    .lastModifiedCache((preferencesStore, cacheKey) -> SkuTreeByTypeCacheProvider.this.createLastModifiedCache(preferencesStore, cacheKey))
                    .build();
        }

        private Cache.LastModifiedCache createLastModifiedCache(PreferencesStore preferencesStore, String cacheKey) {
            // The last-modified record lives in the same store, under the cache key plus
            // "_last_modified".
            return new Cache.LastModifiedCache(preferencesStore, cacheKey + "_last_modified") {

                @Override
                protected boolean isValid() {
                    // isValid is true when no NoticeRequest was supplied, or when
                    // isSkuStatusChanged reports a change for this provider's type.
                    return SkuTreeByTypeCacheProvider.this.response == null
                            || SkuHelper.isSkuStatusChanged(SkuTreeByTypeCacheProvider.this.response, SkuTreeByTypeCacheProvider.this.type);
                }

                @Override
                protected void onExpired() {
                }
            };
        }

        private static PreferencesStore preferences(String preferenceName) {
            return new PreferencesStore(DatabaseSharedPreferences.get(preferenceName));
        }

        private static String buildCacheKey(String version, String brandGuid) {
            // skipNulls drops null parts. For example, version "3" and brand "b1" give
            // "GetSkuTreeByTypeCacheProvider_3_b1", while a null version gives
            // "GetSkuTreeByTypeCacheProvider_b1".
            return Joiner.on("_").skipNulls().join("GetSkuTreeByTypeCacheProvider", version, brandGuid);
        }

        private static void evictAllCache() {
            try {
                // Clears the store of every type from getFeatureTypeNames. A store for a type not
                // in that list keeps its entries, and an exception stops the loop for the
                // remaining types.
                for (String skuType : SkuManager2.getFeatureTypeNames()) {
                    preferences("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + skuType).edit().clear().apply();
                }
            } catch (Throwable e) {
                ConsultationLogger.logErrorWithThrowable("GetSkuTreeByTypeCacheProvider",
                        "evictAllCache failed", e);
            }
        }

        private static void evictAllCacheNow() {
            try {
                // Same loop as evictAllCache, but calls clearNow on each store.
                for (String skuType : SkuManager2.getFeatureTypeNames()) {
                    preferences("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.GetSkuTreeByTypeCacheProvider" + skuType).clearNow();
                }
            } catch (Throwable e) {
                ConsultationLogger.logErrorWithThrowable("GetSkuTreeByTypeCacheProvider",
                        "evictAllCacheRightNow failed", e);
            }
        }
    }

    static class SkuTreeResponseCache extends
            CacheProviders.BaseCache<SkuGuidListResponse, SkuGuidListResponse> {

        SkuTreeResponseCache(CacheProvider cacheProvider) {
            super(BaseResult.GSON,
                    new TypeToken<SkuGuidListResponse>() {},
                    cacheProvider);
        }

        @Override
        public SkuGuidListResponse postProcess(SkuGuidListResponse result) {
            // Persists the list response in the per-type provider before handing it back.
            storeResult(result);

            return result;
        }

        /**
         * The provider built here takes the response and type that its isValid check reads.
         */
        static SkuTreeResponseCache createSkuTreeCache(NoticeRequest response,
                                                       final String type, SkuQuery.Param request) {
            return new SkuTreeResponseCache(new SkuTreeByTypeCacheProvider(response, type, request));
        }
    }

    /** No real SKU: none, or a built-in one. */
    public static boolean isDefaultSku(SkuMetadata sku) {
        return SkuManager2.isNone(sku) || SkuManager2.isBuiltin(sku);
    }

    /** The SKU store (image paths of SKUs and their items). */
    public static SkuManager getInstance() {
        return SkuManager2.getSkuDownloadCompletable();
    }

    /** The cache of a SKU list reply (GetSkusResponse), one entry per pair of request keys, kept a day. */
    public static final class CacheHelperFactory {
        private CacheHelperFactory() {
        }

        public static CacheProviders.AbstractGsonCacheHelper<
                GetSkusResponse,
                GetSkusResponse> create(String first, String second) {
            com.pf.common.cache.provider.StringPreferenceCache store = new com.pf.common.cache.provider.StringPreferenceCache() {
                @Override
                protected com.pf.common.cache.CachePolicy createPolicy() {
                    // useForNull("") turns null parts into empty strings. For example, first "a"
                    // and second null give "GetSkus_a_", unlike the skipNulls key of the SKU tree
                    // cache.
                    return new com.pf.common.cache.CachePolicy.Builder(new com.pf.common.utility.PreferenceStore(DatabaseSharedPreferences.get(
                            "com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.GetSkusCacheProvider")),
                            Joiner.on("_").useForNull("").join("GetSkus", first, second)).expireAfter(1L, TimeUnit.DAYS).build();
                }
            };
            return new CacheProviders.AbstractGsonCacheHelper<
                    GetSkusResponse,
                    GetSkusResponse>(
                    BaseResult.GSON, new TypeToken<GetSkusResponse>() {}, store) {
                @Override
                public GetSkusResponse save(
                        GetSkusResponse response) {
                    // Persists the response and returns the same object.
                    persist(response);
                    return response;
                }
            };
        }
    }
}
