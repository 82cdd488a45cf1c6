package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandStoreResponse;
import com.torletro.beautycircle.model.Sku;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ExclusiveModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.Executors;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Keeps the SKU state of the app: the built-in SKU entries (none, perfect, perfect style,
 * empty), the SKU group of the brand in use, and whether the app has come up.
 */
public final class SkuManager2 {
    public static final SkuMetadata NO_SKU = builtin("no_sku");
    public static final SkuMetadata PERFECT_SKU = builtin("Perfect");
    public static final SkuMetadata PERFECT_STYLE_SKU = builtin("perfect_style");
    public static final SkuMetadata EMPTY_SKU = builtin("empty_sku");
    public static final Scheduler DOWNLOAD_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor());

    private static final SkuManager2 INSTANCE = new SkuManager2();
    private static final SkuManager SKU_MANAGER = new SkuManager(SkuStore.DATABASE);
    private static volatile boolean appReady;
    private static final Set<String> cancelledRequests = ConcurrentHashMap.newKeySet();

    private volatile SkuGroup skuGroup = SkuGroup.EMPTY;
    private final Set<String> productPreviewIds = ConcurrentHashMap.newKeySet();
    private final Map<SkuDownloader, Single<SkuMetadata>> runningDownloads = new ConcurrentHashMap<>();
    /** While set (the country is being changed), the generic SKU download ends with an error. */
    public final AtomicBoolean genericDownloadBlocked = new AtomicBoolean();

    private SkuManager2() {
    }

    private static SkuMetadata builtin(String guid) {
        return new SkuMetadata.Builder(guid).build();
    }

    public static SkuManager2 getInstance() {
        return INSTANCE;
    }

    /** The SKUs the app has downloaded (names, items and infos by guid). */
    public static SkuManager getSkuDownloadCompletable() {
        return SKU_MANAGER;
    }

    /** The downloaded SKUs of the feature type (and of one of the subtypes, when given). */
    public List<SkuMetadata> getSkus(String featureType, ItemSubType... subTypes) {
        return SKU_MANAGER.getSkusByType(featureType, subTypes);
    }

    public Observable<SkuResult<String>> downloadSkus(Collection<String> skuIds) {
        return downloadSkus(skuIds, new DownloadConfig.DownloadConfigBuilder().build());
    }

    /** Downloads the stored SKUs of the ids; an id the store doesn't hold gives an error result. */
    public Observable<SkuResult<String>> downloadSkus(Collection<String> skuIds, DownloadConfig config) {
        List<SkuMetadata> skus = new ArrayList<>();
        List<SkuResult<String>> unknown = new ArrayList<>();
        for (String id : skuIds) {
            SkuMetadata sku = SKU_MANAGER.getSkuMetadata(id, false);
            if (isNone(sku) && !isNoneId(id)) {
                unknown.add(new SkuResult<>(new NoSuchElementException("no SKU " + id)));
            } else {
                skus.add(sku);
            }
        }
        return Observable.fromIterable(unknown).concatWith(downloadSkus(skus, config, false));
    }

    /**
     * Downloads the parts of each SKU (only its auto-download ones when autoDownloadOnly) that is
     * not installed, or of all of them when the config forces a refresh, and installs them; one
     * result (the guid, or the error) a SKU. Built-in SKUs have nothing to download.
     */
    public Observable<SkuResult<String>> downloadSkus(Collection<SkuMetadata> skus, DownloadConfig config, boolean autoDownloadOnly) {
        return Observable.fromIterable(new ArrayList<>(skus))
                .filter(sku -> !isBuiltin(sku) && (!autoDownloadOnly || sku.isAutoDownload()))
                .concatMap(sku -> {
                    String version = String.valueOf(sku.getLastModified());
                    // An installed SKU (every part unpacked) is kept; a finished download is unpacked
                    // and its template installed (its palettes and patterns).
                    if (!config.forceRefresh && !SkuDownloader.isAnyCancelled(sku, version)) {
                        return Observable.just(new SkuResult<>(sku.getGuid()));
                    }
                    Single<SkuMetadata> download = (!config.forceRefresh && SkuDownloader.isAllDownloaded(sku, version)
                            ? Single.just(sku) : start(new SkuDownloader(sku, version, config)))
                            .doOnSuccess(done -> new SkuDownloadHandlers.SkuDownloadAllHandler(done, version).run());
                    return download.map(done -> new SkuResult<>(done.getGuid()))
                            .onErrorReturn(SkuResult::new)
                            .toObservable();
                });
    }

    /** Queries the generic SKUs of the status reply, then downloads their auto-download ones. */
    public Observable<SkuResult<String>> downloadGenericSkus(NoticeRequest notice, DownloadConfig config) {
        return new SkuDownloader2(this, notice, config, true).observable;
    }

    /** Asks the server for the SKUs of the guids (the SKU store keeps them); a failure is the result's error. */
    public Single<SkuResult<List<SkuMetadata>>> getMetadata(Collection<String> guids, DownloadConfig config) {
        SkuQuery.Param param = SkuQuery.create(null, config.taskId, false, config.requestId).config.withGuids(guids);
        param.priority = config.priority;
        return new NetworkRequests.SkuMetadataRequest(param)
                .setPriority(config.priority)
                .build()
                .map(skus -> new SkuResult<List<SkuMetadata>>(new ArrayList<>(skus)))
                .onErrorReturn(SkuResult::new);
    }

    private Single<SkuMetadata> start(SkuDownloader downloader) {
        Single<SkuMetadata> download = downloader.download().doFinally(() -> runningDownloads.remove(downloader));
        runningDownloads.put(downloader, download);
        return download;
    }

    /** Completes once the SKU downloads running now have ended (done or failed). */
    public Completable waitForDownloads() {
        List<Completable> downloads = new ArrayList<>();
        for (Single<SkuMetadata> download : runningDownloads.values()) {
            downloads.add(download.ignoreElement().onErrorComplete());
        }
        return Completable.merge(downloads);
    }

    /** Cancels every running SKU download. */
    public void cleanUpDynamicCaches() {
        for (SkuDownloader downloader : runningDownloads.keySet()) {
            downloader.cancelAll();
        }
        runningDownloads.clear();
    }

    /** Drops every stored SKU (and, once dropped, the SKU tree and status caches). */
    public void clearAll() {
        SkuHelper.deleteAllSkuMetadata();
    }

    public void setSkuGroup(SkuGroup skuGroup) {
        this.skuGroup = skuGroup != null ? skuGroup : SkuGroup.EMPTY;
    }

    /** Keeps the guids of the beauty circle's product previews, page by page. */
    public void saveSkus(List<Sku.SkuId> skus) {
        for (Sku.SkuId sku : skus) {
            if (sku.skuGuid != null) {
                productPreviewIds.add(sku.skuGuid);
            }
        }
    }

    public void clearProductPreviewIds() {
        productPreviewIds.clear();
    }

    /** Stops the SKU request of the token: the store writes no more of its reply. */
    public static void cancelRequest(String token) {
        if (token != null) {
            cancelledRequests.add(token);
        }
    }

    public static boolean isRequestCancelled(CharSequence token) {
        return token != null && cancelledRequests.contains(token.toString());
    }

    public void blockDownloadSku() {
        genericDownloadBlocked.set(true);
    }

    public void allowDownloadSku() {
        genericDownloadBlocked.set(false);
    }

    /** Marks the app ready once its first activity has resumed. */
    public static Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { appReady = true; }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        };
    }

    public static boolean isAppReady() {
        return appReady;
    }

    public static void cleanUpStaticCaches() {
        INSTANCE.skuGroup = SkuGroup.EMPTY;
    }

    /** The type names of every SKU feature type, in lower case as the server names them. */
    public static List<String> getFeatureTypeNames() {
        List<String> names = new ArrayList<>();
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
            if (type != SkuBeautyMode.FeatureType.UNDEFINED) {
                names.add(type.toString().toLowerCase(java.util.Locale.US));
            }
        }
        return names;
    }

    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isBuiltinId(String skuId) {
        return isNoneId(skuId) || isPerfectSkuId(skuId) || PERFECT_STYLE_SKU.getGuid().equals(skuId)
                || EMPTY_SKU.getGuid().equals(skuId);
    }

    public static boolean isBuiltInSkuGuid(String skuGuid) {
        return isBuiltinId(skuGuid);
    }

    public static boolean isBuiltin(SkuMetadata sku) {
        return sku != null && isBuiltinId(sku.getGuid());
    }

    private static boolean isNoneId(String skuId) {
        return NO_SKU.getGuid().equals(skuId);
    }

    public static boolean isNone(SkuMetadata sku) {
        return sku == null || isNoneId(sku.getGuid());
    }

    public static boolean isPerfectSkuId(String skuId) {
        return PERFECT_SKU.getGuid().equals(skuId);
    }

    public static boolean isPerfectSku(SkuMetadata sku) {
        return sku != null && isPerfectSkuId(sku.getGuid());
    }

    public static boolean isPerfectStyleSku(SkuMetadata sku) {
        return sku != null && PERFECT_STYLE_SKU.getGuid().equals(sku.getGuid());
    }

    /** Whether the SKU is one of the exclusive mode's (ExclusiveModeUnit's guids). */
    public static boolean isExclusiveSku(String skuGuid) {
        return ExclusiveModeUnit.getExclusiveGuids().contains(skuGuid);
    }

    /** Whether the SKU's sub type is one of the sub types (any SKU when none are given). */
    public static boolean supportsSubTypes(SkuMetadata sku, List<ItemSubType> subTypes) {
        if (sku == null) {
            return false;
        }
        if (subTypes == null || subTypes.isEmpty()) {
            return true;
        }
        for (ItemSubType subType : subTypes) {
            if (subType.getName().equalsIgnoreCase(sku.getSubType())) {
                return true;
            }
        }
        return false;
    }

    /** An id that names no SKU at all (empty), as opposed to a built-in or downloaded one. */
    public static boolean isInvalidId(String skuId) {
        return TextUtils.isEmpty(skuId);
    }

    private volatile BrandStoreResponse brandStoreSetting;

    /** The consultation brand's store setting (set when the brand content downloads start); null until then. */
    public void setBrandStoreSetting(BrandStoreResponse setting) {
        brandStoreSetting = setting;
    }

    /** The feature types whose stored SKUs are being read now. */
    private static final Set<String> pendingFeatureTypes = ConcurrentHashMap.newKeySet();
    private static final SkuSync SKU_SYNC = new SkuSync();
    private final Set<String> readyFeatureTypes = ConcurrentHashMap.newKeySet();
    private volatile Set<String> featureKeys = java.util.Collections.emptySet();
    private volatile String featureType = "";

    /** The keys (FeatureKeyProvider) the SKUs are shown for. */
    public void setFeatureKeys(Set<String> keys) {
        featureKeys = new java.util.HashSet<>(keys);
    }

    /** The feature type the screen opens with (a deep link's). */
    public void selectFeatureType(String featureType) {
        this.featureType = featureType;
    }

    /** Whether the stored SKUs of the selected feature type have been read. */
    public boolean isLocalSkuReady() {
        return readyFeatureTypes.contains(featureType);
    }

    /** Reads the stored SKUs of the feature type in the background; waitForSkuReady callers go on once it ends. */
    public Completable prepareLocalSku(final String featureType, String featureKey) {
        return Completable.fromAction(() -> {
            SKU_MANAGER.getSkusByType(featureType);
        }).subscribeOn(Schedulers.io()).doOnSubscribe(d -> pendingFeatureTypes.add(featureType)).doFinally(() -> {
            readyFeatureTypes.add(featureType);
            pendingFeatureTypes.remove(featureType);
            SKU_SYNC.readyTypes.onNext(featureType);
        });
    }

    public static Set<String> getPendingFeatureTypes() {
        return pendingFeatureTypes;
    }

    public static SkuSync getSkuSync() {
        return SKU_SYNC;
    }

    /** Tells when the stored SKUs of a feature type are read. */
    public static final class SkuSync {
        private final Subject<String> readyTypes = PublishSubject.<String>create().toSerialized();

        /** Completes once the feature type's SKUs are read (at once when none are being read). */
        public Completable waitForSkuReady(String featureType, String language) {
            return readyTypes.filter(featureType::equals)
                    .mergeWith(Observable.fromCallable(() -> pendingFeatureTypes.contains(featureType))
                            .filter(pending -> !pending).map(pending -> featureType))
                    .firstElement().ignoreElement();
        }
    }

    public String getSkuLogo(String skuId, boolean includePerfect) {
        return SKU_MANAGER.getSkuAsset(skuId, "logo", includePerfect);
    }

    public String getSkuBaseKey(String skuId, boolean includePerfect) {
        return SKU_MANAGER.getSkuAsset(skuId, "baseKey", includePerfect);
    }

    public String getSkuFeatureImage(String skuId, boolean includePerfect) {
        return SKU_MANAGER.getSkuAsset(skuId, "featureImage", includePerfect);
    }

    /**
     * Whether the SKU's items can be downloaded: the built-in SKU's (it lists the store's downloaded items, a room's
     * More), a store SKU's when the server lets its files be downloaded (its status is "DOWNLOAD").
     */
    public boolean isDownloadAllowed(String skuId, boolean onlyCache) {
        SkuMetadata sku = SKU_MANAGER.getSkuMetadata(skuId, onlyCache);
        return isPerfectSkuId(skuId) || sku != null && "DOWNLOAD".equals(sku.getStatus());
    }

    /** The SKU's item of the guid a pattern or palette is linked to; null when there is none. */
    public SkuMetadata.Item getLinkedItem(String skuId, String itemGuid, boolean onlyCache) {
        return SKU_MANAGER.findItem(skuId, itemGuid, onlyCache);
    }

    /** The item's colours, hex without '#', comma-separated; "" when the SKU has no such item. */
    public String getItemColors(String skuId, String itemGuid, boolean onlyCache) {
        SkuMetadata.Item item = getLinkedItem(skuId, itemGuid, onlyCache);
        return item != null ? item.getColors() : "";
    }

    public String getPaletteImageUrl(String skuId, String paletteGuid, boolean onlyCache) {
        return SKU_MANAGER.getSkuAssetUrl(skuId, paletteGuid, onlyCache);
    }

    /** The SKU's own image, for a palette without one. */
    public String getFallbackImageUrl(String skuId, String paletteGuid, boolean onlyCache) {
        return SKU_MANAGER.getSkuImageUrl(skuId, onlyCache);
    }

    public boolean isContourSku(String skuId, String itemGuid, boolean onlyCache) {
        return hasSubType(skuId, onlyCache, ItemSubType.CONTOUR, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    public boolean isHighlightSku(String skuId, String itemGuid, boolean onlyCache) {
        return hasSubType(skuId, onlyCache, ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    private static boolean hasSubType(String skuId, boolean onlyCache, ItemSubType... subTypes) {
        SkuMetadata sku = SKU_MANAGER.getSkuMetadata(skuId, onlyCache);
        for (ItemSubType subType : subTypes) {
            if (sku != null && subType.getName().equalsIgnoreCase(sku.getSubType())) {
                return true;
            }
        }
        return false;
    }

    /** Built-in SKUs are templates: their images come with the app. */
    public static boolean isTemplateSku(SkuMetadata sku) {
        return isBuiltin(sku);
    }

    /** A SKU of a series is shown with its series' name. */
    public static boolean shouldShowSeriesName(SkuMetadata sku) {
        return sku != null && !TextUtils.isEmpty(sku.getSeriesGuid());
    }

    public Observable<SkuResult<String>> loadSkus(String[] skuIds) {
        return downloadSkus(java.util.Arrays.asList(skuIds));
    }

    private final Map<String, String> deepLinkShoppingUrls = new ConcurrentHashMap<>();
    private final Map<String, List<String>> virtualTryOnItems = new ConcurrentHashMap<>();

    /** The shop link a deep link gave for its SKU. */
    public void setDeepLinkSku(String skuGuid, String shoppingUrl) {
        if (!TextUtils.isEmpty(skuGuid)) {
            deepLinkShoppingUrls.put(skuGuid, shoppingUrl == null ? "" : shoppingUrl);
        }
    }

    public String getDeepLinkShoppingUrl(String skuGuid) {
        return deepLinkShoppingUrls.get(skuGuid);
    }

    /** The SKU items the virtual try-on page picked, by try-on type. */
    public void setVirtualTryOnItems(String type, List<String> itemGuids) {
        virtualTryOnItems.put(type, itemGuids == null ? new ArrayList<String>() : new ArrayList<>(itemGuids));
    }

    public List<String> getVirtualTryOnItems(String type) {
        List<String> items = virtualTryOnItems.get(type);
        return items != null ? items : new ArrayList<String>();
    }

    private static final Registry REGISTRY = new Registry();

    public static Registry getRegistry() {
        return REGISTRY;
    }

    /** What a brand hides (palettes by SKU type, patterns by SKU), the patterns a consultation allows by SKU type, and SKUs' community ids. */
    public static final class Registry {
        private final Map<String, Set<String>> hiddenPalettes = new ConcurrentHashMap<>();
        private final Map<String, Set<String>> hiddenPatterns = new ConcurrentHashMap<>();
        private final Map<String, Set<String>> allowedPatterns = new ConcurrentHashMap<>();
        private final Map<String, Long> communityIds = new ConcurrentHashMap<>();

        private static Set<String> of(Map<String, Set<String>> map, String key) {
            Set<String> set = map.get(key);
            return set != null ? set : java.util.Collections.<String>emptySet();
        }

        public boolean isHiddenPalette(String skuType, String paletteGuid) {
            return of(hiddenPalettes, skuType).contains(paletteGuid);
        }

        public boolean isHiddenPattern(String skuGuid, String patternGuid) {
            return of(hiddenPatterns, skuGuid).contains(patternGuid);
        }

        public Set<String> getAllowedPatternIds(String skuType) {
            return of(allowedPatterns, skuType);
        }

        public boolean isCommunityEnabled(String skuGuid, String itemGuid) {
            return communityIds.containsKey(skuGuid);
        }

        public Long getCommunityId(String skuGuid) {
            return communityIds.get(skuGuid);
        }

        public void setHiddenPalettes(String skuType, Collection<String> paletteGuids) {
            hiddenPalettes.put(skuType, new java.util.HashSet<>(paletteGuids));
        }

        public void setHiddenPatterns(String skuGuid, Collection<String> patternGuids) {
            hiddenPatterns.put(skuGuid, new java.util.HashSet<>(patternGuids));
        }

        public void setAllowedPatternIds(String skuType, Collection<String> patternGuids) {
            allowedPatterns.put(skuType, new java.util.HashSet<>(patternGuids));
        }

        public void setCommunityId(String skuGuid, long communityId) {
            communityIds.put(skuGuid, communityId);
        }
    }

    /**
     * Downloads the generic SKUs of the status reply in each language (the language is the query's
     * locale, its task id), then gives, for each language, the valid metadata of the SKUs
     * downloaded; a failure is the result's error.
     */
    public Single<SkuResult<Map<String, Collection<SkuMetadata>>>> initSkuStatus(NoticeRequest status, List<String> languages) {
        return Observable.fromIterable(languages)
                .concatMap(language -> downloadGenericSkus(status, new DownloadConfig.DownloadConfigBuilder().setTaskId(language).build()))
                .filter(SkuResult::isSuccess).map(SkuResult::getValue).toList()
                .map(guids -> {
                    Map<String, Collection<SkuMetadata>> byLanguage = new java.util.HashMap<>();
                    for (String language : languages) {
                        byLanguage.put(language, SkuHelper.getValidSkuMetadataList(guids, language));
                    }
                    return new SkuResult<>(byLanguage);
                })
                .onErrorReturn(SkuResult::new);
    }

    /**
     * Asks the server again for the stored SKUs of every feature type, once in each language (the
     * query's locale, its task id); the request carries CountrySettings' country.
     */
    public Completable prefetchSkus(List<String> languages, String countryCode) {
        return Completable.defer(() -> {
            List<String> guids = new ArrayList<>();
            for (String type : getFeatureTypeNames()) {
                for (SkuMetadata sku : getSkus(type)) {
                    guids.add(sku.getGuid());
                }
            }
            return Observable.fromIterable(languages)
                    .concatMapSingle(language -> getMetadata(guids, new DownloadConfig.DownloadConfigBuilder().setTaskId(language).build()))
                    .ignoreElements();
        });
    }

    /** "None" is picked: the no-SKU SKU or no item. */
    public boolean isNoneSelected(String skuGuid, String itemGuid) {
        return isNoneId(skuGuid) || TextUtils.isEmpty(itemGuid);
    }

    /** The SKU store (its queries and asset paths). */
    public static SkuManager getDataHandler() {
        return SKU_MANAGER;
    }
}
