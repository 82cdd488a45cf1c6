/*
 * Keeps an in-memory cache of promotion collection payloads, the GUIDs of the collections they
 * belong to, and metadata for their sub-items, all guarded by one lock. refreshPromotions rebuilds
 * it in two stages. First, if the payload disk cache says a query is due, it downloads the
 * collection list, fetches the collection contents in batches, and saves both JSON bodies to disk
 * caches. Second, it re-reads those disk caches, fetches metadata for every sub-item and swaps the
 * in-memory state. Readers take the same lock. An error in the network stage reaches the
 * subscriber, but an error in the load stage only empties the cache.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.DataHandlers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.DefaultConfigRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.MakeupItemsRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.ResourceListRequest;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.json.JsonParser;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;

import io.reactivex.Completable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IAPPromotionHelper {

  /**
   * Item metadata keyed by item GUID, as built by toMetadataMap.
   */
  private static final Map<String, MakeupItemMetadata> metadataMap = new ConcurrentHashMap<>();
  /**
   * Payloads from every cached collection; readers only expose those whose collectionGUID is
   * listed in collectionGuids.
   */
  private static final Collection<IAPWebStoreHelper.Payload> payloads =
      new CopyOnWriteArrayList<>();
  private static final Collection<String> collectionGuids = new CopyOnWriteArrayList<>();
  /**
   * The concurrent containers protect single operations, but replaceCache clears and refills all
   * three together, so readers and writers also share this lock.
   */
  private static final Object lock = new Object();

  /**
   * Collections2.filter returns a live Guava view over payloads rather than a copy, so the lock
   * covers only the building of the Snapshot.
   */
  static IAPPayloads.Snapshot snapshotCollections() {

    synchronized (lock) {
      Collection<IAPWebStoreHelper.Payload> matchedPayloads =
          Collections2.filter(payloads, IAPPromotionHelper::isInSelectedCollections);
      return new IAPPayloads.Snapshot(matchedPayloads, metadataMap);
    }
  }

  private static boolean isInSelectedCollections(IAPWebStoreHelper.Payload payload) {
    // A null payload, or one whose collection is not in collectionGuids, is excluded.
    return payload != null && collectionGuids.contains(payload.collectionGUID);
  }

  /**
   * The filtered, wrapped payloads are copied into a new ArrayList inside the lock, so a later
   * cache replacement does not change the returned collection.
   */
  public static Collection<IAPPayloads.IAPPayload> getCollectionItems() {
    synchronized (lock) {
      return new ArrayList<>(Collections2.transform(
          Collections2.filter(payloads, IAPPromotionHelper::isInSelectedCollection), IAPPromotionHelper::wrapPayload));
    }
  }

  private static boolean isInSelectedCollection(IAPWebStoreHelper.Payload payload) {
    return payload != null && collectionGuids.contains(payload.collectionGUID);
  }

  private static IAPPayloads.IAPPayload wrapPayload(IAPWebStoreHelper.Payload payload) {
    return new IAPPayloads.IAPPayload(payload, true);
  }

  public static MakeupItemMetadata getMetadata(String itemGuid) {
    synchronized (lock) {
      // An unknown GUID yields MakeupItemMetadata.EMPTY instead of null.
      MakeupItemMetadata metadata = metadataMap.get(itemGuid);
      return (metadata != null) ? metadata : MakeupItemMetadata.EMPTY;
    }
  }

  public static Completable refreshPromotions() {
    if (StoreProvider.CURRENT.isChina()) {
      return Completable.complete();
    }
    // If the network stage fails, andThen never subscribes to the load stage and the error reaches
    // the caller.
    return fetchCollectionsFromNetwork().andThen(loadCollectionsAndPayloads());
  }

  private static Completable fetchCollectionsFromNetwork() {
    // When no query is due, nothing is requested and the load stage reads whatever the disk caches
    // already hold.
    if (ItemSource.makeupPayloadCache.needQuery()) {
      // Holds the collection-list JSON from the flatten step until the success step, because the
      // two run in separate lambdas.
      CachedJsonPair collectionResponseJson = new CachedJsonPair();
      return new DefaultConfigRequest()
          .setCacheStrategy(CacheStrategies.Strategy.REFRESH_WHEN_EXPIRED)
          .build()
          .flattenAsObservable(
              (Function<CollectionListResponse, Iterable<List<String>>>) response -> {
                return partitionCollectionGuids(collectionResponseJson, response);
              })
          .concatMap(list -> fetchCollectionItems(list))
          .toList()
          .doOnSuccess(
              (Consumer<List>) list -> {
                storeCollectionResults(collectionResponseJson, list);
              })
          .doOnError(
              e -> {
                logCollectionFailure(e);
              })
          .ignoreElement();
    }
    return Completable.complete();
  }

  private static Iterable<List<String>> partitionCollectionGuids(
      CachedJsonPair collectionResponseJson, CollectionListResponse response) throws Exception {

    // Serialized before the GUIDs are extracted, so storeCollectionResults can save the exact list
    // that the batches came from.
    collectionResponseJson.collectionResponseJson = JsonParser.DEFAULT.toJson(response);

    // For example, 65 collection items split into batches of 30, 30 and 5, giving three
    // ResourceListRequests; zero items give no batches and an empty result list.
    final List<String> guids = new ArrayList<>();
    for (CollectionListResponse.Item item : response.getItems()) {
      guids.add(item.guid);
    }
    // The collection items are requested in batches of 30 GUIDs.
    return Lists.partition(guids, 30);
  }

  private static ObservableSource<MakeupCollectionResponse> fetchCollectionItems(List<String> list) throws Exception {
    return new ResourceListRequest(list).build().toObservable();
  }

  /**
   * Both disk caches are written only when both JSON bodies are non-empty; an empty result list
   * leaves payloadsJson null, so neither cache is overwritten.
   */
  private static void storeCollectionResults(CachedJsonPair collectionResponseJson, List list) throws Exception {
    Log.debug("IAPPromotionHelper", "makeup collection success " + list);
    if (!CollectionUtils2.isEmpty(list)) {
      collectionResponseJson.payloadsJson = JsonParser.DEFAULT.toJson(list);
    }
    if (!TextUtils.isEmpty(collectionResponseJson.collectionResponseJson)
        && !TextUtils.isEmpty(collectionResponseJson.payloadsJson)) {
      ItemSource.collectionListCache.setCache(collectionResponseJson.collectionResponseJson);
      ItemSource.collectionListCache.save();

      ItemSource.makeupPayloadCache.setCache(collectionResponseJson.payloadsJson);
      ItemSource.makeupPayloadCache.save();
    }
  }

  private static void logCollectionFailure(Throwable e) throws Exception {
    Log.debug("IAPPromotionHelper", "makeup collection failed ", e);
  }

  /**
   * Callers must hold lock, because the three clears are separate operations.
   */
  private static void clearCache() {
    metadataMap.clear();
    payloads.clear();
    collectionGuids.clear();
  }

  /**
   * Appends to whatever is already there, so it is only called right after clearCache under the
   * lock; the parameters shadow the static fields, which is why the fields are qualified.
   */
  private static void populateCache(List<IAPWebStoreHelper.Payload> payloads, List<String> guids, Map<String, MakeupItemMetadata> metadata) {
    IAPPromotionHelper.metadataMap.putAll(metadata);
    IAPPromotionHelper.payloads.addAll(payloads);
    IAPPromotionHelper.collectionGuids.addAll(guids);
  }

  /**
   * Each flatMap step sees only the previous step's output, so the collection GUIDs and payloads
   * are captured in local lists for replaceCache. Any error, including an unparsable disk cache,
   * clears the in-memory state, and onErrorComplete then completes normally.
   */
  private static Completable loadCollectionsAndPayloads() {
    final List<IAPWebStoreHelper.Payload> payloads = new CopyOnWriteArrayList<>();
    final List<String> guids = new CopyOnWriteArrayList<>();

    return fetchCollectionGuids()
        .doOnSuccess((Consumer<List<String>>) list -> guids.addAll(list))
        .flatMap((Function<List<String>, SingleSource<List<IAPWebStoreHelper.Payload>>>) list -> fetchPayloadsForGuids(list))
        .doOnSuccess((Consumer<List<IAPWebStoreHelper.Payload>>) list -> payloads.addAll(list))
        .flatMap((Function<List<IAPWebStoreHelper.Payload>, SingleSource<Map<String, MakeupItemMetadata>>>) list -> loadMetadataMap(list))
        .doOnSuccess((Consumer<Map<String, MakeupItemMetadata>>) map -> replaceCache(payloads, guids, map))
        .doOnError(
            e -> {
              clearOnError(e);
            })
        .ignoreElement()
        .onErrorComplete();
  }

  /**
   * The GUID list is ignored; the payload disk cache is read as a whole.
   */
  private static SingleSource<List<IAPWebStoreHelper.Payload>> fetchPayloadsForGuids(List list) throws Exception {
    return fetchPayloads();
  }

  private static void replaceCache(List<IAPWebStoreHelper.Payload> payloads, List<String> guids, Map<String, MakeupItemMetadata> metadata) throws Exception {
    // Clearing and refilling under one lock stops readers from seeing the old and new data mixed.
    synchronized (lock) {
      clearCache();
      populateCache(payloads, guids, metadata);
    }
  }

  private static void clearOnError(Throwable e) throws Exception {
    synchronized (lock) {
      clearCache();
    }
  }

  private static Single<List<String>> fetchCollectionGuids() {
    // If getCache returns null, RxJava's fromCallable signals an error, so the load stage ends
    // with an empty cache.
    return Single.fromCallable((Callable<String>) ItemSource.collectionListCache::getCache).map(json -> {
      return parseCollectionGuids(json);
    });
  }

  private static List<String> parseCollectionGuids(String json) throws Exception {
    final com.google.gson.reflect.TypeToken<CollectionListResponse> jsonTypeToken = new com.google.gson.reflect.TypeToken<CollectionListResponse>() {};
    CollectionListResponse response = (CollectionListResponse) JsonParser.DEFAULT.fromJson(json, jsonTypeToken.getType());
    final List<String> guids = new ArrayList<>();
    for (CollectionListResponse.Item item : response.getItems()) {
      guids.add(item.guid);
    }
    return guids;
  }

  private static Single<List<IAPWebStoreHelper.Payload>> fetchPayloads() {
    return Single.fromCallable((Callable<String>) ItemSource.makeupPayloadCache::getCache).map(json -> {
      return parsePayloads(json);
    });
  }

  /**
   * Flattens the entries of every collection into one list, in response order.
   */
  private static List<IAPWebStoreHelper.Payload> parsePayloads(String json) throws Exception {
    final List<IAPWebStoreHelper.Payload> payloads = new ArrayList<>();
    final com.google.gson.reflect.TypeToken<List<MakeupCollectionResponse>> jsonTypeToken = new com.google.gson.reflect.TypeToken<List<MakeupCollectionResponse>>() {};
    List<MakeupCollectionResponse> collections = (List<MakeupCollectionResponse>) JsonParser.DEFAULT.fromJson(json, jsonTypeToken.getType());

    for (MakeupCollectionResponse collection : collections) {
      for (MakeupCollectionResponse.Entry entry : collection.getEntries()) {
        payloads.add(entry.payload);
      }
    }
    return payloads;
  }

  /**
   * Gathers every sub-item GUID from the payloads, loads their metadata, rejects unusable results
   * and returns the metadata keyed by GUID.
   */
  private static Single<Map<String, MakeupItemMetadata>> loadMetadataMap(final List<IAPWebStoreHelper.Payload> payloads) {
    return Single.fromCallable((Callable<List<IAPWebStoreHelper.Payload>>) () -> {
      return copyList(payloads);}).map(list -> {
          return collectSubItemGuids(list);}).flatMap((Function<List<String>, SingleSource<List<MakeupItemMetadata>>>) subGuids -> {
            return fetchMakeupItems(subGuids);}).doOnSuccess((Consumer<List<MakeupItemMetadata>>) metadataList -> {
              validateMetadata(metadataList);}).map(metadataList -> {
                return toMetadataMap(metadataList);});
  }

  private static List<IAPWebStoreHelper.Payload> copyList(List<IAPWebStoreHelper.Payload> payloads) throws Exception {
    return new ArrayList<>(payloads);
  }

  /**
   * The result is a lazy Guava transform view in which a null SubItemInfo becomes an empty string;
   * two payloads with 2 and 3 sub-items give 5 GUIDs, in payload order.
   */
  private static List<String> collectSubItemGuids(List<IAPWebStoreHelper.Payload> payloads) throws Exception {
    List<IAPWebStoreHelper.SubItemInfo> subItems = new ArrayList<>();
    for (IAPWebStoreHelper.Payload payload : payloads) {
      subItems.addAll(payload.subItems);
    }
    return Lists.transform(subItems, IAPPromotionHelper::subItemGuid);
  }

  private static String subItemGuid(IAPWebStoreHelper.SubItemInfo info) {
    return (info != null) ? info.guid : "";
  }

  private static SingleSource<List<MakeupItemMetadata>> fetchMakeupItems(List<String> subGuids) throws Exception {
    // Single.fromFuture blocks its subscribing thread until the local loader's future finishes;
    // only if that fails is the MakeupItemsRequest subscribed as a fallback.
    return Single.fromFuture(new DataHandlers.MetadataLoader(subGuids).load())
      .onErrorResumeNext(new MakeupItemsRequest(
          subGuids, false, true)
          .build());
  }

  private static void validateMetadata(List<MakeupItemMetadata> metadataList) throws Exception {
    // An empty result or any item with support status 2 raises an error, which aborts the load
    // stage and clears the cache.
    if (CollectionUtils2.isEmpty(metadataList)) {
      throw new YMKNetworkAPI.TemplateNotFoundException("Makeup Collection look response size is zero");
    }
    for (MakeupItemMetadata meta : metadataList) {
      if (meta.getSupportStatus() == 2) {
        throw new YMKNetworkAPI.TemplateVersionTooLowException();
      }
    }
  }

  private static Map<String, MakeupItemMetadata> toMetadataMap(List<MakeupItemMetadata> metadataList) throws Exception {
    // If a GUID appears more than once, the later metadata replaces the earlier.
    Map<String, MakeupItemMetadata> metadataMap = new HashMap<>();
    for (MakeupItemMetadata meta : metadataList) {
      metadataMap.put(meta.getGuid(), meta);
    }
    return metadataMap;
  }

  /**
   * A mutable holder shared by the lambdas of one network chain; the payload JSON is set only when
   * batch results exist.
   */
  private static final class CachedJsonPair {
    private String collectionResponseJson;
    private String payloadsJson;
  }
}
