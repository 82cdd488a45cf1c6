/*
 * Supplies the cache strategies that a network layer consults for each kind of request: each
 * CacheStrategies.Strategy answers whether to go to the network (getCachePolicy), how to read a
 * stored result as a future (getFromCache) and how to store a fresh reply and turn it into the
 * value handed out (updateCache). Storage varies by strategy: SQLite tables through DAOs and
 * repositories, JSON files, preference and key-value stores, item sources, and the shared helpers
 * in CacheProviders. Many strategies report a miss by failing their future, usually with
 * CacheMissingException, and several refuse to serve a partial result. Some policy checks have
 * side effects, such as clearing tables or advancing stored timestamps.
 * MakeupCategoryMetadataDataHandler fills a map in getFromCache that its policy and updateCache
 * then read, so it depends on that call order.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.beautycircle.utility.BcSettings;
import com.pf.common.database.CacheDatabase;
import com.torletro.beautycircle.utility.AccountManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDbTransaction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.DbCursorUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.account.AccountItemDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmCategoryDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmDao;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film.FilmVersion;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MKCategoryV2Status;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupCategoryRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupMetadataRepository;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AccountItemsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BaseResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandActivationResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandStoreResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CollectionListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AlbumResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DisplayMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TemplateListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CollageListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ConfigResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DeviceInfoResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DownloadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ExtraItemResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreViewCategoryResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetLauncherFeedResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetResultPagesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetSubscriptionIdsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ItemResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LookSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.LuxuryStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupIdResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.GetTreeResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MoreMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PlainNetworkResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ProductListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.PromotionPageResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.ResponseJson;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.AiRecommendResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.sku.GetSkusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SubscriptionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.TopNMakeupCollectionResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.UploadResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareBrandList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareDataList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareProductList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare.SkincareStatusResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.JsonFileCache;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ModifiedDateCacheUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerPrefs;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IapBaseItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.BeautyTipCategoryActivity;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;
import com.pf.common.check.Checks;
import com.pf.common.data.StoredValue;
import com.pf.common.cache.CachePolicy;
import com.pf.common.network.cache.CacheEntry;
import com.pf.common.cache.provider.JsonPreferenceCache;
import com.pf.common.data.cache.JsonCache;
import com.pf.common.data.cache.KeyValueCache;
import com.pf.common.database.KeyValueStore;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NamedPreferences;
import com.pf.common.utility.Numbers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only nested types live here; the class holds no state of its own, and each strategy keeps
 * whatever state it needs in its own fields.
 */
public final class DataHandlers {

    /**
     * The failure most getFromCache methods here put in their future when the stored data is
     * absent or incomplete. It carries no message or cause, so callers can tell a plain miss only
     * by its type.
     */
    public static final class CacheMissingException extends RuntimeException {
    }

    /**
     * Caches the result-pages reply for one set of ids in CacheDatabase under
     * GetResultPagesResponse.buildCacheId(ids). The reply is fetched again once the stored row was
     * last modified on an earlier calendar day.
     */
    public static final class ResultPagesDataHandler extends CacheStrategies.Strategy<GetResultPagesResponse, GetResultPagesResponse> {
        private final Collection<String> ids;

        ResultPagesDataHandler(final Collection<String> ids) {
            this.ids = ids;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(isStale())
                    .build();
        }

        @Override
        public ListenableFuture<GetResultPagesResponse> getFromCache() {
            // This lookup sits outside the try, but the dereference of loaded is inside it. A
            // missing row therefore raises a NullPointerException at loaded.data, which the catch
            // turns into a CacheMissingException failure, just as a parse error from the reply
            // constructor would be.
            final Cache loaded = CacheDatabase.getInstance().get(GetResultPagesResponse.buildCacheId(ids));
            try {
                return Futures.immediateFuture(new GetResultPagesResponse(loaded.data));
            } catch (final Throwable ignore) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public GetResultPagesResponse updateCache(final GetResultPagesResponse loaded) {
            // A null reply stores nothing and is passed back as null. Otherwise the requested ids
            // are stamped on the reply before it is turned into a Cache row, so the row is tied to
            // the same ids this handler reads back with.
            if (loaded != null) {
                loaded.setIds(ids);
                final Cache cache = loaded.toCache();
                CacheDatabase.getInstance().put(cache);
            }
            return loaded;
        }

        /**
         * Compares the year and day of year of the row's lastModified with the current time in the
         * default time zone. Staleness therefore follows calendar days rather than elapsed hours.
         * A row written at 23:50 is stale at 00:10 the next day, and a row from the same date one
         * year earlier is stale because the years differ. A missing row is stale.
         */
        private boolean isStale() {
            final Cache cache = CacheDatabase.getInstance().get(GetResultPagesResponse.buildCacheId(ids));
            if (cache == null)
                return true;
            final Calendar now = Calendar.getInstance();
            final Calendar modified = Calendar.getInstance();
            modified.setTimeInMillis(cache.lastModified.getTime());
            return !(modified.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                    modified.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
        }
    }

    /**
     * Turns the launcher feed reply into an ordered list of local card names. The raw reply is
     * stored through LauncherFeedHelper and mapped again on every read, and a fixed default order
     * is used when there is no usable reply.
     */
    public static final class LauncherFeedDataHandler extends CacheStrategies.Strategy<List<String>, GetLauncherFeedResponse> {
        private final CacheProviders.LauncherFeedHelper helper = new CacheProviders.LauncherFeedHelper();

        /**
         * The fallback card order, used when no reply is stored or its result list is empty. It is
         * not used when a reply maps to nothing, which yields an empty list instead.
         */
        private final String[] defaultCards = {
                "card_horoscope",
                "card_live_brand_schedule",
                "card_live_schedule",
                "card_target",
                "card_feature_room",
                "card_trending"
        };

        @Override
        public CachePolicy getCachePolicy() {
            // The policy comes from the helper store's daily policy, so a fresh feed is fetched at
            // most about once per day unless that store says otherwise.
            return helper.getStore().getDailyCachePolicy();
        }

        @Override
        public ListenableFuture<List<String>> getFromCache() {
            // helper.load() may yield null; toCards handles that by returning the defaults, so
            // this read does not report a miss for an absent feed.
            return Futures.immediateFuture(toCards(helper.load()));
        }

        @Override
        public List<String> updateCache(final GetLauncherFeedResponse loaded) {
            // The raw reply is saved before it is mapped, so the next getFromCache re-derives the
            // same card list from it, including the debug insertion in mapCards.
            helper.save(loaded);
            return toCards(loaded);
        }

        private List<String> toCards(final GetLauncherFeedResponse loaded) {
            // Arrays.asList gives a fixed-size view of the array, so the default list handed out
            // cannot be added to or shortened by callers.
            List<String> cards = Arrays.asList(defaultCards);
            if (loaded != null && !CollectionUtils2.isEmpty(loaded.getResultList())) {
                cards = mapCards(loaded.getResultList());
            }
            return cards;
        }

        /**
         * Maps server card ids to local card names in reply order. Null items, items without a
         * cardId and unknown ids are dropped, and repeated ids are kept. For example, ["trending",
         * "action_card", "foo"] becomes [card_trending, card_target, card_feature_room], because
         * action_card expands to two cards.
         */
        private static List<String> mapCards(final Iterable<GetLauncherFeedResponse.ResultListItem> resultList) {
            List<String> result = new ArrayList<>();
            if (resultList != null) {
                for (GetLauncherFeedResponse.ResultListItem item : resultList) {
                    if (item != null && item.cardId != null) {
                        switch (item.cardId) {
                            case "action_card":
                                result.add("card_target");
                                result.add("card_feature_room");
                                break;
                            case "daily_horoscope":
                                result.add("card_horoscope");
                                break;
                            case "trending":
                                result.add("card_trending");
                                break;
                            case "training":
                                result.add("card_live_brand_schedule");
                                break;
                            case "live_banner_1":
                                result.add("card_live_schedule");
                                break;
                        }
                    }
                }
            }
            Log.d("LaunchCard original:" + result);
            // Behind a debug preference, the live schedule card is forced into the list when
            // absent. It goes right after card_live_brand_schedule if present, otherwise at the
            // end. For example, [card_horoscope, card_live_brand_schedule, card_trending] finds
            // position 1 and inserts at 2, giving [card_horoscope, card_live_brand_schedule,
            // card_live_schedule, card_trending].
            if (BcSettings.getPreferences().getBoolean("pref_force_enable", false)) {
                if (!result.contains("card_live_schedule")) {
                    int liveBrandSchedulePos = result.indexOf("card_live_brand_schedule");
                    if (liveBrandSchedulePos != -1) {
                        result.add(liveBrandSchedulePos + 1, "card_live_schedule");
                        Log.d("LaunchCard No Live Card, insert After card_live_schedule, Pos:" + (liveBrandSchedulePos + 1));
                    } else {
                        result.add("card_live_schedule");
                        Log.d("LaunchCard No Live Card, Add card at last Pos.");
                    }
                }
                Log.d("LaunchCard (Force Live):" + result);
            }
            return result;
        }
    }

    /**
     * The pair of conversions ModifiedDateDataHandler needs to keep a reply as JSON and rebuild
     * it. Either side may throw to refuse a value.
     */
    private interface JsonConverter<Response> {
        JSONObject toJson(Response response);

        Response fromJson(JSONObject json);
    }

    /**
     * Keeps one reply as JSON in a ModifiedDateCacheUtils slot next to a stored modified date.
     * Freshness is judged against the expireTime given at construction rather than the clock.
     */
    static class ModifiedDateDataHandler<Response> extends CacheStrategies.Strategy<Response, Response> {
        private final long expireTime;
        private final ModifiedDateCacheUtils utils;
        private final JsonConverter<Response> converter;

        ModifiedDateDataHandler(final long expireTime, final ModifiedDateCacheUtils modifiedDateCacheUtils, final JsonConverter<Response> converter) {
            this.expireTime = expireTime;
            this.utils = Checks.notNull(modifiedDateCacheUtils);
            this.converter = Checks.notNull(converter);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // The network is asked when the caller's expireTime is newer than the date stored with
            // the last successful save. For example, stored 100 and expireTime 200 leads to a
            // fetch; after that save the stored date becomes 200, so a later handler built with
            // 200 reads the cache.
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(expireTime > utils.getModifiedDate())
                    .build();
        }

        @Override
        public ListenableFuture<Response> getFromCache() {
            try {
                // Any throw while reading the JSON or converting it, including the notNull check
                // on an absent JSON, becomes a failed future carrying that throwable.
                return Futures.immediateFuture(converter.fromJson(Checks.notNull(utils.getJson())));
            } catch (Throwable ignored) {
                return Futures.immediateFailedFuture(ignored);
            }
        }

        @Override
        public Response updateCache(final Response loaded) {
            // The reply is handed back even when storing fails, because every error inside the try
            // is swallowed.
            Checks.notNull(loaded);
            try {
                final JSONObject json = converter.toJson(loaded);
                utils.setJson(json);
                // The date is written only after the JSON was stored. A converter that refuses the
                // reply therefore leaves the old date in place, and the next policy check asks the
                // network again.
                utils.setModifiedDate(expireTime);
            } catch (Throwable ignored) {
            }
            return loaded;
        }
    }

    /**
     * Customer data is kept under the CUSTOMER_STATUS slot. A reply with no customers is refused
     * in toJson, so it is returned to the caller but neither stored nor dated.
     */
    static final class CustomerDataHandler extends ModifiedDateDataHandler<CustomerResponseParser> {
        CustomerDataHandler(final long expireTime) {
            super(expireTime, ModifiedDateCacheUtils.CUSTOMER_STATUS, new JsonConverter<CustomerResponseParser>() {
                @Override
                public JSONObject toJson(final CustomerResponseParser response) {
                    if (CollectionUtils2.isEmpty(response.getCustomers())) {
                        throw new IllegalArgumentException("No customer");
                    }
                    return Checks.notNull(response.toJson());
                }

                @Override
                public CustomerResponseParser fromJson(final JSONObject json) {
                    try {
                        // Rebuilds the parser from the JSON text. Checked failures are rethrown
                        // through ExceptionUtils.propagate, and getFromCache then turns them into
                        // a failed future.
                        return new CustomerResponseParser(json.toString());
                    } catch (Throwable ex) {
                        throw ExceptionUtils.propagate(ex);
                    }
                }
            });
        }
    }

    /**
     * Status per customer id is kept under the LUXURY_STATUS slot. A reply without customer ids is
     * refused the same way as an empty customer list, so it is not stored or dated.
     */
    static final class CustomerStatusDataHandler extends ModifiedDateDataHandler<LuxuryStatusResponse> {
        CustomerStatusDataHandler(final long expireTime) {
            super(expireTime, ModifiedDateCacheUtils.LUXURY_STATUS, new JsonConverter<LuxuryStatusResponse>() {
                @Override
                public JSONObject toJson(final LuxuryStatusResponse response) {
                    if (CollectionUtils2.isEmpty(response.getCustomerIds())) {
                        throw new IllegalArgumentException("No customer id");
                    }
                    return Checks.notNull(response.toJson());
                }

                @Override
                public LuxuryStatusResponse fromJson(final JSONObject json) {
                    try {
                        return new LuxuryStatusResponse(json.toString());
                    } catch (Throwable ex) {
                        throw ExceptionUtils.propagate(ex);
                    }
                }
            });
        }
    }

    /**
     * Customer info is kept in a CustomerInfoCache keyed by the given key. The generic keyed-cache
     * read and write are used, with a policy that also refetches when nothing is stored under the
     * key.
     */
    static final class CustomerDataHandler2 extends CacheProviderDataHandler<CustomerResponse, CustomerResponse> {
        private final String key;

        CustomerDataHandler2(final String key) {
            super(new CacheProviders.CustomerInfoCache(key));
            this.key = key;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(isStale())
                    .build();
        }

        public boolean isStale() {
            // A fetch happens when the store has no entry for this key, or when the store's own
            // policy already asks for the network.
            return helper.getStore().get(key) == null || helper.getStore().getCachePolicy().fetchFromNetwork;
        }
    }

    /**
     * Subscription data goes through SubscriptionCacheHelper and follows the inherited daily
     * policy.
     */
    static final class SubscriptionDataHandler extends HelperDataHandler<SubscriptionResponse, SubscriptionResponse> {
        SubscriptionDataHandler() {
            super(new CacheProviders.SubscriptionCacheHelper());
        }
    }

    /**
     * Always asks the network and passes the reply through unchanged, storing nothing.
     */
    static class PassThroughStrategy<T> extends CacheStrategies.Strategy<T, T> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public T updateCache(final T loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            return null;
        }
    }

    /**
     * Never keeps AI recommendations: every policy asks the network, the reply is returned as is,
     * and every cache read fails with CacheMissingException.
     */
    static final class RecommendStrategy extends CacheStrategies.Strategy<AiRecommendResponse, AiRecommendResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public AiRecommendResponse updateCache(AiRecommendResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<AiRecommendResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Product lists are not cached: each request goes to the network and every cache read reports
     * a miss.
     */
    static final class ProductListStrategy extends CacheStrategies.Strategy<ProductListResponse, ProductListResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public ProductListResponse updateCache(ProductListResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<ProductListResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Look sets are not cached, with the same fetch-always and miss-always behaviour as the other
     * non-caching strategies.
     */
    static final class LookSetStrategy extends CacheStrategies.Strategy<LookSetResponse, LookSetResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public LookSetResponse updateCache(LookSetResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<LookSetResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Upload replies are not kept; each upload goes to the network, and a cache read always fails.
     */
    static final class UploadStrategy extends CacheStrategies.Strategy<UploadResponse, UploadResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public UploadResponse updateCache(UploadResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<UploadResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Shares UploadStrategy's behaviour exactly; it exists as a separate type for retried uploads.
     */
    static final class UploadRetryStrategy extends CacheStrategies.Strategy<UploadResponse, UploadResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public UploadResponse updateCache(UploadResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<UploadResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Plain network replies are handed through without storage, and cache reads always fail.
     */
    static final class NetworkResponseStrategy extends CacheStrategies.Strategy<PlainNetworkResponse, PlainNetworkResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public PlainNetworkResponse updateCache(PlainNetworkResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<PlainNetworkResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Brand activation replies are never stored; cache reads always report a miss.
     */
    static final class BrandActivationStrategy extends CacheStrategies.Strategy<BrandActivationResponse, BrandActivationResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public BrandActivationResponse updateCache(BrandActivationResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<BrandActivationResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Raw string replies are passed through without storage, and cache reads always fail.
     */
    static final class StringCacheStrategy extends CacheStrategies.Strategy<String, String> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public String updateCache(String loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<String> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Device info replies are not cached: the network is always asked and cache reads always fail.
     */
    static final class DeviceInfoStrategy extends CacheStrategies.Strategy<DeviceInfoResponse, DeviceInfoResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public DeviceInfoResponse updateCache(DeviceInfoResponse loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<DeviceInfoResponse> getFromCache() {
            return Futures.immediateFailedFuture(new CacheMissingException());
        }
    }

    /**
     * Keeps the subscription id list as JSON text in KeyValueStore. IapBaseItem decides when the
     * list must be refreshed, and its update time is advanced on every save.
     */
    static class SubscriptionIdsStrategy extends CacheStrategies.Strategy<ArrayList<String>, GetSubscriptionIdsResponse> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(IapBaseItem.shouldRefreshSubscriptionIds())
                    .build();
        }

        @Override
        public ListenableFuture<ArrayList<String>> getFromCache() {
            ArrayList<String> result;
            try {
                // A missing key, unparsable text or a reply without a result list all end up as an
                // empty list, so this read never reports a miss.
                final String idsJson = KeyValueStore.getInstance().getString("KEY_YMK_SUBSCRIPTION_ID");
                final GetSubscriptionIdsResponse idsResponse = Model.fromJson(GetSubscriptionIdsResponse.class, idsJson);
                result = idsResponse.result;
            } catch (final Exception ignore) {
                result = null;
            }
            if (result == null) {
                result = new ArrayList<String>();
            }
            return Futures.immediateFuture(result);
        }

        @Override
        public ArrayList<String> updateCache(final GetSubscriptionIdsResponse loaded) {
            // The refresh time is recorded before the ids are stored, so IapBaseItem sees the list
            // as fresh even if storing the text fails afterwards.
            IapBaseItem.setSubscriptionIdsUpdateTime(System.currentTimeMillis());
            // The reply's toString() text is what gets stored, and getFromCache reads it back
            // through Model.fromJson.
            final String idsJson = loaded.toString();
            KeyValueStore.getInstance().putString("KEY_YMK_SUBSCRIPTION_ID", idsJson);
            // A reply without a result list stores its text but hands out an empty list, matching
            // what getFromCache returns for the same data.
            return loaded.result != null ? loaded.result : new ArrayList<String>();
        }
    }

    /**
     * Collage lists are cached per id list through FilterCacheHelper, which decides the policy and
     * stores the reply.
     */
    static final class CollageListStrategy extends CacheStrategies.Strategy<List<CollageEntity>, CollageListResponse> {
        private final CacheProviders.FilterCacheHelper helper;

        CollageListStrategy(final List<String> ids) {
            this.helper = new CacheProviders.FilterCacheHelper(ids);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return helper.getCachePolicy();
        }

        @Override
        public ListenableFuture<List<CollageEntity>> getFromCache() {
            final List<CollageEntity> entities = helper.load();
            // A null load means nothing usable is stored for these ids and is reported as
            // CacheMissingException. An empty list is still served as a hit.
            return entities != null ? Futures.immediateFuture(entities) : Futures.<List<CollageEntity>>immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public List<CollageEntity> updateCache(final CollageListResponse loaded) {
            // The value handed out is what the helper's save produces, not the raw reply.
            return helper.save(loaded);
        }
    }

    /**
     * Collections are cached per category id through MakeupCollectionHelper, and the policy comes
     * from that helper's store.
     */
    static class MakeupCollectionDataHandler extends CachedDataHandler<MakeupCollectionResponse, MakeupCollectionResponse> {
        MakeupCollectionDataHandler(final String categoryId) {
            super(new CacheProviders.MakeupCollectionHelper(categoryId));
        }
    }

    /**
     * Brand order is kept in the shared skuBrandOrderCacheHelper under its timed policy.
     */
    static class SkuBrandOrderDataHandler extends CacheHelperDataHandler<VendorsResponse, VendorsResponse> {
        SkuBrandOrderDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuBrandOrderCacheHelper);
        }
    }

    /**
     * SKU set ids are kept in the shared skuSetIDListHelper under its timed policy.
     */
    static class SkuSetIdListDataHandler extends CacheHelperDataHandler<SkuSetsResponse, SkuSetsResponse> {
        SkuSetIdListDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skuSetIDListHelper);
        }
    }

    /**
     * Top collections are kept in the shared topNMakeupCollectionHelper under its timed policy.
     */
    static class TopNMakeupCollectionDataHandler extends CacheHelperDataHandler<TopNMakeupCollectionResponse, TopNMakeupCollectionResponse> {
        TopNMakeupCollectionDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.topNMakeupCollectionHelper);
        }
    }

    /**
     * Racing mode data is kept in the shared racingModeHelper under its timed policy.
     */
    static class RacingModeDataHandler extends CacheHelperDataHandler<RacingModeResponse, RacingModeResponse> {
        RacingModeDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.racingModeHelper);
        }
    }

    /**
     * Unlike its siblings, it builds a fresh helper from the two strings through
     * SkuHelper.CacheHelperFactory instead of using a shared singleton.
     */
    static final class SkuDataHandler extends CacheHelperDataHandler<GetSkusResponse, GetSkusResponse> {
        SkuDataHandler(final String first, final String second) {
            super(SkuHelper.CacheHelperFactory.create(first, second));
        }
    }

    /**
     * Caches account items as SQLite rows through AccountItemDao. The rows are tied to the account
     * id recorded in preferences when they were written.
     */
    static final class AccountItemsStrategy extends CacheStrategies.Strategy<AccountItemsResponse, AccountItemsResponse> {
        private final List<String> ids;

        AccountItemsStrategy(final List<String> ids) {
            this.ids = Checks.notNull(ids);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // Asking for the policy has a side effect: when the signed-in account differs from the
            // recorded one, accountChanged clears the table. A later getFromCache then finds no
            // rows.
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(accountChanged())
                    .build();
        }

        @Override
        public ListenableFuture<AccountItemsResponse> getFromCache() {
            // A hit needs a stored row for every requested id. For example, three ids with only
            // two stored rows give 2 ≠ 3, which is a miss, and the whole list is fetched.
            final List<AccountItemsResponse.Item> items = AccountItemDao.query(AppContextHolder.getReadableDatabase(), ids);
            if (items.size() == ids.size()) {
                return Futures.immediateFuture(new AccountItemsResponse(items));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public AccountItemsResponse updateCache(final AccountItemsResponse loaded) {
            // The account id is read before the inserts and recorded after them. The next policy
            // check then matches the account under which these rows were written.
            final String accountId = AccountManager.getAccountId();
            for (AccountItemsResponse.Item item : loaded.getItems()) {
                AccountItemDao.insert(AppContextHolder.getWritableDatabase(), item);
            }
            PreferenceHelper.setCachedAccountId(accountId);
            return loaded;
        }

        // Drops the cached items when another account signed in since they were stored.
        private static boolean accountChanged() {
            // An unset cached account id also fails this comparison, so the first check after
            // install clears the table and fetches.
            if (!AccountManager.getAccountId().equals(PreferenceHelper.getCachedAccountId())) {
                AccountItemDao.clear(AppContextHolder.getWritableDatabase());
                return true;
            }
            return false;
        }
    }

    /**
     * Config data for this product list lives in the shared productsForPerfectColorCacheHelper
     * under its timed policy.
     */
    static class PerfectColorProductsDataHandler extends CacheHelperDataHandler<ConfigResponse, ConfigResponse> {
        PerfectColorProductsDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.productsForPerfectColorCacheHelper);
        }
    }

    /**
     * Caches skincare products one by one as JSON in a shared key-value cache keyed by product id.
     * A stored product is accepted only if its version equals the version in the requested entry.
     */
    static final class SkincareProductStrategy extends CacheStrategies.Strategy<SkincareProductList, SkincareProductList> {
        private final KeyValueCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareProductCache;
        private final Collection<SkincareDataList.ProductEntry> entries;

        SkincareProductStrategy(final Collection<SkincareDataList.ProductEntry> entries) {
            this.entries = entries;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return cache.getCachePolicy();
        }

        @Override
        public ListenableFuture<SkincareProductList> getFromCache() {
            final List<SkincareProductList.Product> products = new ArrayList<>();
            // Stops at the first product that is absent or has a different version. For example,
            // entries A v2 and B v3 with stored A v2 and B v2 break at B, giving size 1 ≠ 2, which
            // is a miss. An empty entry collection yields an empty list served as a hit.
            for (SkincareDataList.ProductEntry entry : entries) {
                final SkincareProductList.Product product = ResponseJson.CONVERTER.fromJson(cache.get(entry.getId()),
                        SkincareProductList.Product.class);
                if (product == null || product.getVersion() != entry.getVersion()) {
                    break;
                }
                products.add(product);
            }
            if (products.size() == entries.size()) {
                return Futures.immediateFuture(new SkincareProductList(products));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public SkincareProductList updateCache(final SkincareProductList loaded) {
            // Only products in the reply are written; entries the reply left out keep whatever was
            // stored before.
            for (SkincareProductList.Product product : loaded.getProducts()) {
                save(product);
            }
            return loaded;
        }

        /**
         * A product that fails to serialize or store is skipped silently so the rest still get
         * saved. A later read then misses on that id and fetches the list again.
         */
        private void save(final SkincareProductList.Product product) {
            try {
                cache.put(product.getId(), ResponseJson.CONVERTER.toJson(product, SkincareProductList.Product.class));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Caches skincare brands per id with the same version check and all-or-nothing read as the
     * product strategy.
     */
    static final class SkincareBrandStrategy extends CacheStrategies.Strategy<SkincareBrandList, SkincareBrandList> {
        private final KeyValueCache cache = CacheProviders.JSONCacheProviders.INSTANCE.skincareBrandCache;
        private final Collection<SkincareDataList.BrandEntry> entries;

        SkincareBrandStrategy(final Collection<SkincareDataList.BrandEntry> entries) {
            this.entries = entries;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return cache.getCachePolicy();
        }

        @Override
        public ListenableFuture<SkincareBrandList> getFromCache() {
            final List<SkincareBrandList.Brand> brands = new ArrayList<>();
            // Reading stops at the first absent or version-mismatched brand, and the size check
            // below turns any early stop into a miss.
            for (SkincareDataList.BrandEntry entry : entries) {
                final SkincareBrandList.Brand brand = ResponseJson.CONVERTER.fromJson(cache.get(entry.getId()),
                        SkincareBrandList.Brand.class);
                if (brand == null || brand.getVersion() != entry.getVersion()) {
                    break;
                }
                brands.add(brand);
            }
            if (brands.size() == entries.size()) {
                return Futures.immediateFuture(new SkincareBrandList(brands));
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public SkincareBrandList updateCache(final SkincareBrandList loaded) {
            for (SkincareBrandList.Brand brand : loaded.getBrands()) {
                save(brand);
            }
            return loaded;
        }

        /**
         * Failures are swallowed per brand, so one bad brand leaves only its own key unwritten.
         */
        private void save(final SkincareBrandList.Brand brand) {
            try {
                cache.put(brand.getId(), ResponseJson.CONVERTER.toJson(brand, SkincareBrandList.Brand.class));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The skincare data list lives in the shared skincareDataListCacheHelper under its timed
     * policy.
     */
    static class SkincareDataListDataHandler extends CacheHelperDataHandler<SkincareDataList, SkincareDataList> {
        SkincareDataListDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareDataListCacheHelper);
        }
    }

    /**
     * Skincare status lives in the shared skincareStatusCacheHelper under its timed policy.
     */
    static class SkincareStatusDataHandler extends CacheHelperDataHandler<SkincareStatusResponse, SkincareStatusResponse> {
        SkincareStatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.skincareStatusCacheHelper);
        }
    }

    /**
     * Caches promotion pages as JSON per page id in a shared JsonCache. A read rebuilds every
     * requested page, and updateCache returns a Pages view of the reply.
     */
    static class PromotionPageStrategy extends CacheStrategies.Strategy<PromotionPageResponse.Pages, PromotionPageResponse> {
        private final JsonCache cache = CacheProviders.JSONCacheProviders.INSTANCE.promotionPageCache;
        private final Collection<String> ids;

        PromotionPageStrategy(final Collection<String> ids) {
            this.ids = Checks.notNull(ids);
        }

        @Override
        public CachePolicy getCachePolicy() {
            // The policy sets no fetch flag explicitly, so whether the network is asked rests on
            // CachePolicy.Builder's default.
            return new CachePolicy.Builder()
                    .build();
        }

        @Override
        public ListenableFuture<PromotionPageResponse.Pages> getFromCache() {
            try {
                final Map<String, PromotionPageResponse.Page> pages = new HashMap<>();
                // Every requested id must yield a Page. A throw from the cache or the Page
                // constructor for any one id fails the whole read with that throwable.
                for (String id : ids) {
                    final JSONObject json = cache.get(id);
                    pages.put(id, new PromotionPageResponse.Page(json));
                }
                return Futures.immediateFuture(PromotionPageResponse.Pages.fromPages(pages));
            } catch (Throwable ex) {
                return Futures.immediateFailedFuture(ex);
            }
        }

        @Override
        public PromotionPageResponse.Pages updateCache(final PromotionPageResponse loaded) {
            // Only pages present in the reply for the requested ids are written. An id missing
            // from the reply keeps its previously stored page.
            for (String id : ids) {
                final PromotionPageResponse.Page page = loaded.getPage(id);
                if (page != null) {
                    cache.put(id, page.json);
                }
            }
            return PromotionPageResponse.Pages.fromResponse(loaded);
        }
    }

    /**
     * Handles one banner ad unit. It may write the reply to two places: per-unit BannerPrefs when
     * BannerUtils judges an update is needed, and the shared bannerCacheHelper only for the
     * default landing brand unit.
     */
    static class BannerDataHandler extends CacheStrategies.Strategy<BannerResponse, BannerResponse> {
        private final CacheProviders.BannerCacheHelper helper = CacheProviders.JSONCacheProviders.INSTANCE.bannerCacheHelper;
        private final String adUnitId;
        private final String adType;

        BannerDataHandler(final String adUnitId, final String adType) {
            this.adUnitId = adUnitId;
            this.adType = adType;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return helper.getStore().getTimedCachePolicy();
        }

        @Override
        public ListenableFuture<BannerResponse> getFromCache() {
            // Reads only the shared helper, which only the DEFAULT_LANDING_BRAND unit writes. A
            // null load is passed on as a successful null result.
            return Futures.immediateFuture(helper.load());
        }

        @Override
        public BannerResponse updateCache(final BannerResponse loaded) {
            // When BannerUtils reports an update is needed, the reply's Gson JSON and the current
            // time are saved per ad unit.
            if (BannerUtils.needsUpdate(adType, adUnitId, loaded)) {
                final String json = BaseResult.GSON.toJson(loaded, BannerResponse.class);
                BannerPrefs.saveResult(adUnitId, json);
                BannerPrefs.saveLastRequestTime(adUnitId, System.currentTimeMillis());
            }
            if (BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType().equals(adUnitId)) {
                helper.save(loaded);
            }
            return loaded;
        }
    }

    /**
     * Serves one page of films for a category from SQLite, using positions offset through
     * offset+count-1. Positions run from 1 to the stored total count, and the cache is tied to the
     * category version found in the status reply.
     */
    static final class FilmListStrategy extends CacheStrategies.Strategy<Collection<FilmEntity>, MoreViewCategoryResponse> {
        private final long categoryId;
        private final int offset;
        private final int count;
        private final NoticeRequest status;

        FilmListStrategy(final NoticeRequest status, final long categoryId, final int offset, final int count) {
            this.categoryId = categoryId;
            this.offset = offset;
            this.count = count;
            this.status = Checks.notNull(status);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(isOutdated())
                    .build();
        }

        @Override
        public ListenableFuture<Collection<FilmEntity>> getFromCache() {
            final SQLiteDatabase database = AppContextHolder.getReadableDatabase();
            final Collection<FilmEntity> films = new ArrayList<>();
            // Missing positions are simply skipped, so films can hold fewer than count entries.
            // The completeness test below decides whether that is acceptable.
            for (int i = 0; i < count; i++) {
                final FilmEntity film = FilmDao.get(database, offset + i, categoryId);
                if (film != null) {
                    films.add(film);
                }
            }
            // A short page is still complete when it reaches the last stored film.
            final long total = PreferenceHelper.getFilmTotalCount(categoryId, 0L);
            // For example, with total 10, offset 8 and count 5, positions 8–10 are found, so 3
            // films are found; 8 + 3 = 11 = total + 1, so the short page is served. With total
            // unknown (0), any short page is a miss.
            if (films.size() != count && (total <= 0L || offset + films.size() != total + 1L)) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
            return Futures.immediateFuture(films);
        }

        @Override
        public Collection<FilmEntity> updateCache(final MoreViewCategoryResponse loaded) {
            final SQLiteDatabase database = AppContextHolder.getWritableDatabase();
            // Checked before writing: when the category version moved past the stored one, the
            // category's old rows are cleared so pages from two versions never mix. The version is
            // recorded afterwards, so later pages of the same version do not clear again.
            if (isOutdated()) {
                FilmDao.clear(database, categoryId);
            }
            final Collection<FilmEntity> films = loaded.getFilms();
            // An empty film list is treated as a failure, and neither the version nor the total
            // count is recorded for it.
            if (CollectionUtils2.isEmpty(films)) {
                throw new NullPointerException("film list is empty");
            }
            int index = offset;
            for (FilmEntity film : films) {
                // Rows are numbered from offset in reply order, matching the positions
                // getFromCache reads.
                FilmDao.insert(database, index, categoryId, film);
                index++;
            }
            PreferenceHelper.setFilmCategoryVersion(String.valueOf(categoryId), getCategoryVersion());
            PreferenceHelper.setFilmTotalCount(categoryId, loaded.getTotalCount());
            return films;
        }

        private boolean isOutdated() {
            // For example, a stored version 3 with status version 5 means outdated. A category
            // absent from the status gives version 0, and 0 < stored value is never true, so it is
            // never outdated.
            return PreferenceHelper.getFilmCategoryVersion(String.valueOf(categoryId), 0L) < getCategoryVersion();
        }

        private long getCategoryVersion() {
            // Returns the version of the first FilmVersion whose category id matches, or 0 when
            // the status has none or no match.
            final Collection<FilmVersion> versions = status.getFilmVersions();
            if ((CollectionUtils2.isEmpty(versions) ? 0 : versions.size()) > 0) {
                for (FilmVersion version : versions) {
                    if (version.getCategoryId() == categoryId) {
                        return version.getVersion();
                    }
                }
            }
            return 0L;
        }
    }

    /**
     * Caches the film category list in SQLite. The list is refetched when the status reply's
     * beauty-category last-modified value is newer than the one saved with the last stored list.
     */
    static final class FilmCategoryListStrategy extends CacheStrategies.Strategy<MoreViewPageResponse, MoreViewPageResponse> {
        /**
         * Holds the last-modified value as a decimal string in the "ListBeautyCategory"
         * preferences.
         */
        private static final StoredValue LAST_MODIFIED = new StoredValue.Builder(new NamedPreferences("ListBeautyCategory"),
                "LAST_MODIFIED").configure().build();
        private final NoticeRequest status;

        FilmCategoryListStrategy(final NoticeRequest status) {
            this.status = Checks.notNull(status);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(isOutdated(status))
                    .build();
        }

        @Override
        public ListenableFuture<MoreViewPageResponse> getFromCache() {
            final Collection<FilmCategory> categories = FilmCategoryDao.getAll(AppContextHolder.getReadableDatabase());
            // An empty table is a miss. Otherwise the rows are wrapped in a reply whose total
            // count is the number of stored rows.
            if (!CollectionUtils2.isEmpty(categories)) {
                final MoreViewPageResponse response = new MoreViewPageResponse();
                response.setCategories(categories);
                response.setTotalCount(categories.size());
                return Futures.immediateFuture(response);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public MoreViewPageResponse updateCache(final MoreViewPageResponse loaded) {
            final Collection<FilmCategory> categories = loaded.getCategories();
            // An empty reply leaves the stored rows in place, yet LAST_MODIFIED is still advanced
            // below.
            if (!categories.isEmpty()) {
                FilmCategoryDao.clear(AppContextHolder.getWritableDatabase());
            }
            // Categories are stored at positions from 1 in reply order.
            int index = 1;
            for (FilmCategory category : categories) {
                FilmCategoryDao.insert(AppContextHolder.getWritableDatabase(), index, category);
                index++;
            }
            LAST_MODIFIED.set(String.valueOf(status.getBeautyCategoryLastModified()));
            return loaded;
        }

        private static boolean isOutdated(final NoticeRequest status) {
            // An unset value always fetches; otherwise the stored value is parsed and compared
            // with the status reply's.
            return LAST_MODIFIED.isUnset() || Numbers.parseLong(LAST_MODIFIED.get()) < status.getBeautyCategoryLastModified();
        }
    }

    static final class ConfigDataHandler extends JsonFileDataHandler<ConfigResponse, ConfigResponse> {
        ConfigDataHandler(final JsonFileCache cache) {
            super(cache);
        }

        @Override
        protected ConfigResponse parse(final String json) {
            try {
                // Checked exceptions from the reply constructor are rethrown through
                // ExceptionUtils.propagate, and getFromCache turns them into a failed future.
                return new ConfigResponse(json);
            } catch (Throwable ex) {
                throw ExceptionUtils.propagate(ex);
            }
        }

        @Override
        protected JSONObject toJson(final ConfigResponse response) {
            // The JSON written to the file is the reply's own toJson form, which parse reads back
            // through the constructor.
            return response.toJson();
        }

        @Override
        protected ConfigResponse convert(final ConfigResponse response) {
            return response;
        }
    }

    static final class ExtraItemDataHandler extends JsonFileDataHandler<ExtraItemResponse, ExtraItemResponse> {
        ExtraItemDataHandler(final JsonFileCache cache) {
            super(cache);
        }

        @Override
        protected ExtraItemResponse parse(final String json) {
            try {
                // Parse failures are rethrown unchecked, and JsonFileDataHandler.getFromCache
                // reports them as a failed future.
                return new ExtraItemResponse(json);
            } catch (Throwable ex) {
                throw ExceptionUtils.propagate(ex);
            }
        }

        @Override
        protected JSONObject toJson(final ExtraItemResponse response) {
            return response.toJson();
        }

        @Override
        protected ExtraItemResponse convert(final ExtraItemResponse response) {
            return response;
        }
    }

    static final class ItemDataHandler extends JsonFileDataHandler<ItemResponse, ItemResponse> {
        ItemDataHandler(final JsonFileCache cache) {
            super(cache);
        }

        @Override
        protected ItemResponse parse(final String json) {
            try {
                // Parse failures are rethrown unchecked, so a corrupt file surfaces as a failed
                // cache read.
                return new ItemResponse(json);
            } catch (Throwable ex) {
                throw ExceptionUtils.propagate(ex);
            }
        }

        @Override
        protected JSONObject toJson(final ItemResponse response) {
            return response.toJson();
        }

        @Override
        protected ItemResponse convert(final ItemResponse response) {
            return response;
        }
    }

    static final class BrandStoreDataHandler extends JsonFileDataHandler<BrandStoreResponse, BrandStoreResponse> {
        BrandStoreDataHandler(final JsonFileCache cache) {
            super(cache);
        }

        /**
         * Each brand and store pair gets its own JSON file. For example, brandId "12" and storeId
         * "7" use "brand_store_12_7".
         */
        BrandStoreDataHandler(final String brandId, final String storeId) {
            this(new JsonFileCache("brand_store_" + brandId + "_" + storeId));
        }

        @Override
        protected BrandStoreResponse parse(final String json) {
            try {
                return new BrandStoreResponse(json);
            } catch (Throwable ex) {
                throw ExceptionUtils.propagate(ex);
            }
        }

        @Override
        protected JSONObject toJson(final BrandStoreResponse response) {
            return response.toJson();
        }

        @Override
        protected BrandStoreResponse convert(final BrandStoreResponse response) {
            return response;
        }
    }

    /**
     * Keeps a reply in a JsonFileCache. The file's needsUpdate decides fetching, and the policy,
     * read and write are final, so subclasses supply only the three conversions.
     */
    abstract static class JsonFileDataHandler<Result, NetworkResponse> extends CacheStrategies.Strategy<Result, NetworkResponse> {
        private final JsonFileCache cache;

        JsonFileDataHandler(final JsonFileCache cache) {
            this.cache = Checks.notNull(cache);
        }

        @Override
        public final CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(cache.needsUpdate())
                    .build();
        }

        @Override
        public final ListenableFuture<Result> getFromCache() {
            try {
                // An absent JSON becomes a failed future with a NullPointerException rather than
                // CacheMissingException. Any throw from parse is passed on as the failure.
                if (cache.getJson() != null) {
                    return Futures.immediateFuture(parse(cache.getJson().toString()));
                }
                return Futures.immediateFailedFuture(new NullPointerException());
            } catch (Throwable ex) {
                return Futures.immediateFailedFuture(ex);
            }
        }

        @Override
        public final Result updateCache(final NetworkResponse loaded) {
            // The file is updated and saved before convert runs, so the stored JSON reflects the
            // reply even if convert throws.
            final JSONObject json = toJson(loaded);
            cache.setJson(json);
            cache.save();
            return convert(loaded);
        }

        protected abstract Result convert(NetworkResponse response);

        protected abstract Result parse(String json);

        protected abstract JSONObject toJson(NetworkResponse response);
    }

    /**
     * Stores the status reply through the shared statusHelper and then feeds badge versions into
     * NetworkManager's NewBadgeState. Other handlers read this stored status when deciding
     * staleness.
     */
    public static class StatusDataHandler extends HelperDataHandler<NoticeRequest, NoticeRequest> {
        StatusDataHandler() {
            super(CacheProviders.JSONCacheProviders.INSTANCE.statusHelper);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return super.getCachePolicy();
        }

        @Override
        public NoticeRequest updateCache(final NoticeRequest loaded) {
            // The status is stored first, so the badge state below is set only after the helper
            // save has returned without throwing.
            final NoticeRequest result = super.updateCache(loaded);
            final NetworkManager manager = NetworkManager.getInstance();
            final long updateTime = loaded.getBeautyTipUpdateTime();
            // Maps each film category id to its update time. If a category id appears twice, the
            // later entry wins.
            final Map<Long, Long> categoryVersions = new HashMap<>();
            final Collection<FilmVersion> versions = loaded.getFilmVersions();
            if (versions != null) {
                for (final FilmVersion version : versions) {
                    final long categoryVersion = version.getUpdateTime();
                    categoryVersions.put(version.getCategoryId(), categoryVersion);
                }
            }
            manager.getNewBadgeState().setBadgeVersions(NewBadgeState.BadgeDataType.BeautyTip, updateTime, BeautyTipCategoryActivity.BADGE_CATEGORY, categoryVersions);

            final long extraTime = loaded.getExtraUpdateTime();
            manager.getNewBadgeState().setBadgeTime(NewBadgeState.BadgeDataType.Extra, extraTime);

            readVersions(result);
            return result;
        }

        private void readVersions(final NoticeRequest status) {
            final MKCategoryV2Status mkCategoryV2Status = status != null ? status.getCategoryV2Status() : null;
            final NoticeRequest.Version version = status != null ? status.getMakeupTreeVersion() : null;
            if (version != null) {
                version.getVersion();
            }
            if (mkCategoryV2Status != null) {
                mkCategoryV2Status.getUpdateTime();
            }
        }

        @Override
        public String toString() {
            return "[GetStatusDataHandler]";
        }
    }

    /**
     * Caches the makeup tree for one display type through MakeupTreeHelper. It refetches when the
     * tree is out of date or the daily policy asks for it.
     */
    public static class TreeDataHandler extends HelperDataHandler<GetTreeResponse, GetTreeResponse> {
        private final MakeupItemTreeManager.DisplayMakeupType type;

        TreeDataHandler(final MakeupItemTreeManager.DisplayMakeupType type) {
            super(new CacheProviders.MakeupTreeHelper(type));
            this.type = type;
        }

        private boolean isStale() {
            // Reads the status that StatusDataHandler stores through the same statusHelper, so
            // this policy reflects whatever status was stored last.
            final NoticeRequest status = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.load();
            final MKCategoryV2Status mkCategoryV2Status = status != null ? status.getCategoryV2Status() : null;
            final NoticeRequest.Version version = status != null ? status.getMakeupTreeVersion() : null;
            final MakeupItemTreeManager manager = MakeupItemTreeManager.INSTANCE;
            final float currentTreeVersion = PreferenceHelper.getFloat("MAKEUP_TREE_VERSION", 0f);
            final long newVersion = version != null ? version.getVersion() : Long.MAX_VALUE;
            final long newUpdateTime = mkCategoryV2Status != null ? mkCategoryV2Status.getUpdateTime() : Long.MAX_VALUE;
            // Stale when the tree manager reports type out of date, or when the tree format
            // version stored in preferences is below TemplateUtils.VERSION. A missing status
            // or version field passes Long.MAX_VALUE to isUpToDate.
            return !(manager.isUpToDate(type, newUpdateTime, newVersion) && TemplateUtils.VERSION <= currentTreeVersion);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(isStale() || helper.getStore().getDailyCachePolicy().fetchFromNetwork)
                    .build();
        }

        @Override
        public String toString() {
            return "[GetTreeDataHandler, key:" + type.name() + "]";
        }
    }

    /**
     * Caches makeup item lists in a keyed cache under the templateIds string.
     */
    static class MakeupItemDataHandler extends CacheProviderDataHandler<MakeupIdResponse, MakeupIdResponse> {
        MakeupItemDataHandler(final String templateIds) {
            super(new CacheProviders.MakeupItemListCache(templateIds));
        }

        @Override
        public CachePolicy getCachePolicy() {
            // Builds a new policy that carries only the fetch flag from the store's policy.
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(helper.getStore().getCachePolicy().fetchFromNetwork)
                    .build();
        }

        @Override
        public String toString() {
            return "[GetMakeupItemListDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Caches download info per item id and keeps the inherited store policy.
     */
    public static class DownloadItemDataHandler extends CacheProviderDataHandler<DownloadResponse, DownloadResponse> {
        DownloadItemDataHandler(final String itemId) {
            super(new CacheProviders.DownloadItemCache(itemId));
        }

        @Override
        public String toString() {
            return "[GetDownloadItemDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * Caches notice replies per templateIds key. The whole store is cleared when the status reply
     * carries a newer notice timestamp than the one recorded locally.
     */
    public static class NoticeDataHandler extends CacheProviderDataHandler<MoreMakeupResponse, MoreMakeupResponse> {
        NoticeDataHandler(final String templateIds) {
            super(new CacheProviders.NoticeCache(templateIds));
        }

        /**
         * Has side effects: when the status timestamp is newer, it may invalidate the store and
         * records the new timestamp. Only the first call after a change returns true.
         */
        private boolean isStale() {
            final NoticeRequest status = CacheProviders.JSONCacheProviders.INSTANCE.statusHelper.load();
            final NoticeRequest.Stamp stamp = status == null ? null : status.getNoticeStamp();
            final long newTimestamp = stamp == null ? 0L : stamp.getTimestamp();
            final long localTimestamp = PreferenceHelper.getNoticeTimestamp(0L);

            // Local 0 and new 500 set 500 and return true without invalidating. Local 500 and new
            // 600 invalidate the store, set 600 and return true. Local 600 and new 600 return
            // false.
            if (localTimestamp < newTimestamp) {
                if (localTimestamp != 0L) {
                    // Nothing to clear on first use (localTimestamp == 0L)
                    helper.getStore().invalidate();
                }

                PreferenceHelper.setNoticeTimestamp(newTimestamp);
                return true;
            }
            return false;
        }

        @Override
        public MoreMakeupResponse updateCache(MoreMakeupResponse loaded) {
            // Called for its effect, with the result ignored: if the status moved on since the
            // policy check, the store is cleared before the new reply is saved rather than after,
            // so the fresh reply survives.
            isStale();
            loaded = super.updateCache(loaded);
            // Notice info from the stored reply is written to preferences after the cache save.
            PreferenceHelper.saveNoticeInfo(loaded.getNoticeInfo());
            return loaded;
        }

        @Override
        public CachePolicy getCachePolicy() {
            // isStale runs first and records the timestamp. A second policy call therefore falls
            // back to the store's own policy unless the status changed again.
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(isStale() || helper.getStore().getCachePolicy().fetchFromNetwork)
                    .build();
        }

        @Override
        public String toString() {
            return "[GetNoticeDataHandler, key:" + helper.key + "]";
        }
    }

    /**
     * A BaseDataHandler over a named cache helper. It keeps its own typed reference because the
     * base class's helper field is private, and takes the policy from the helper's store.
     */
    public abstract static class CachedDataHandler<Result, NetworkResponse> extends BaseDataHandler<Result, NetworkResponse, CacheProviders.AbstractNamedCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.AbstractNamedCacheHelper<Result, NetworkResponse> provider;

        CachedDataHandler(final CacheProviders.AbstractNamedCacheHelper<Result, NetworkResponse> provider) {
            super(provider);
            this.provider = provider;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return provider.getStore().getCachePolicy();
        }
    }

    /**
     * A BaseDataHandler over a keyed cache. The protected helper gives subclasses its key and
     * store for policies and toString.
     */
    public abstract static class CacheProviderDataHandler<Result extends BaseResponse, NetworkResponse extends BaseResponse> extends BaseDataHandler<Result, NetworkResponse, CacheProviders.AbstractKeyedCache<Result, NetworkResponse>> {
        protected final CacheProviders.AbstractKeyedCache<Result, NetworkResponse> helper;

        CacheProviderDataHandler(final CacheProviders.AbstractKeyedCache<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return helper.getStore().getCachePolicy();
        }
    }

    /**
     * Always fetches and passes replies through. Cache reads fail with a plain RuntimeException
     * rather than CacheMissingException, so checks on the exception type tell the two apart.
     */
    public static final class TransientCacheStrategy<T> extends CacheStrategies.Strategy<T, T> {
        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(true)
                    .build();
        }

        @Override
        public T updateCache(final T loaded) {
            return loaded;
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            return Futures.immediateFailedFuture(new RuntimeException("cache miss"));
        }
    }

    /**
     * Looks up makeup item metadata by guid in SQLite. Its own policy never asks the network, so
     * fresh metadata arrives only when a stored guid is missing and the read fails.
     */
    public static class MakeupItemMetadataDataHandler extends CacheStrategies.Strategy<List<MakeupItemMetadata>, MakeupIdResponse> {
        private final Collection<String> ids;

        public MakeupItemMetadataDataHandler(final Collection<String> ids) {
            this.ids = Checks.notNull(ids);
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(false)
                    .build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            final String language = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            // When the recorded language differs from the current one, the whole metadata table is
            // cleared. The lookups below then find nothing, so any non-empty request misses; an
            // empty id collection still returns an empty hit.
            if (!language.equals(Value.getLanguage())) {
                MakeupMetadataRepository.clear(AppContextHolder.getWritableDatabase());
            }
            List<MakeupItemMetadata> list = new ArrayList<>();
            for (String id : ids) {
                MakeupItemMetadata item = MakeupMetadataRepository.getByGuid(AppContextHolder.getReadableDatabase(), id);
                if (item != null) list.add(item);
            }
            // For example, ids [a, b] with only a stored give 1 ≠ 2, which is a miss. A repeated
            // id that is stored adds its row twice, so the counts still match.
            if (list.size() == ids.size())
                return Futures.immediateFuture(list);
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public List<MakeupItemMetadata> updateCache(MakeupIdResponse loaded) {
            if (loaded == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            List<MakeupItemMetadata> list = loaded.getItems();
            if (CollectionUtils2.isEmpty(list)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            for (MakeupItemMetadata item : list) {
                // Only items with status 0 are stored. Others are still returned in the list but
                // will miss on the next read.
                if (item != null && item.getStatus() == 0) {
                    MakeupMetadataRepository.put(AppContextHolder.getWritableDatabase(), item.getId(), item);
                }
            }
            // The language is recorded only after the rows are written, so a failure above leaves
            // the old language and the next read clears the table again.
            PreferenceHelper.putString("MAKEUP_TEMPLATE_LANGUAGE", Value.getLanguage());
            return list;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Looks up metadata by the numeric ids of tree items inside one database transaction. Results
     * are kept in an instance map and returned in item order.
     */
    public static class MakeupItemTreeDataHandler extends CacheStrategies.Strategy<List<MakeupItemMetadata>, MakeupIdResponse> {
        private final List<MakeupItemTreeManager.Item> items;
        private final List<Long> ids;
        private final Map<Long, MakeupItemMetadata> cachedMetadata;

        MakeupItemTreeDataHandler(final List<MakeupItemTreeManager.Item> items) {
            this.items = items;
            // The id list is built once at construction and is used only in toString.
            this.ids = new ArrayList<>(Collections2.transform(this.items, item -> toId(item)));
            this.cachedMetadata = new HashMap<>();
        }

        private static Long toId(final MakeupItemTreeManager.Item item) {
            return Checks.notNull(item).id;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(false)
                    .build();
        }

        @Override
        public ListenableFuture<List<MakeupItemMetadata>> getFromCache() {
            final String language = PreferenceHelper.getString("MAKEUP_TEMPLATE_LANGUAGE", "");
            // Unlike the guid handler, a language change returns a failure at once after clearing
            // the table.
            if (!language.equals(Value.getLanguage())) {
                MakeupMetadataRepository.clear(AppContextHolder.getWritableDatabase());
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            // Lookups are grouped in one transaction tagged GET_MAKEUP_ITEM. cachedMetadata is an
            // instance field that is never cleared, so entries found by an earlier call stay.
            DbCursorUtils.runInTransaction(AppContextHolder.getReadableDatabase(), () -> loadMetadata(),
                    YMKDbTransaction.Source.GET_MAKEUP_ITEM);

            // Matches items against distinct ids. For example, items with ids [5, 5], both stored,
            // put only one key in the map, giving 1 ≠ 2, which is a miss.
            if (cachedMetadata.size() == items.size()) {
                List<MakeupItemMetadata> list = collectCached();
                Log.d(getClass().getName(), " getFromCache:" + list);
                return Futures.immediateFuture(list);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        private void loadMetadata() {
            for (int i = 0; i < items.size(); ++i) {
                MakeupItemTreeManager.Item item = items.get(i);
                MakeupItemMetadata metadata = MakeupMetadataRepository.getById(AppContextHolder.getReadableDatabase(), item.id);
                if (metadata != null) {
                    cachedMetadata.put(item.id, metadata);
                }
            }
        }

        @Override
        public List<MakeupItemMetadata> updateCache(final MakeupIdResponse loaded) {
            if (loaded == null) {
                throw new RuntimeException("getMakeupItemListResponse is null");
            }
            final List<MakeupItemMetadata> list = loaded.getItems();
            if (CollectionUtils2.isEmpty(list)) {
                throw new RuntimeException("Makeup item metadata list is empty");
            }

            // All rows are written in a single transaction tagged UPDATE_MAKEUP_ITEM. Unlike the
            // guid handler, every non-null item is stored whatever its status.
            DbCursorUtils.runInTransaction(AppContextHolder.getWritableDatabase(), () -> saveAll(list),
                    YMKDbTransaction.Source.UPDATE_MAKEUP_ITEM);

            PreferenceHelper.putString("MAKEUP_TEMPLATE_LANGUAGE", Value.getLanguage());
            return list;
        }

        private static void saveAll(final List<MakeupItemMetadata> list) {
            for (MakeupItemMetadata item : list) {
                if (item != null) {
                    MakeupMetadataRepository.put(AppContextHolder.getWritableDatabase(), item.getId(), item);
                }
            }
        }

        /**
         * Walks items rather than the map, so the output follows the tree's order and repeats an
         * id as often as the items do.
         */
        private List<MakeupItemMetadata> collectCached() {
            List<MakeupItemMetadata> list = new ArrayList<>();
            for (int i = 0; i < items.size(); ++i) {
                final long id = items.get(i).id;
                if (cachedMetadata.containsKey(id)) {
                    list.add(cachedMetadata.get(id));
                }
            }
            return list;
        }

        @Override
        public String toString() {
            return "[GetMKItemMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * Caches makeup categories by id in SQLite. getFromCache fills cachedCategories, and both
     * hasChanged and updateCache rely on that map, so the read must run before the policy and the
     * update for them to see stored versions.
     */
    public static class MakeupCategoryMetadataDataHandler extends CacheStrategies.Strategy<List<MakeupCategory>, CategoryResponse> {
        private final Map<Long, MakeupCategory> cachedCategories = new HashMap<>();
        private final List<MakeupItemTreeManager.Category> categories;
        private final List<Long> ids;

        MakeupCategoryMetadataDataHandler(final List<MakeupItemTreeManager.Category> categories) {
            this.categories = categories;
            this.ids = new ArrayList<>(Collections2.transform(categories, category -> toId(category)));
        }

        private static Long toId(final MakeupItemTreeManager.Category category) {
            return Checks.notNull(category).id;
        }

        @Override
        public ListenableFuture<List<MakeupCategory>> getFromCache() {
            // Uses its own language key, separate from the item metadata's. A mismatch clears both
            // the table and the map before failing.
            final String language = PreferenceHelper.getString("MAKEUP_CATEGORY_LANGUAGE", "");
            if (!language.equals(Value.getLanguage())) {
                MakeupCategoryRepository.clear(AppContextHolder.getWritableDatabase());
                cachedCategories.clear();
                return Futures.immediateFailedFuture(new RuntimeException("language changed"));
            }

            for (int i = 0; i < categories.size(); ++i) {
                MakeupItemTreeManager.Category category = categories.get(i);
                MakeupCategory cached = MakeupCategoryRepository.getById(AppContextHolder.getReadableDatabase(), category.id);
                if (cached != null) {
                    cachedCategories.put(category.id, cached);
                }
            }
            // A hit needs a stored row for every tree category. Otherwise the read misses and the
            // map keeps the rows that were found, for the policy and update to use.
            if (cachedCategories.size() == categories.size()) {
                List<MakeupCategory> list = collectCached();
                Log.d(getClass().getName(), " getFromCache:" + list);
                return Futures.immediateFuture(list);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        private List<MakeupCategory> collectCached() {
            List<MakeupCategory> list = new ArrayList<>();
            for (Long id : ids) {
                if (cachedCategories.containsKey(id)) {
                    list.add(cachedCategories.get(id));
                }
            }
            return list;
        }

        @Override
        public List<MakeupCategory> updateCache(final CategoryResponse loaded) {
            // Both a null reply and an empty category list end the update with an exception before
            // anything is written.
            if (loaded == null || CollectionUtils2.isEmpty(loaded.getCategories())) {
                throw new NullPointerException("getCategoryResponse is null");
            }
            final List<MakeupCategory> list = loaded.getCategories();
            if (CollectionUtils2.isEmpty(list)) {
                throw new RuntimeException("category metadata response is empty");
            }
            for (int i = 0; i < list.size(); ++i) {
                MakeupCategory item = list.get(i);
                if (item != null) {
                    MakeupCategory cached = cachedCategories.get(item.getId());
                    if (cached != null) {
                        // Known categories are updated and flagged as changed when their version
                        // differs from the stored copy, for example stored v3 and reply v4.
                        // Categories not seen in the read are inserted as new rows.
                        item.setChanged(cached.getVersion() != item.getVersion());
                        MakeupCategoryRepository.update(AppContextHolder.getWritableDatabase(), item);
                    } else {
                        MakeupCategoryRepository.insert(AppContextHolder.getWritableDatabase(), item.getId(), item);
                    }
                }
            }

            PreferenceHelper.putString("MAKEUP_CATEGORY_LANGUAGE", Value.getLanguage());
            return list;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(hasChanged())
                    .build();
        }

        private static boolean isSame(MakeupCategory dbItem, MakeupItemTreeManager.Category item) {
            // A category counts as current only when a stored row exists and its version equals
            // the tree's version.
            return dbItem != null && dbItem.getVersion() == item.version;
        }

        private boolean hasChanged() {
            // Returns true at the first tree category that is missing from the map or has a
            // different version. An empty category list returns false, so the network is not
            // asked.
            for (MakeupItemTreeManager.Category item : categories) {
                if (cachedCategories.containsKey(item.id)) {
                    if (!isSame(cachedCategories.get(item.id), item)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return "[GetMKCategoryMetadataHandler, key:" + ids + "]";
        }
    }

    /**
     * A BaseDataHandler over a JSON cache helper that fetches according to the store's daily
     * policy.
     */
    public abstract static class HelperDataHandler<Result extends BaseResponse, NetworkResponse extends BaseResponse>
            extends BaseDataHandler<Result, NetworkResponse, CacheProviders.AbstractJsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.AbstractJsonCacheHelper<Result, NetworkResponse> helper;

        HelperDataHandler(final CacheProviders.AbstractJsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return helper.getStore().getDailyCachePolicy();
        }
    }

    /**
     * A BaseDataHandler over a Gson cache helper that fetches according to the store's timed
     * policy.
     */
    public abstract static class CacheHelperDataHandler<Result, NetworkResponse> extends BaseDataHandler<Result, NetworkResponse, CacheProviders.AbstractGsonCacheHelper<Result, NetworkResponse>> {
        protected final CacheProviders.AbstractGsonCacheHelper<Result, NetworkResponse> helper;

        protected CacheHelperDataHandler(final CacheProviders.AbstractGsonCacheHelper<Result, NetworkResponse> helper) {
            super(helper);
            this.helper = helper;
        }

        @Override
        public CachePolicy getCachePolicy() {
            return helper.getStore().getTimedCachePolicy();
        }
    }

    /**
     * The common read and write for helper-backed handlers. A read succeeds only with a non-null
     * load, and the value handed out after a fetch is whatever the helper's save returns.
     */
    public abstract static class BaseDataHandler<Result, NetworkResponse, HELPER extends CacheProviders.CacheHelper<Result, NetworkResponse>> extends CacheStrategies.Strategy<Result, NetworkResponse> {
        private final HELPER helper;

        BaseDataHandler(final HELPER helper) {
            this.helper = helper;
        }

        @Override
        public final ListenableFuture<Result> getFromCache() {
            try {
                // A throw from load is passed on as the failure, while a null load becomes
                // CacheMissingException.
                final Result result = helper.load();
                if (result != null) {
                    Log.d("DataHandlers", "[" + getClass().getName() + "]getFromCache:" + result);
                    return Futures.immediateFuture(result);
                }
            } catch (Throwable ex) {
                return Futures.immediateFailedFuture(ex);
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public Result updateCache(final NetworkResponse loaded) {
            Log.d("DataHandlers", "[" + getClass().getName() + "]updateCache:" + loaded);
            // The helper's save result, not the raw reply, becomes the value handed out.
            return helper.save(loaded);
        }
    }

    /** Keeps the reply's JSON in an item source, queried again when the source is empty or expired. */
    abstract static class ItemSourceHandler<T extends BaseResponse> extends CacheStrategies.Strategy<T, T> {
        /** Builds the reply from its JSON (the reply type's constructor). */
        interface Parser<T> {
            T parse(String json) throws Exception;
        }

        private final ItemSource source;
        private final Parser<T> parser;

        ItemSourceHandler(final ItemSource source, final Parser<T> parser) {
            this.source = Checks.notNull(source);
            this.parser = parser;
        }

        @Override
        public CachePolicy getCachePolicy() {
            // The item source decides, through needQuery, when to fetch again.
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(source.needQuery())
                    .build();
        }

        @Override
        public ListenableFuture<T> getFromCache() {
            try {
                // Any throw from reading or parsing, including a missing entry, becomes
                // CacheMissingException, and the original cause is dropped.
                return Futures.immediateFuture(parser.parse(source.getCache()));
            } catch (Throwable ex) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public T updateCache(final T loaded) {
            // The reply's JSON is stored before the query time is advanced, so a failed store does
            // not mark the source as fresh.
            source.setCache(loaded.getJson());
            source.updateQueryTime();
            return loaded;
        }
    }

    static final class CategoryHandler extends ItemSourceHandler<CategoryResponse> {
        CategoryHandler(final ItemSource source) {
            // The reply's String constructor serves as the Parser, so a constructor failure shows
            // up as a cache miss.
            super(source, CategoryResponse::new);
        }
    }

    static final class AlbumHandler extends ItemSourceHandler<AlbumResponse> {
        AlbumHandler(final ItemSource source) {
            // The reply's String constructor serves as the parser for the cached JSON.
            super(source, AlbumResponse::new);
        }
    }

    static final class LookHandler extends ItemSourceHandler<LookResponse> {
        LookHandler(final ItemSource source) {
            // The reply's String constructor serves as the parser for the cached JSON.
            super(source, LookResponse::new);
        }
    }

    static final class TemplateListHandler extends ItemSourceHandler<TemplateListResponse> {
        TemplateListHandler(final ItemSource source) {
            // The reply's String constructor serves as the parser for the cached JSON.
            super(source, TemplateListResponse::new);
        }
    }

    /** Keeps a display type's makeup reply in that type's preference cache, fetched again daily. */
    static final class DisplayMakeupHandler extends CacheStrategies.Strategy<DisplayMakeupResponse, DisplayMakeupResponse> {
        private final JsonPreferenceCache cache;

        DisplayMakeupHandler(final MakeupItemTreeManager.DisplayMakeupType type) {
            // Each display type supplies its own preference cache, so replies for different types
            // do not overwrite each other.
            cache = type.getCache();
        }

        @Override
        public CachePolicy getCachePolicy() {
            return cache.getDailyCachePolicy();
        }

        @Override
        public ListenableFuture<DisplayMakeupResponse> getFromCache() {
            try {
                // An empty cache or unparsable JSON ends in the catch and is reported as
                // CacheMissingException.
                return Futures.immediateFuture(new DisplayMakeupResponse(cache.load().toString()));
            } catch (Throwable ex) {
                return Futures.immediateFailedFuture(new CacheMissingException());
            }
        }

        @Override
        public DisplayMakeupResponse updateCache(final DisplayMakeupResponse loaded) {
            cache.save(loaded.toJson());
            return loaded;
        }
    }

    /** A handler over a BaseCache: the network is asked when the cache entry has expired. */
    public abstract static class Handler<Result, NetworkResponse> extends BaseDataHandler<Result, NetworkResponse, CacheProviders.BaseCache<Result, NetworkResponse>> {
        protected final CacheProviders.BaseCache<Result, NetworkResponse> cache;

        protected Handler(final CacheProviders.BaseCache<Result, NetworkResponse> cache) {
            super(cache);
            this.cache = cache;
        }

        public CacheEntry getCacheEntry() {
            // The cache state is read from the source on every call, so the policy follows expiry
            // at the moment it is asked.
            return cache.getSource().getCacheState();
        }

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(getCacheEntry().expired)
                    .build();
        }
    }

    /** The stored metadata of the items: the metadata handler's cache read, failing when one is not stored. */
    public static final class MetadataLoader {
        private final Collection<String> guids;

        public MetadataLoader(final Collection<String> guids) {
            this.guids = guids;
        }

        /**
         * Builds a fresh metadata handler and uses only its read. The language check still
         * applies, so a language change clears the metadata table and this load fails.
         */
        public ListenableFuture<List<MakeupItemMetadata>> load() {
            return new MakeupItemMetadataDataHandler(guids).getFromCache();
        }
    }

    /** The collection list, kept as JSON in ItemSource.TOP_N_MAKEUP_COLLECTION and asked for again when that expires. */
    static final class DefaultConfigHandler extends CacheStrategies.Strategy<CollectionListResponse, CollectionListResponse> {
        private final ItemSource source = ItemSource.TOP_N_MAKEUP_COLLECTION;

        @Override
        public CachePolicy getCachePolicy() {
            return new CachePolicy.Builder()
                    .setFetchFromNetwork(source.needQuery())
                    .build();
        }

        @Override
        public ListenableFuture<CollectionListResponse> getFromCache() {
            try {
                // Both a null result and a parse error are treated as a miss.
                final CollectionListResponse cached = BaseResult.GSON.fromJson(source.getCache(), CollectionListResponse.class);
                if (cached != null) {
                    return Futures.immediateFuture(cached);
                }
            } catch (Throwable ignore) {
                // An unreadable entry counts as missing.
            }
            return Futures.immediateFailedFuture(new CacheMissingException());
        }

        @Override
        public CollectionListResponse updateCache(final CollectionListResponse loaded) {
            // The reply is stored as Gson JSON, the same form getFromCache parses, and the query
            // time is advanced afterwards.
            source.setCache(BaseResult.GSON.toJson(loaded));
            source.updateQueryTime();
            return loaded;
        }
    }
}
