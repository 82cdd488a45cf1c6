/*
 * Keeps the app's cached network replies and gives typed access to them. The JSONCacheProviders
 * enum singleton builds each store once and lists it for bulk invalidation. The nested helper
 * classes wrap those stores behind the CacheHelper contract: save takes a network reply and
 * returns the result to use, and load reads the stored form back, through Gson or through a
 * response constructor. Each store's expiry comes from its own CachePolicy: one hour for status,
 * one day for most others, a country check for the launcher feed, and a last-modified check tied
 * to the skincare status for the skincare data list. refreshAsync invalidates every listed store
 * on a pool thread, while clearAll invalidates only the status and tree stores.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupMetadataRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BuiltInColorResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SubscriptionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CollageListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupIdResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.MoreMakeupActivity;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pf.common.cache.CachePolicy;
import com.pf.common.cache.provider.CacheProvider;
import com.pf.common.cache.provider.CacheStorage;
import com.pf.common.cache.provider.JsonKeyedCache;
import com.pf.common.cache.provider.JsonPreferenceCache;
import com.pf.common.cache.provider.PeriodicNetworkCache;
import com.pf.common.cache.provider.StringKeyedCache;
import com.pf.common.cache.provider.StringPreferenceCache;
import com.pf.common.utility.DatabaseSharedPreferences;
import com.pf.common.utility.PreferenceStore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CacheProviders {
   /**
    * Wraps refreshAll in a ListenableFutureTask, hands it to AsyncTask's shared thread pool and
    * returns the future at once. The future resolves to true after every store in the singleton's
    * list has been invalidated, or fails with whatever refresh threw. If nothing has touched
    * JSONCacheProviders.INSTANCE before, that first access, and so the construction of every
    * store, happens on the pool thread.
    */
   public static ListenableFuture<Boolean> refreshAsync() {
      ListenableFutureTask<Boolean> task = ListenableFutureTask.create(() -> {
         return refreshAll();
      });
      AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
      return task;
   }

   /**
    * Always answers true; the value only signals completion, and any exception from refresh
    * reaches the caller through the future instead.
    */
   private static Boolean refreshAll() throws Exception {
      CacheProviders.JSONCacheProviders.INSTANCE.refresh();
      return true;
   }

   /**
    * Runs synchronously on the caller's thread and invalidates only the status store and the full,
    * edit and live tree stores. The other caches keep their entries, unlike refreshAsync, which
    * reaches every listed store.
    */
   public static void clearAll() {
      CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.getStore().invalidate();
      CacheProviders.JSONCacheProviders.INSTANCE.fullTree.invalidate();
      CacheProviders.JSONCacheProviders.INSTANCE.editTree.invalidate();
      CacheProviders.JSONCacheProviders.INSTANCE.liveTree.invalidate();
   }

   /**
    * Single-entry string store for the top-N makeup collection reply, kept under TOP_N_COLLECTION
    * with a one-day expiry.
    */
   private static class TopNMakeupCollectionPreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private TopNMakeupCollectionPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.TopNMakeupCollectionCacheProvider")), PrimaryKey.TOP_N_COLLECTION.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Stores the reply as Gson text through persist and hands back the same object, so save never
    * changes what the caller gets. load parses the text back with the shared BaseResult.GSON.
    */
   static class TopNMakeupCollectionHelper extends CacheProviders.AbstractGsonCacheHelper<TopNMakeupCollectionResponse, TopNMakeupCollectionResponse> {
      TopNMakeupCollectionHelper(Gson gson, TypeToken<TopNMakeupCollectionResponse> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public TopNMakeupCollectionResponse save(TopNMakeupCollectionResponse response) {
         this.persist(response);
         return response;
      }

      /**
       * The anonymous TypeToken subclass captures the full generic type, so Gson can rebuild a
       * TopNMakeupCollectionResponse from the stored text.
       */
      static CacheProviders.TopNMakeupCollectionHelper create() {
         return new CacheProviders.TopNMakeupCollectionHelper(BaseResult.GSON, new TypeToken<TopNMakeupCollectionResponse>() {
         }, new CacheProviders.TopNMakeupCollectionPreference());
      }
   }

   /**
    * Its preference name is the same one RacingModePreference uses, so both entries live in one
    * preference file and are kept apart only by their keys, GET_SKU_SET_ID_LIST and
    * GET_RACING_MODE.
    */
   private static class SkuSetIdListPreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private SkuSetIdListPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetRacingModeProvider")), PrimaryKey.GET_SKU_SET_ID_LIST.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Gson helper for the SKU set id list; save persists the reply and returns it unchanged.
    */
   public static class SkuSetIdListHelper extends CacheProviders.AbstractGsonCacheHelper<SkuSetsResponse, SkuSetsResponse> {
      SkuSetIdListHelper(Gson gson, TypeToken<SkuSetsResponse> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public SkuSetsResponse save(SkuSetsResponse response) {
         this.persist(response);
         return response;
      }

      static CacheProviders.SkuSetIdListHelper create() {
         return new CacheProviders.SkuSetIdListHelper(BaseResult.GSON, new TypeToken<SkuSetsResponse>() {
         }, new CacheProviders.SkuSetIdListPreference());
      }
   }

   /**
    * Keyed string store with no policy of its own; each MakeupCollectionHelper writes its reply
    * under its own key in this one shared instance.
    */
   private static class MakeupCollectionProvider extends StringKeyedCache {
      private MakeupCollectionProvider() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupCollectionCacheProvider"));
      }
   }

   /**
    * One helper per key, all backed by the singleton's makeupCollectionProvider. Because the
    * constructor reads JSONCacheProviders.INSTANCE, creating a helper also builds the singleton if
    * that has not happened yet.
    */
   static class MakeupCollectionHelper extends CacheProviders.AbstractNamedCacheHelper<MakeupCollectionResponse, MakeupCollectionResponse> {
      protected MakeupCollectionHelper(String key) {
         super(key, BaseResult.GSON, new TypeToken<MakeupCollectionResponse>() {
         }, CacheProviders.JSONCacheProviders.INSTANCE.makeupCollectionProvider);
      }

      @Override
      public MakeupCollectionResponse save(MakeupCollectionResponse response) {
         this.persist(response);
         return response;
      }
   }

   /**
    * Single-entry store for the racing-mode reply, expiring one day after it was stored.
    */
   private static class RacingModePreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private RacingModePreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetRacingModeProvider")), PrimaryKey.GET_RACING_MODE.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Gson helper for the racing-mode reply; save persists it and returns the same object.
    */
   public static class RacingModeHelper extends CacheProviders.AbstractGsonCacheHelper<RacingModeResponse, RacingModeResponse> {
      RacingModeHelper(Gson gson, TypeToken<RacingModeResponse> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public RacingModeResponse save(RacingModeResponse response) {
         this.persist(response);
         return response;
      }

      static CacheProviders.RacingModeHelper create() {
         return new CacheProviders.RacingModeHelper(BaseResult.GSON, new TypeToken<RacingModeResponse>() {
         }, new CacheProviders.RacingModePreference());
      }
   }

   /**
    * Uses the string-cache GET_BANNER key. The JSON-cache key enum has a GET_BANNER entry with the
    * same text, but that one is not used here.
    */
   private static class BannerPreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private BannerPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetBannerCacheProvider")), PrimaryKey.GET_BANNER.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Gson helper for the banner reply; save persists it and returns the same object.
    */
   public static class BannerCacheHelper extends CacheProviders.AbstractGsonCacheHelper<BannerResponse, BannerResponse> {
      BannerCacheHelper(Gson gson, TypeToken<BannerResponse> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public BannerResponse save(BannerResponse response) {
         this.persist(response);
         return response;
      }

      static CacheProviders.BannerCacheHelper create() {
         return new CacheProviders.BannerCacheHelper(BaseResult.GSON, new TypeToken<BannerResponse>() {
         }, new CacheProviders.BannerPreference());
      }
   }

   /**
    * Keyed JSON store for collage entries; its PreferenceStore is built from a plain name, not
    * through DatabaseSharedPreferences.
    */
   private static class FilterCache extends JsonKeyedCache {
      private FilterCache() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.FilterCacheProvider");
      }
   }

   /**
    * Treats a fixed collection of keys as one list of collage entities in the shared filter cache.
    * The keys decide only what load reads; save writes whatever entities the reply carries, each
    * under that entity's own key.
    */
   public static final class FilterCacheHelper implements CacheProviders.CacheHelper<List<CollageEntity>, CollageListResponse> {
      private final JsonKeyedCache cache;
      private final Collection<String> keys;

      @Override
      public List<CollageEntity> load() {
         return this.loadEntities();
      }

      FilterCacheHelper(Collection<String> keys) {
         this.cache = CacheProviders.JSONCacheProviders.INSTANCE.filterCacheProvider;
         this.keys = keys;
      }

      // Returns null unless every key could be read from the cache.
      public List<CollageEntity> loadEntities() {
         // Reading stops at the first key whose cache read or CollageEntity construction throws,
         // so later keys are never tried. The size check then turns any shortfall into null. For
         // example, with keys {a, b, c} and a failure on b, the list holds one entry, 1 differs
         // from 3, and null is returned. An empty key collection gives an empty list, because 0
         // equals 0.
         List<CollageEntity> entities = Lists.newArrayList();
         Iterator<String> iterator = this.keys.iterator();

         while(iterator.hasNext()) {
            String key = iterator.next();

            try {
               entities.add(new CollageEntity(this.cache.get(key)));
            } catch (Exception e) {
               break;
            }
         }

         if (entities.size() == this.keys.size()) {
            return entities;
         } else {
            return null;
         }
      }

      /**
       * Writes each entity's value under its key. Entries for keys not in the list stay as they
       * were, and a later entity with the same key overwrites an earlier one.
       */
      public void saveEntities(List<CollageEntity> entities) {
         Iterator<CollageEntity> iterator = entities.iterator();

         while(iterator.hasNext()) {
            CollageEntity entity = iterator.next();
            this.cache.put(entity.getKey(), entity.getValue());
         }

      }

      @Override
      public List<CollageEntity> save(CollageListResponse response) {
         this.saveEntities(response.getCollages());
         return response.getCollages();
      }

      /**
       * Exposes the storage of the shared filter cache, the same storage every FilterCacheHelper
       * instance uses.
       */
      public CacheStorage getStorage() {
         return this.cache.getStorage();
      }

      /**
       * Returns the shared filter cache's policy, so callers can check expiry for all of the keys
       * at once.
       */
      public CachePolicy getCachePolicy() {
         return this.cache.getCachePolicy();
      }
   }

   /**
    * Single-entry store for the SKU brand order reply, expiring after one day.
    */
   private static class SkuBrandOrderPreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private SkuBrandOrderPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetSkuBrandOrderCacheProvider")), PrimaryKey.GET_SKU_BRAND_ORDER.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Gson helper for the brand-order (vendors) reply; save persists it and returns the same
    * object.
    */
   public static class SkuBrandOrderCacheHelper extends CacheProviders.AbstractGsonCacheHelper<VendorsResponse, VendorsResponse> {
      SkuBrandOrderCacheHelper(Gson gson, TypeToken<VendorsResponse> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public VendorsResponse save(VendorsResponse response) {
         this.persist(response);
         return response;
      }

      static CacheProviders.SkuBrandOrderCacheHelper create() {
         return new CacheProviders.SkuBrandOrderCacheHelper(BaseResult.GSON, new TypeToken<VendorsResponse>() {
         }, new CacheProviders.SkuBrandOrderPreference());
      }
   }

   /**
    * Single-entry store for the perfect-color product configuration, expiring after one day.
    */
   private static class PerfectColorPreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private PerfectColorPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetProductsForPerfectColorCacheProvider")), PrimaryKey.GET_PRODUCTS_FOR_PERFECT_COLOR.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Gson helper for the perfect-color configuration reply; save persists it and returns the same
    * object.
    */
   public static class PerfectColorHelper extends CacheProviders.AbstractGsonCacheHelper<ConfigResponse, ConfigResponse> {
      PerfectColorHelper(Gson gson, TypeToken<ConfigResponse> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public ConfigResponse save(ConfigResponse response) {
         this.persist(response);
         return response;
      }

      static CacheProviders.PerfectColorHelper create() {
         return new CacheProviders.PerfectColorHelper(BaseResult.GSON, new TypeToken<ConfigResponse>() {
         }, new CacheProviders.PerfectColorPreference());
      }
   }

   /**
    * Keyed string store for skincare products, backed by DatabaseSharedPreferences and with no
    * policy override.
    */
   private static class SkincareProductCache extends StringKeyedCache {
      private SkincareProductCache() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.SkincareProductCacheProvider"));
      }
   }

   /**
    * Keyed string store for skincare brands, built the same way as the product store.
    */
   private static class SkincareBrandCache extends StringKeyedCache {
      private SkincareBrandCache() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.SkincareBrandCacheProvider"));
      }
   }

   /**
    * Shares its preference file with SkincareStatusPreference under a different key. Its only
    * expiry rule is the last-modified condition, with no time limit.
    */
   private static class SkincareDataListPreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private SkincareDataListPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         CacheProviders.SkincareDataListPreference self = this;
         // The lambda works as a condition factory: the policy calls it with its preferences and
         // key to get the Condition that decides expiry.
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.SkincareStatusCacheProvider")), PrimaryKey.SKINCARE_DATA_LIST.key)).condition((preferences, key) -> {
            return self.lastModifiedStore(preferences, key);
         }).build();
      }

      // Expires the data list once the skincare status reports a newer modification time.
      private CachePolicy.Condition lastModifiedStore(PreferenceStore preferences, String key) {
         // The marker lives beside the entry under the entry's key plus "_last_modified", for
         // example SKINCARE_DATA_LIST_last_modified.
         return (new CachePolicy.Condition(preferences, key + "_last_modified") {
            @Override
            protected boolean isExpired() {
               // A missing marker reads as -1, so a first check counts as expired whenever the
               // status time is 0 or more. For example, a stored 100 against a status time of 200
               // means expired; once 200 is stored, the entry stays fresh until the status reports
               // a later time.
               long stored = this.preferences.getLong(this.key, -1L);
               return stored < this.lastModified();
            }

            @Override
            protected void update() {
               // Records the status time current at the moment of the update, which later
               // isExpired calls compare against.
               this.preferences.put(this.key, this.lastModified());
            }

            // Reads the cached skincare status through its helper on every call. Any failure,
            // including an absent status whose parse yields null, gives 0, which still counts as
            // newer than a missing marker of -1.
            private long lastModified() {
               long lastModified;
               try {
                  lastModified = CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper.load().getLastModified();
               } catch (Throwable e) {
                  lastModified = 0L;
               }

               return lastModified;
            }
         });
      }
   }

   /**
    * Gson helper for the skincare data list; save persists it and returns the same object.
    */
   public static class SkincareDataListHelper extends CacheProviders.AbstractGsonCacheHelper<SkincareDataList, SkincareDataList> {
      SkincareDataListHelper(Gson gson, TypeToken<SkincareDataList> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public SkincareDataList save(SkincareDataList response) {
         this.persist(response);
         return response;
      }

      static CacheProviders.SkincareDataListHelper create() {
         return new CacheProviders.SkincareDataListHelper(BaseResult.GSON, new TypeToken<SkincareDataList>() {
         }, new CacheProviders.SkincareDataListPreference());
      }
   }

   /**
    * Single-entry store for the skincare status reply, expiring after one day; the data list's
    * expiry condition reads this entry.
    */
   private static class SkincareStatusPreference extends CacheProviders.YMKStringPreferenceCacheProvider {
      private SkincareStatusPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore(DatabaseSharedPreferences.get("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.SkincareStatusCacheProvider")), PrimaryKey.SKINCARE_STATUS.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Gson helper over the status store; its load supplies the last-modified time to the data
    * list's condition.
    */
   public static class SkincareStatusHelper extends CacheProviders.AbstractGsonCacheHelper<SkincareStatusResponse, SkincareStatusResponse> {
      SkincareStatusHelper(Gson gson, TypeToken<SkincareStatusResponse> typeToken, StringPreferenceCache store) {
         super(gson, typeToken, store);
      }

      @Override
      public SkincareStatusResponse save(SkincareStatusResponse response) {
         this.persist(response);
         return response;
      }

      static CacheProviders.SkincareStatusHelper create() {
         return new CacheProviders.SkincareStatusHelper(BaseResult.GSON, new TypeToken<SkincareStatusResponse>() {
         }, new CacheProviders.SkincareStatusPreference());
      }
   }

   /**
    * Keyed JSON store for promotion pages; it is public on the singleton, so code outside this
    * class can reach it directly.
    */
   private static class PromotionPageCache extends JsonKeyedCache {
      private PromotionPageCache() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.PromotionPageCacheProvider");
      }
   }

   /**
    * Keyed JSON store that NoticeCache helpers read and write by key.
    */
   private static class NoticeCacheProvider extends JsonKeyedCache {
      private NoticeCacheProvider() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NoticeCacheProvider");
      }
   }

   /**
    * Keyed JSON store that MakeupItemListCache helpers read and write by key.
    */
   private static class MakeupItemListCacheProvider extends JsonKeyedCache {
      private MakeupItemListCacheProvider() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetMakeupItemListCacheProvider");
      }
   }

   /**
    * The display type picks which tree store backs this helper through getCache(), so the full,
    * edit and live trees each keep their own entry.
    */
   static class MakeupTreeHelper extends CacheProviders.AbstractJsonCacheHelper<GetTreeResponse, GetTreeResponse> {
      private final MakeupItemTreeManager.DisplayMakeupType displayType;

      @Override
      public GetTreeResponse parse(JSONObject json) {
         return this.toMakeupTree(json);
      }

      MakeupTreeHelper(MakeupItemTreeManager.DisplayMakeupType displayType) {
         super(displayType.getCache());
         this.displayType = displayType;
      }

      /**
       * Any Throwable from these steps is rethrown as an unchecked exception, so callers can tell
       * that the tree was not applied. Steps done before a failure stay done;
       * for example, the item table may already be cleared when the update throws.
       */
      @Override
      public GetTreeResponse save(GetTreeResponse response) {
         // The work runs in a fixed order: it loads the cached status, prepares and clears the
         // metadata repository, rebuilds the manager's tree, then records the version and the
         // badge id map. The reply itself is not written to this helper's store here.
         try {
            MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
            // The status comes from the status store and is null when that store is empty or
            // cannot be parsed; the manager update receives it as is.
            NoticeRequest status = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.loadResult();
            // The repository is initialised with the application context before its table is
            // cleared, so that clear has a database to act on.
            MakeupMetadataRepository.init(AppContextHolder.getContext());
            MakeupMetadataRepository.clear(AppContextHolder.getWritableDatabase());
            manager.update(this.displayType, status, response.getTree());
            // The tree version is recorded only after the manager update has returned without
            // throwing.
            PreferenceHelper.putFloat("MAKEUP_TREE_VERSION", TemplateUtils.VERSION);
            // The id map is taken after the update, so the new-badge state reflects the tree just
            // applied.
            Map<Long, Long> idMap = manager.getMakeupIdMap();
            NetworkManager.getInstance().getNewBadgeState().put(MoreMakeupActivity.NEW_BADGE_KEY, idMap);
         } catch (Throwable e) {
            throw new RuntimeException(e);
         }

         return response;
      }

      /**
       * Gives null when the JSON is null, has no "tree" member, has a "tree" that is not an object
       * (the cast throws) or the tree constructor fails. Each of these is caught as a Throwable.
       */
      public GetTreeResponse toMakeupTree(JSONObject json) {
         GetTreeResponse response;
         try {
            response = new GetTreeResponse(new GetTreeResponse.MakeupItemTree((JSONObject)json.get("tree")));
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }
   }

   // Expires the cached entry when the account's country changes.
   private static final class CountryScopedEntry extends CachePolicy.Condition {
      CountryScopedEntry(PreferenceStore preferences, String key) {
         // The country marker is stored beside the entry under the entry's key plus "_COUNTRY".
         super(preferences, key + "_COUNTRY");
      }

      @Override
      protected boolean isExpired() {
         // A missing marker reads as an empty string. For example, a stored "US" against a current
         // country of "TW" means expired. TextUtils.equals also counts two nulls as equal.
         return !TextUtils.equals(this.preferences.getString(this.key, ""), AccountManager.getCountry());
      }

      @Override
      protected void update() {
         // Records the account country at update time, which the next isExpired call compares
         // against.
         this.preferences.put(this.key, AccountManager.getCountry());
      }
   }

   /**
    * The launcher feed carries both a one-day expiry and the country condition, so a cached feed
    * is tied to the country it was fetched for.
    */
   private static final class LauncherFeedPreference extends CacheProviders.YMKJSONPreferenceCacheProvider {
      private LauncherFeedPreference() {
      }

      @Override
      protected CachePolicy createPolicy() {
         // The anonymous factory gives each key its own CountryScopedEntry, so every entry tracks
         // its own country marker.
         return (new CachePolicy.Builder(new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetLauncherFeedCacheProvider"), PrimaryKey.GET_LAUNCHER_FEED.key)).expireAfter(1L, TimeUnit.DAYS).condition(new CachePolicy.ConditionFactory() {
            @Override
            public CachePolicy.Condition create(PreferenceStore preferences, String key) {
               return new CacheProviders.CountryScopedEntry(preferences, key);
            }
         }).build();
      }
   }

   /**
    * Single-entry JSON store for the live makeup tree, expiring after one day.
    */
   private static class LiveTreeCacheProvider extends CacheProviders.YMKJSONPreferenceCacheProvider {
      private LiveTreeCacheProvider() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.LiveTreeCacheProvider"), PrimaryKey.LIVE_TREE.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Single-entry JSON store for the edit makeup tree, expiring after one day.
    */
   private static class EditTreeCacheProvider extends CacheProviders.YMKJSONPreferenceCacheProvider {
      private EditTreeCacheProvider() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.EditTreeCacheProvider"), PrimaryKey.EDIT_TREE.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Its preference name is the one StatusCacheProvider uses, so the full tree and the status
    * share a file and are kept apart by the FULL_TREE and STATUS keys.
    */
   private static class FullTreeCacheProvider extends CacheProviders.YMKJSONPreferenceCacheProvider {
      private FullTreeCacheProvider() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.StatusCacheProvider"), PrimaryKey.FULL_TREE.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Keyed JSON store that DownloadItemCache helpers read and write by key.
    */
   private static class DownloadItemCacheProvider extends JsonKeyedCache {
      private DownloadItemCacheProvider() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         return new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.DownloadItemCacheProvider");
      }
   }

   /**
    * Periodic network cache for customer info, refreshed on a one-day period for its key.
    */
   private static class CustomerInfoCacheProvider extends CacheProviders.YMKPeriodicNetworkCacheProvider {
      private CustomerInfoCacheProvider() {
      }

      @Override
      protected PreferenceStore createPreferences() {
         // The period is set as a side effect each time the library asks for the preferences, so
         // it is in place before the store is used.
         this.setPeriod(PrimaryKey.GET_CUSTOMER_INFO.key, 1L, TimeUnit.DAYS);
         return new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetCustomerInfoCacheProvider");
      }
   }

   /**
    * One instance per key, all backed by the singleton's shared periodic customer-info cache.
    */
   static class CustomerInfoCache extends CacheProviders.AbstractKeyedCache<CustomerResponse, CustomerResponse> {
      @Override
      protected CustomerResponse parse(JSONObject json) {
         return this.toCustomerInfo(json);
      }

      protected CustomerInfoCache(String key) {
         super(key, CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache);
      }

      /**
       * Serializes the JSON back to text and builds the response from it. Any failure, a null
       * input included, gives null.
       */
      protected CustomerResponse toCustomerInfo(JSONObject json) {
         CustomerResponse response;
         try {
            response = new CustomerResponse(json.toString());
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }
   }

   /**
    * Keyed helper for makeup item lists, backed by the shared makeup-item-list store.
    */
   static class MakeupItemListCache extends CacheProviders.AbstractKeyedCache<MakeupIdResponse, MakeupIdResponse> {
      @Override
      protected MakeupIdResponse parse(JSONObject json) {
         return this.toMakeupItemList(json);
      }

      MakeupItemListCache(String key) {
         super(key, CacheProviders.JSONCacheProviders.INSTANCE.getMakeupItemListCache);
      }

      /**
       * Returns null on any failure, including a null or malformed entry.
       */
      protected MakeupIdResponse toMakeupItemList(JSONObject json) {
         MakeupIdResponse response;
         try {
            response = new MakeupIdResponse(json.toString());
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }
   }

   /**
    * Keyed helper whose entries parse into MoreMakeupResponse objects, backed by the notice store.
    */
   static class NoticeCache extends CacheProviders.AbstractKeyedCache<MoreMakeupResponse, MoreMakeupResponse> {
      @Override
      protected MoreMakeupResponse parse(JSONObject json) {
         return this.toNotice(json);
      }

      NoticeCache(String key) {
         super(key, CacheProviders.JSONCacheProviders.INSTANCE.noticeCache);
      }

      /**
       * Returns null on any failure, including a null or malformed entry.
       */
      protected MoreMakeupResponse toNotice(JSONObject json) {
         MoreMakeupResponse response;
         try {
            response = new MoreMakeupResponse(json.toString());
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }
   }

   /**
    * Keyed helper for download item replies, backed by the shared download store.
    */
   static class DownloadItemCache extends CacheProviders.AbstractKeyedCache<DownloadResponse, DownloadResponse> {
      @Override
      protected DownloadResponse parse(JSONObject json) {
         return this.toDownloadItem(json);
      }

      DownloadItemCache(String key) {
         super(key, CacheProviders.JSONCacheProviders.INSTANCE.downloadItemCache);
      }

      /**
       * Returns null on any failure, including a null or malformed entry.
       */
      protected DownloadResponse toDownloadItem(JSONObject json) {
         DownloadResponse response;
         try {
            response = new DownloadResponse(json.toString());
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }
   }

   /**
    * Single-entry JSON store for built-in colors, expiring after one day.
    */
   private static class BuiltInColorCacheProvider extends CacheProviders.YMKJSONPreferenceCacheProvider {
      private BuiltInColorCacheProvider() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.GetBuiltInColorCacheProvider"), PrimaryKey.BUILT_IN_COLOR.key)).expireAfter(1L, TimeUnit.DAYS).build();
      }
   }

   /**
    * Backed by the singleton's built-in color store; save writes the reply's JSON and returns the
    * same object.
    */
   static class BuiltInColorHelper extends CacheProviders.AbstractJsonCacheHelper<BuiltInColorResponse, BuiltInColorResponse> {
      @Override
      public BuiltInColorResponse parse(JSONObject json) {
         return this.toBuiltInColor(json);
      }

      protected BuiltInColorHelper() {
         super(CacheProviders.JSONCacheProviders.INSTANCE.getBuiltInColorCache);
      }

      @Override
      public BuiltInColorResponse save(BuiltInColorResponse response) {
         this.store.save(response.toJson());
         return response;
      }

      /**
       * Returns null on any failure, including a null stored value.
       */
      public BuiltInColorResponse toBuiltInColor(JSONObject json) {
         BuiltInColorResponse response;
         try {
            response = new BuiltInColorResponse(json.toString());
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }
   }

   /**
    * The status store expires after one hour, much sooner than the other stores here, so the
    * status is fetched again more often.
    */
   private static class StatusCacheProvider extends CacheProviders.YMKJSONPreferenceCacheProvider {
      private StatusCacheProvider() {
      }

      @Override
      protected CachePolicy createPolicy() {
         return (new CachePolicy.Builder(new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.StatusCacheProvider"), PrimaryKey.STATUS.key)).expireAfter(1L, TimeUnit.HOURS).build();
      }
   }

   /**
    * Backed by the country-scoped launcher feed store; save writes the reply's JSON and returns
    * the same object.
    */
   static final class LauncherFeedHelper extends CacheProviders.AbstractJsonCacheHelper<GetLauncherFeedResponse, GetLauncherFeedResponse> {
      @Override
      protected GetLauncherFeedResponse parse(JSONObject json) {
         return this.toLauncherFeed(json);
      }

      LauncherFeedHelper() {
         super(CacheProviders.JSONCacheProviders.INSTANCE.getLauncherFeedCache);
      }

      protected GetLauncherFeedResponse toLauncherFeed(JSONObject json) {
         GetLauncherFeedResponse response;
         try {
            response = new GetLauncherFeedResponse(json.toString());
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }

      @Override
      public GetLauncherFeedResponse save(GetLauncherFeedResponse response) {
         this.store.save(response.toJson());
         return response;
      }
   }

   /**
    * Unlike the other JSON helpers, the store is passed in. The singleton builds it once, and it
    * also serves MakeupTreeHelper.save and clearAll.
    */
   public static class StatusHelper extends CacheProviders.AbstractJsonCacheHelper<NoticeRequest, NoticeRequest> {
      @Override
      public NoticeRequest parse(JSONObject json) {
         return this.toStatus(json);
      }

      StatusHelper(JsonPreferenceCache store) {
         super(store);
      }

      @Override
      public NoticeRequest save(NoticeRequest response) {
         this.store.save(response.toJson());
         return response;
      }

      /**
       * Returns null when nothing usable is stored, because any Throwable, a null input included,
       * is caught.
       */
      public NoticeRequest toStatus(JSONObject json) {
         NoticeRequest response;
         try {
            response = new NoticeRequest(json.toString());
         } catch (Throwable e) {
            response = null;
         }

         return response;
      }
   }

   /**
    * Enum singleton that builds every shared store once. Helpers built elsewhere, such as the
    * keyed caches, MakeupCollectionHelper, FilterCacheHelper, BuiltInColorHelper and
    * LauncherFeedHelper, read these fields in their constructors, so they all share the same store
    * instances.
    */
   public static enum JSONCacheProviders {
      INSTANCE;

      /**
       * Holds each store registered in the constructor, and refresh walks exactly this list. A new
       * store field reaches refresh only if it is added here too.
       */
      private final List<CacheProvider> all = new ArrayList<>();
      public final CacheProviders.StatusHelper statusHelper;
      final JsonPreferenceCache fullTree;
      final JsonPreferenceCache editTree;
      final JsonPreferenceCache liveTree;
      final JsonKeyedCache downloadItemCache;
      final JsonKeyedCache noticeCache;
      final JsonKeyedCache getMakeupItemListCache;
      public final JsonKeyedCache promotionPageCache;
      final JsonPreferenceCache getBuiltInColorCache;
      public final JsonPreferenceCache getLauncherFeedCache;
      public final PeriodicNetworkCache getCustomerInfoCache;
      final CacheProviders.SkincareStatusHelper skincareStatusCacheHelper;
      final CacheProviders.SkincareDataListHelper skincareDataListCacheHelper;
      final StringKeyedCache skincareBrandCache;
      final StringKeyedCache skincareProductCache;
      final CacheProviders.PerfectColorHelper productsForPerfectColorCacheHelper;
      final CacheProviders.SkuBrandOrderCacheHelper skuBrandOrderCacheHelper;
      final CacheProviders.BannerCacheHelper bannerCacheHelper;
      final CacheProviders.RacingModeHelper racingModeHelper;
      final JsonKeyedCache filterCacheProvider;
      final StringKeyedCache makeupCollectionProvider;
      final CacheProviders.SkuSetIdListHelper skuSetIDListHelper;
      final CacheProviders.TopNMakeupCollectionHelper topNMakeupCollectionHelper;

      /**
       * Builds each store and registers it straight away. For helper-wrapped stores, it is the
       * helper's underlying store that goes on the list.
       */
      private JSONCacheProviders() {
         this.statusHelper = new CacheProviders.StatusHelper(new CacheProviders.StatusCacheProvider());
         this.all.add(this.statusHelper.getStore());
         this.fullTree = new CacheProviders.FullTreeCacheProvider();
         this.all.add(this.fullTree);
         this.editTree = new CacheProviders.EditTreeCacheProvider();
         this.all.add(this.editTree);
         this.liveTree = new CacheProviders.LiveTreeCacheProvider();
         this.all.add(this.liveTree);
         this.downloadItemCache = new CacheProviders.DownloadItemCacheProvider();
         this.all.add(this.downloadItemCache);
         this.noticeCache = new CacheProviders.NoticeCacheProvider();
         this.all.add(this.noticeCache);
         this.getMakeupItemListCache = new CacheProviders.MakeupItemListCacheProvider();
         this.all.add(this.getMakeupItemListCache);
         this.promotionPageCache = new CacheProviders.PromotionPageCache();
         this.all.add(this.promotionPageCache);
         this.getBuiltInColorCache = new CacheProviders.BuiltInColorCacheProvider();
         this.all.add(this.getBuiltInColorCache);
         this.getLauncherFeedCache = new CacheProviders.LauncherFeedPreference();
         this.all.add(this.getLauncherFeedCache);
         this.getCustomerInfoCache = new CacheProviders.CustomerInfoCacheProvider();
         this.all.add(this.getCustomerInfoCache);
         this.skincareStatusCacheHelper = CacheProviders.SkincareStatusHelper.create();
         this.all.add(this.skincareStatusCacheHelper.getStore());
         this.skincareDataListCacheHelper = CacheProviders.SkincareDataListHelper.create();
         this.all.add(this.skincareDataListCacheHelper.getStore());
         this.skincareBrandCache = new CacheProviders.SkincareBrandCache();
         this.all.add(this.skincareBrandCache);
         this.skincareProductCache = new CacheProviders.SkincareProductCache();
         this.all.add(this.skincareProductCache);
         this.productsForPerfectColorCacheHelper = CacheProviders.PerfectColorHelper.create();
         this.all.add(this.productsForPerfectColorCacheHelper.getStore());
         this.skuBrandOrderCacheHelper = CacheProviders.SkuBrandOrderCacheHelper.create();
         this.all.add(this.skuBrandOrderCacheHelper.getStore());
         this.bannerCacheHelper = CacheProviders.BannerCacheHelper.create();
         this.all.add(this.bannerCacheHelper.getStore());
         this.racingModeHelper = CacheProviders.RacingModeHelper.create();
         this.all.add(this.racingModeHelper.getStore());
         this.filterCacheProvider = new CacheProviders.FilterCache();
         this.all.add(this.filterCacheProvider);
         this.makeupCollectionProvider = new CacheProviders.MakeupCollectionProvider();
         this.all.add(this.makeupCollectionProvider);
         this.skuSetIDListHelper = CacheProviders.SkuSetIdListHelper.create();
         this.all.add(this.skuSetIDListHelper.getStore());
         this.topNMakeupCollectionHelper = CacheProviders.TopNMakeupCollectionHelper.create();
         this.all.add(this.topNMakeupCollectionHelper.getStore());
      }

      /**
       * Invalidates the stores in registration order. An exception from one store ends the loop,
       * leaves the later stores untouched and passes up to refreshAll and its future.
       */
      void refresh() {
         Iterator<CacheProvider> iterator = this.all.iterator();

         while(iterator.hasNext()) {
            CacheProvider provider = iterator.next();
            provider.invalidate();
         }

      }
   }

   /**
    * Base for single-entry JSON preference stores; its PrimaryKey enum supplies the key strings
    * their policies use.
    */
   private abstract static class YMKJSONPreferenceCacheProvider extends JsonPreferenceCache {
      protected static enum PrimaryKey {
         STATUS("STATUS"),
         FULL_TREE("FULL_TREE"),
         EDIT_TREE("EDIT_TREE"),
         LIVE_TREE("LIVE_TREE"),
         BUILT_IN_COLOR("BUILT_IN_COLOR"),
         GET_LAUNCHER_FEED("GET_LAUNCHER_FEED"),
         GET_BANNER("GET_BANNER");

         public final String key;

         private PrimaryKey(String key) {
            this.key = key;
         }
      }
   }

   /**
    * Base for single-entry string preference stores, with its own PrimaryKey enum of key strings.
    */
   private abstract static class YMKStringPreferenceCacheProvider extends StringPreferenceCache {
      protected static enum PrimaryKey {
         SKINCARE_STATUS("SKINCARE_STATUS"),
         SKINCARE_DATA_LIST("SKINCARE_DATA_LIST"),
         GET_PRODUCTS_FOR_PERFECT_COLOR("GET_PRODUCTS_FOR_PERFECT_COLOR"),
         GET_SKU_BRAND_ORDER("GET_SKU_BRAND_ORDER"),
         GET_BANNER("GET_BANNER"),
         GET_RACING_MODE("GET_RACING_MODE"),
         GET_SKU_SET_ID_LIST("GET_SKU_SET_ID_LIST"),
         TOP_N_COLLECTION("TOP_N_COLLECTION");

         public final String key;

         private PrimaryKey(String key) {
            this.key = key;
         }
      }
   }

   /**
    * Base for periodic network caches, whose PrimaryKey enum names the keys that have a period.
    */
   private abstract static class YMKPeriodicNetworkCacheProvider extends PeriodicNetworkCache {
      protected static enum PrimaryKey {
         GET_CUSTOMER_INFO("GET_CUSTOMER_INFO");

         public final String key;

         private PrimaryKey(String key) {
            this.key = key;
         }
      }
   }

   /**
    * Binds one key to a shared keyed JSON store. save writes the reply's JSON under that key and
    * returns it parsed again, so callers get the same form load would return.
    */
   public abstract static class AbstractKeyedCache<Result extends BaseResponse, NetworkResponse extends BaseResponse> implements CacheProviders.CacheHelper<Result, NetworkResponse> {
      protected final JsonKeyedCache store;
      public final String key;

      @Override
      public Result load() {
         return this.loadResult();
      }

      AbstractKeyedCache(String key, JsonKeyedCache store) {
         this.store = store;
         this.key = key;
      }

      public JsonKeyedCache getStore() {
         return this.store;
      }

      /**
       * Parses whatever the store holds for the key. The subclasses here turn a missing or bad
       * entry into null rather than throwing.
       */
      public Result loadResult() {
         return this.parse(this.store.get(this.key));
      }

      @Override
      public Result save(NetworkResponse response) {
         this.store.put(this.key, response.toJson());
         return this.parse(response.toJson());
      }

      protected abstract Result parse(JSONObject json);
   }

   /**
    * Keeps one Gson-serialized value under a key in a shared keyed string store. Gson reads it
    * back with the NetworkResponse type, which every subclass here sets equal to Result.
    */
   public abstract static class AbstractNamedCacheHelper<Result, NetworkResponse> implements CacheProviders.CacheHelper<Result, NetworkResponse> {
      private final Gson gson;
      protected final StringKeyedCache store;
      private final Type type;
      public final String key;

      protected AbstractNamedCacheHelper(String key, Gson gson, TypeToken<NetworkResponse> typeToken, StringKeyedCache store) {
         this.gson = gson;
         this.store = store;
         this.type = typeToken.getType();
         this.key = key;
      }

      public StringKeyedCache getStore() {
         return this.store;
      }

      @Override
      public Result load() {
         // Gson gives null for a null string, so a key with nothing stored loads as null.
         return this.gson.fromJson(this.store.get(this.key), this.type);
      }

      public void persist(Result result) {
         this.store.put(this.key, this.gson.toJson(result));
      }
   }

   /**
    * Same Gson scheme as the named helper, but over a single-entry string preference store that
    * keeps its own expiry policy.
    */
   public abstract static class AbstractGsonCacheHelper<Result, NetworkResponse> implements CacheProviders.CacheHelper<Result, NetworkResponse> {
      private final Gson gson;
      protected final StringPreferenceCache store;
      private final Type type;

      protected AbstractGsonCacheHelper(Gson gson, TypeToken<NetworkResponse> typeToken, StringPreferenceCache store) {
         this.gson = gson;
         this.store = store;
         this.type = typeToken.getType();
      }

      public StringPreferenceCache getStore() {
         return this.store;
      }

      @Override
      public Result load() {
         // An empty or expired store yields null here, provided the store's load answers null in
         // that case.
         return this.gson.fromJson(this.store.load(), this.type);
      }

      public void persist(Result result) {
         this.store.save(this.gson.toJson(result));
      }
   }

   /**
    * Base for helpers over a single-entry JSON preference store. Subclasses supply parse and save,
    * and load parses whatever the store holds.
    */
   public abstract static class AbstractJsonCacheHelper<Result extends BaseResponse, NetworkResponse extends BaseResponse> implements CacheProviders.CacheHelper<Result, NetworkResponse> {
      protected final JsonPreferenceCache store;

      @Override
      public Result load() {
         return this.loadResult();
      }

      protected AbstractJsonCacheHelper(JsonPreferenceCache store) {
         this.store = store;
      }

      public JsonPreferenceCache getStore() {
         return this.store;
      }

      public Result loadResult() {
         return this.parse(this.store.load());
      }

      protected abstract Result parse(JSONObject json);
   }

   /**
    * save turns a network reply into the result to use, and usually stores it; load returns the
    * stored result, which may be null when nothing usable is cached.
    */
   public interface CacheHelper<Result, NetworkResponse> {
      Result save(NetworkResponse response);

      Result load();
   }

   /** Keeps the subscription reply for a day. */
   static final class SubscriptionCacheHelper extends CacheProviders.AbstractJsonCacheHelper<SubscriptionResponse, SubscriptionResponse> {
      /**
       * The anonymous store is built for each helper instance and is not added to the singleton's
       * list, so neither refresh nor clearAll reaches it.
       */
      SubscriptionCacheHelper() {
         super(new CacheProviders.YMKJSONPreferenceCacheProvider() {
            @Override
            protected CachePolicy createPolicy() {
               // Uses the literal key "SUBSCRIPTION" rather than a PrimaryKey entry.
               return (new CachePolicy.Builder(new PreferenceStore("com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.SubscriptionCacheProvider"), "SUBSCRIPTION")).expireAfter(1L, TimeUnit.DAYS).build();
            }
         });
      }

      @Override
      protected SubscriptionResponse parse(JSONObject json) {
         // Returns null when the stored JSON is missing or the response cannot be built from it.
         try {
            return new SubscriptionResponse(json.toString());
         } catch (Throwable e) {
            return null;
         }
      }

      @Override
      public SubscriptionResponse save(SubscriptionResponse response) {
         this.store.save(response.toJson());
         return response;
      }
   }

   /** A Gson model kept as JSON text in a cache provider; postProcess makes the result of a network reply (and may store it). */
   public abstract static class BaseCache<Result, NetworkResponse> implements CacheProviders.CacheHelper<Result, NetworkResponse> {
      /**
       * The Gson instance and the reply type together turn stored JSON text back into a result.
       */
      private final Gson gson;
      private final Type type;
      private final CacheProvider source;

      protected BaseCache(Gson gson, TypeToken<NetworkResponse> typeToken, CacheProvider source) {
         this.gson = gson;
         this.type = typeToken.getType();
         this.source = source;
      }

      public CacheProvider getSource() {
         return this.source;
      }

      public abstract Result postProcess(NetworkResponse response);

      /**
       * Storing is left to postProcess: nothing reaches the source unless the subclass calls
       * storeResult.
       */
      @Override
      public Result save(NetworkResponse response) {
         return this.postProcess(response);
      }

      @Override
      public Result load() {
         // Returns null when the source holds no JSON; otherwise Gson parses it with the
         // NetworkResponse type.
         String json = this.source.getCachedJson();
         return json == null ? null : this.gson.fromJson(json, this.type);
      }

      /**
       * Serializes the result with the same Gson instance that load uses, so what is stored can be
       * read back by load.
       */
      protected void storeResult(Result result) {
         this.source.saveResponse(this.gson.toJson(result));
      }
   }
}
