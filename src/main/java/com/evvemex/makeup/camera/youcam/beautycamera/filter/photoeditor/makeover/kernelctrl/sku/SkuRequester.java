/*
 * Runs the network requests that follow the app's status notice and stores their results.
 * fetchSkus receives the notice, updates the new-badge state, then fans out into the generic SKU
 * download, the vendor product list, banners, the SKU-set refresh and the makeup item list, each
 * with its own subscription so their failures are logged or dropped separately. A static
 * AtomicReference stops this class from starting a second generic download while one runs.
 * SkuProductFetcher pages the product preview ids into SkuManager2 and a cached preference,
 * guarded by a static fetching flag that restoreSkuList sets and the fetcher clears.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import android.app.Activity;
import android.text.TextUtils;

import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.BannerRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponseParser;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DisplayMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.VendorsResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ProductItemInfoUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.MakeupImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ProductListHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerPrefs;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.BannerRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.DefaultRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.LongRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.SingleLongRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.SplashActivity;
import com.perfectcorp.model.Model;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.rx.RxActions;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FeatureKeyProvider;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.functions.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Requester for SKU related network tasks, e.g. fetching available SKUs and banners.
 */
public final class SkuRequester {

    /**
     * Package-level entry point that only forwards to requestBanners, which fetchSkus also reaches
     * once a notice arrives.
     */
    static void loadBanners() {
        requestBanners();
    }

    /**
     * Starts the chain from the DefaultRequest notice; if that request fails, handleFetchError
     * only logs it and none of the follow-up requests run.
     */
    public static void fetchSkus(final Activity activity) {
        new DefaultRequest().execute()
                .subscribe(
                        new Consumer<NoticeRequest>() {
                            @Override
                            public void accept(NoticeRequest notice) throws Exception {
                                handleNotice(notice);
                            }
                            public void handleNotice(final NoticeRequest notice) throws Exception {
                                // In video consultation mode the notice is dropped before any
                                // badge, download or list work happens.
                                if (VideoConsultationUtility.isVideoConsultation()) {
                                    return;
                                }

                                // Badge state is updated before the null check below, so it
                                // receives the notice even when it is null.
                                NetworkManager.getInstance().getNewBadgeState().update(notice);
                                // SKU downloads start only after the splash screen has finished;
                                // the product, banner and makeup requests below run either way.
                                if (SplashActivity.isSplashDone()) {
                                    if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
                                        SkuRequester.startGenericDownload(notice);
                                    } else {
                                        // doFinally starts the generic download once the SKU set
                                        // load terminates or is disposed, so the download follows
                                        // that load rather than racing it.
                                        SkuSetUnit.loadAllSkuSets().doFinally(() -> startDownload(notice)).subscribe(RxActions.consumerOf(e -> logSkuSetError(e)));
                                    }
                                }

                                // The vendor list and SKU-set refresh read ids from the notice, so
                                // this whole block, banners included, runs only when a notice
                                // arrived.
                                if (notice != null) {
                                    ProductListHelper.fetchResponses().subscribe(
                                            new Consumer<VendorsResponse>() {
                                                @Override
                                                public void accept(VendorsResponse vendors) throws Exception {
                                                    handleVendors(vendors);
                                                }
                                                public void handleVendors(VendorsResponse vendors) throws Exception {
                                                    ProductListHelper.getInstance().setProducts(vendors.getVendors());
                                                    // When the vendor list is empty, the SKU set named
                                                    // by the notice's query set id is queried instead;
                                                    // the products are stored first either way.
                                                    if (CollectionUtils2.isEmpty(vendors.getVendors())) {
                                                        SkuRequester.querySkuSet(notice.getQuerySetId());
                                                    }
                                                }
                                            },
                                            new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable error) throws Exception {
                                                    handleVendorsError(error);
                                                }
                                                public void handleVendorsError(Throwable error) throws Exception {
                                                    Log.e("SkuRequester", "GetSkuBrandOrderHelper " + error);
                                                }
                                            });
                                    loadBanners();
                                    // Banners and the SKU-set refresh are fired without waiting
                                    // for the vendor response, so the three requests may finish in
                                    // any order.
                                    refreshSkuSet(notice.getRefreshSetId());
                                }

                                // Runs whether or not the notice is null; failures go to an empty
                                // consumer and are dropped.
                                MakeupImageLoader.fetchMakeupItems(MakeupItemTreeManager.DisplayMakeupType.All)
                                        .subscribe(
                                                new Consumer<DisplayMakeupResponse>() {
                                                    @Override
                                                    public void accept(DisplayMakeupResponse response) throws Exception {
                                                        handleMakeupItems(response);
                                                    }
                                                    public void handleMakeupItems(DisplayMakeupResponse response) throws Exception {
                                                        final String HAS_SET_SEEN_KEY = "HAS_SET_SEEN";
                                                        boolean hasSetSeen = PreferenceHelper.getBoolean(HAS_SET_SEEN_KEY, false);
                                                        // The stored flag makes this one-time: the first
                                                        // makeup response while the flag is unset marks the
                                                        // Extras item type as new, and later responses leave
                                                        // the badge alone because the flag is already true.
                                                        if (!hasSetSeen) {
                                                            List<NewBadgeState.BadgeItemType> types = new ArrayList<>();
                                                            types.add(NewBadgeState.BadgeItemType.ExtrasItem);
                                                            NetworkManager.getInstance().getNewBadgeState().updateBadgeTypes(types);
                                                            PreferenceHelper.putBoolean(HAS_SET_SEEN_KEY, true);
                                                        }
                                                    }
                                                },
                                                Functions.emptyConsumer());
                            }

                            private void logSkuSetError(Throwable e) throws Exception {
                                Log.debug("SkuRequester", "Something wrong when querySkuSetListAndInsertToDB", e);
                            }

                            private void startDownload(NoticeRequest notice) throws Exception {
                                SkuRequester.startGenericDownload(notice);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) throws Exception {
                                handleFetchError(error);
                            }
                            public void handleFetchError(Throwable error) throws Exception {
                                Log.e("SkuRequester", "GetStatus#onFailure", error);
                            }
                        });
    }

    /**
     * Holds the generic download currently subscribed; null means none is running.
     * startGenericDownload sets it and the doFinally hook clears it.
     */
    private final static AtomicReference<Observable<SkuResult<String>>> genericSkuDownload = new AtomicReference<>();
    private static void startGenericDownload(final NoticeRequest notice) {
        final boolean statusResultIsNull = notice == null;
        final boolean isPreviewMode = SkuDownloader.ConsoleSkuDownloader.isActive();
        // A non-null reference means an earlier download has not yet finished, so this notice is
        // skipped rather than starting a second one.
        final boolean stillDownloadingSku = genericSkuDownload.get() != null;
        final boolean isVideoConsultationEnabled = VideoConsultationUtility.isVideoConsultation();
        final boolean isConsultationEnabled = QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
        // All five conditions must hold; if any fails, control goes to the debug log below, which
        // prints every flag so the blocking one can be seen.
        if (!statusResultIsNull && !isPreviewMode && !stillDownloadingSku && !isVideoConsultationEnabled && !isConsultationEnabled) {
            Log.debug("SkuManager", "start download generic sku");
            // The download runs at LOW priority with the current feature key as its task id.
            final Observable<SkuResult<String>> result =
                    SkuManager2.getInstance().downloadGenericSkus(
                            notice,
                            new DownloadConfig.DownloadConfigBuilder()
                                    .setTaskId(FeatureKeyProvider.getFeatureKey())
                                    .setPriority(NetworkTaskManager.TaskPriority.LOW)
                                    .build());
            // The get() check above can race with another thread; compareAndSet lets exactly one
            // caller claim the empty slot, and a loser returns without subscribing, leaving its
            // observable unused.
            if (!genericSkuDownload.compareAndSet(null, result)) {
                return;
            }
            // Clearing the reference on termination or disposal, after success and failure alike,
            // is what lets a later notice start a new download.
            result
                    .doFinally(() -> {
                        SkuRequester.onGenericDownloadFinished();
                    })
                    .subscribe(
                            (Consumer<SkuResult<String>>) skuResult -> onGenericDownloadSuccess(skuResult),
                            (Consumer<Throwable>) error -> SkuRequester.onGenericDownloadFailed(error));
        } else {
            Log.debug("SkuManager", "statusResultIsNull = " + statusResultIsNull
                    + " isPreviewMode " + isPreviewMode
                    + " stillDownloadingSku= " + stillDownloadingSku
                    + " isVideoConsultationEnabled= " + isVideoConsultationEnabled
                    + " isConsultationEnabled= " + isConsultationEnabled);
        }
    }

    private static void onGenericDownloadFinished() throws Exception {
        Log.debug("SkuManager", "download generic sku finish");
        genericSkuDownload.set(null);
    }

    /**
     * Success and failure only log; the downloaded result itself is not used here.
     */
    private static void onGenericDownloadSuccess(final SkuResult<String> result) throws Exception {
        Log.debug("SkuManager", "download generic sku success");
    }

    private static void onGenericDownloadFailed(final Throwable error) throws Exception {
        Log.debug("SkuManager", "download generic sku failed", error);
    }

    /**
     * Fire-and-forget: the response is ignored and errors go to an empty consumer, so a failed
     * query leaves no trace.
     */
    private static void querySkuSet(long queryId) {
        new LongRequest(queryId)
                .execute()
                .subscribe(Functions.emptyConsumer(), Functions.emptyConsumer());
    }

    private static void requestBanners() {
        // Asks for the default landing brand banners under a fresh request id.
        final BannerRequest bannerRequest = new BannerRequest(
                BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND,
                Value.newRequestId());
        bannerRequest.execute()
                .subscribe(
                        new Consumer<BannerResponse>() {
                            @Override
                            public void accept(BannerResponse response) throws Exception {
                                handleBanners(response);
                            }
                            public void handleBanners(BannerResponse response) throws Exception {
                                // Keyed by banner group key; if two groups share a key, the later
                                // one in the response replaces the earlier.
                                Map map = new HashMap<>();
                                for (BannerGroup bannerGroup : response.getBannerGroups()) {
                                    // Groups without banners are left out, so the saved JSON holds
                                    // only groups that have something to show.
                                    if (!CollectionUtils2.isEmpty(bannerGroup.getBanners())) {
                                        map.put(bannerGroup.getKey(), bannerGroup.getBanners());
                                    }
                                }
                                // The map is written as one JSON string; a response with no
                                // non-empty groups saves an empty object, {}.
                                BannerPrefs.saveDefaultLandingBrand(BannerRequests.gson.toJson(map));
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable error) throws Exception {
                                handleBannerError(error);
                            }
                            public void handleBannerError(Throwable error) throws Exception {
                                Log.e("SkuRequester", "requestGetBanners " + error);
                            }
                        });
    }

    /**
     * Pages the full list of product preview SKU ids from the server. Each instance collects one
     * pass in skuIds, while the fetching flag and retry budget are static and so shared by every
     * instance.
     */
    public static class SkuProductFetcher {

        private static final String TAG = "RequestProductPreview";

        private static final int MAX_RETRIES = 3;

        /**
         * True while a paged fetch is in progress; restoreSkuList sets it and the fetcher clears
         * it on completion or on any failure.
         */
        private static boolean fetching = false;
        /**
         * Decremented once per page request and given back when the page succeeds; restored in
         * full when the whole list arrives. A failure retries only while this is above zero.
         */
        private static int retriesLeft = MAX_RETRIES;

        /**
         * Collects ids across the pages of one pass; a retry goes through restoreSkuList and
         * builds a new fetcher, so the list starts again from empty.
         */
        private final List<Sku.SkuId> skuIds = new LinkedList<>();

        private void startFetch() {
            fetchPage(0, 100);
        }

        private void fetchPage(final int offset, final int limit) {
            // With every attempt failing from a full budget of 3: 3→2 retry, 2→1 retry, 1→0 no
            // retry, so three attempts run. The budget then stays at 0 until a pass completes, so
            // a later restoreSkuList call makes one attempt (0→-1) with no retry.
            --retriesLeft;

            NetworkProduct.listProductPreviews(offset, limit).done(new PromisedTask.SimpleCallback<NetworkCommon.ListResult<Sku.SkuId>>() {
                protected void handleResult(final NetworkCommon.ListResult<Sku.SkuId> xready) {
                    // A missing response, result list or total size is treated as a failure and
                    // routed through onError with a fixed code, so it takes the same retry path as
                    // a network error.
                    if (xready == null || xready.results == null || xready.totalSize == null) {
                        onError(-2147483644);
                        return;
                    }

                    // Page ids are appended in arrival order and also saved into SkuManager2 at
                    // once, before later pages arrive.
                    skuIds.addAll(xready.results);
                    ++retriesLeft;
                    SkuManager2.getInstance().saveSkus(xready.results);
                    // Advances by the number of ids actually returned rather than by limit. For
                    // totalSize 250: offset 0 returns 100 → 100; offset 100 returns 100 → 200;
                    // offset 200 returns 50 → 250, which is not below 250, so the pass ends.
                    final int nextOffset = offset + xready.results.size();
                    if (nextOffset < xready.totalSize) {
                        fetchPage(nextOffset, 100);
                    } else {
                        // The preference is cleared before the full list is cached as JSON, so the
                        // cache is rebuilt from this pass's ids.
                        ItemSource.skuPreference.clear();
                        ItemSource.skuPreference.setCache(Model.toJson(skuIds));
                        Log.info(TAG, "Done! total size is " + skuIds.size());
                        // A full pass restores the whole retry budget and releases the fetching
                        // guard for the next restoreSkuList call.
                        retriesLeft = MAX_RETRIES;
                        fetching = false;
                    }
                }

                @Override
                protected void onDone(final NetworkCommon.ListResult<Sku.SkuId> xready) {
                    handleResult(xready);
                }

                @Override
                protected void onError(final int errorCode) {
                    // The guard is released before the retry check so the restoreSkuList call just
                    // below is not turned away by its own early return.
                    fetching = false;
                    Log.e(TAG, "query failed with offset=" + offset + " limit=" + limit + " errorCode=" + errorCode);
                    if (retriesLeft > 0) {
                        SkuRequester.restoreSkuList();
                    }
                }
            });
        }

        /**
         * Expires the cached list and clears SkuManager2's product preview ids; it starts no
         * fetch, leaving that to the next restoreSkuList call.
         */
        public static void reset() {
            ItemSource.skuPreference.expire();
            SkuManager2.getInstance().clearProductPreviewIds();
        }
    }

    /**
     * Loads the product preview ids into SkuManager2, from the network when the preference says a
     * query is needed, otherwise from its cached JSON.
     */
    public static void restoreSkuList() {
        // avoid multiple fetch at same time
        if (SkuProductFetcher.fetching) return;
        SkuProductFetcher.fetching = true;

        if (ItemSource.skuPreference.needQuery()) {
            // The fetching flag stays set here; SkuProductFetcher clears it when the pass ends or
            // fails.
            new SkuProductFetcher().startFetch();
        } else {
            // No network work follows in this branch, so the guard is released at once.
            SkuProductFetcher.fetching = false;
            final String skuCache = ItemSource.skuPreference.getCache();
            if (skuCache != null) {
                String cacheString = skuCache;
                // A null or empty cache cannot be parsed into ids, so both cases fall past the
                // return to the expire call below.
                if (!TextUtils.isEmpty(cacheString)) {
                    final List<Sku.SkuId> sourceSkuList = Model.parseList(Sku.SkuId.class, cacheString);
                    // Returning skips the expire below, so a usable cache stays in place.
                    SkuManager2.getInstance().saveSkus(sourceSkuList);
                    return;
                }
            }
            // no usable cached list, mark it to be fetched again
            ItemSource.skuPreference.expire();
        }
    }

    /**
     * Requests the SKU set named by the notice's refresh id; the response body is not read, only
     * its arrival triggers the customer logo download, and errors are dropped.
     */
    private static void refreshSkuSet(final long refreshId) {
        SingleLongRequest req = new SingleLongRequest(refreshId);
        req.execute()
                .subscribe(
                        new Consumer<CustomerResponseParser>() {
                            @Override
                            public void accept(CustomerResponseParser response) throws Exception {
                                handleRefresh(response);
                            }
                            public void handleRefresh(CustomerResponseParser response) throws Exception {
                                // Checked again when the response arrives, since fetchSkus only
                                // checked the mode when the notice came in.
                                if (VideoConsultationUtility.isVideoConsultation()) {
                                    return;
                                }
                                ProductItemInfoUnit.downloadCustomerLogos();
                            }
                        },
                        Functions.emptyConsumer());
    }
}
