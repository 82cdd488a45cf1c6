/*
 * Fetches launcher banner definitions from the server, keeps them as JSON in a current and a next
 * cache slot, downloads each banner image into a per-banner folder, and shows the banners in two
 * linked view pagers that rotate on their own. loadBanners may first wipe an expired cache. It
 * then rebuilds the static bannerList from cached JSON through cacheBannerItems and addBanner.
 * When a slot is empty or due, it starts a network query on a single worker thread, and
 * downloadBanners fetches the images and writes the response into a slot once the first file
 * exists. setupBanners later turns bannerList into the shown list and hands it to setupPagers,
 * whose BannerPagerController schedules page changes. The static state (bannerList, bannerItems,
 * downloadDisposable, the bitmap cache and the racing and ad flags) is shared by all these paths,
 * so loading must run before setup for server banners to appear.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.clflurry.LiveListEvent;
import com.torletro.beautycircle.controller.clflurry.LiveRoomEvent;
import com.torletro.beautycircle.controller.live.player.LivePreviewHelper;
import com.torletro.beautycircle.utility.LiveIntents;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLauncherBannerEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup.BannerRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkLimits;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.RacingModeResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task.DownloadItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper.LaunchFlags;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.BitmapLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ItemSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LowMemoryRestriction;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ScreenUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VersionUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.AdController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad.NativeAdListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner.BannerUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.IterableRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.WeekStarActivity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.CameraFeatures;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.AppVersionInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.perfectcorp.utility.PathUtils;
import com.pf.common.AppContext;
import com.pf.common.android.DebugUtils;
import com.pf.common.cache.NamedLruCache;
import com.pf.common.concurrent.ThreadFactories;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.makeupcam.utility.CameraSupport;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.pf.common.annotation.KeepName;

import org.apache.commons.io.FileUtils;

import w.IndicatorView;

public final class LauncherBannerRequest {
    /**
     * Formats banner end dates for the debug labels in BannerFragment.
     */
    private static final SimpleDateFormat dateFormat;
    /**
     * Serializes and parses BannerResponse JSON for the cache slots; HTML escaping is disabled so
     * characters such as '<' or '=' are written as they are rather than as unicode escapes.
     */
    private static final Gson gson;
    /**
     * Banners built from the current cache slot, read by setupBanners and BannerFragment; it
     * starts holding only the default banner, and clearBannerCache and cacheBannerItems empty it
     * before it is refilled.
     */
    private static final List<Banner> bannerList;
    /**
     * Shared decode settings for every bitmap cache entry.
     */
    static final BitmapFactory.Options decodeOptions;
    /**
     * Single-thread scheduler on which the query flow waits for the banner response, so query
     * flows queue on one thread.
     */
    private static final Scheduler workScheduler;
    /**
     * Sentinel meaning no query flow is running; downloadDisposable is compared to it by identity.
     */
    private static final Disposable emptyDisposable;
    /**
     * Bitmaps keyed either by the two fixed resource keys or by an image file path; entries are
     * decoded on a miss and dropped all at once by clearLiveAndBuiltInBanners.
     */
    private static final NamedLruCache<String> bitmapCache;
    /**
     * Banner groups parsed from the current cache slot or taken from the last response; only the
     * first group is ever read.
     */
    private static List<BannerGroup> bannerItems;
    /**
     * Handle of the running query flow, or emptyDisposable when none runs.
     */
    private static Disposable downloadDisposable;
    /**
     * Last racing-mode flag from the server; when true, setupPagers starts at the loop origin
     * instead of just after the last shown banner.
     */
    private static boolean racingModeEnabled;
    /**
     * True while the ad banner leads the shown list; it stops auto-rotation and the
     * resume-after-last-shown start position.
     */
    private static boolean adBannerEnabled;
    /**
     * Banner id sent with requests in place of the configured test id; when it matches the sole
     * banner in bannerList, loading only downloads that banner.
     */
    private static String testBannerId;
    /**
     * When true, the next clearBannerCache wipes the caches even if they have not expired; the
     * wipe sets it back to false.
     */
    public static boolean forceRefresh;

    static {
        // Both fields start on the same empty handle, so the identity check in loadCachedBanners
        // sees no flow running.
        downloadDisposable = emptyDisposable = Disposables.empty();
        bannerList = new LinkedList<>(Collections.singletonList(Banner.defaultBanner));
        bannerItems = new ArrayList<>();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'(UTC)'");
        decodeOptions = new BitmapFactory.Options();
        // A sample size of 2 keeps every other pixel in each direction, so a 1200x800 file decodes
        // to 600x400, a quarter of the memory.
        decodeOptions.inSampleSize = 2;
        gson = new GsonBuilder().disableHtmlEscaping().create();
        workScheduler = Schedulers.from(Executors.newSingleThreadExecutor(ThreadFactories.create("LauncherBannerRequest")));
        bitmapCache = new NamedLruCache<String>(4096, "LauncherBannerRequest") {
            // Resolves a cache key to a bitmap: the two fixed keys load bundled drawables, and any
            // other key is a file path built by Banner.setupImage from the banner folder and image
            // name. Every result then passes through scaleBitmap.
            protected Bitmap decodeBitmap(String loc) {
                Bitmap bitmap;
                if ("DEFAULT_IMAGE".equals(loc)) {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_DEFAULT_IMAGE");
                    bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.launcher_images, decodeOptions);
                } else if ("BANNER_BACKGROUD".equals(loc)) {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize KEY_BANNER_BACKGROUD");
                    bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), R.drawable.bg_banner_ad, decodeOptions);
                } else {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE create - scaleImageSize BitmapUtilsWrapper");
                    bitmap = BitmapLoader.decodeBitmapSafely(Globals.getInstance(), loc, decodeOptions);
                }
                return scaleBitmap(bitmap);
            }

            @Override
            protected Bitmap create(String loc) {
                return decodeBitmap(loc);
            }

            // Shrinks the bitmap to 80% on screens narrower than 1080 px.
            private Bitmap scaleBitmap(Bitmap bitmap) {
                Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - ScreenUtils.getWidthInPixel(): " + ScreenUtils.getWidthInPixel());
                // Screens at least 1080 px wide keep the decoded size.
                if (ScreenUtils.getWidthInPixel() >= 1080) {
                    return bitmap;
                }
                // Example: on a 720 px wide screen a decoded 600x400 bitmap becomes 480x320; the
                // int cast drops any fractional pixel.
                Bitmap sizeReduceBIG = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.8), (int) (bitmap.getHeight() * 0.8), true);
                // createScaledBitmap can return the same object, so the source is recycled only
                // when a new copy was made, and the returned bitmap is never one recycled here.
                if (sizeReduceBIG != bitmap) {
                    Log.d("FABRIC_94547_TAG", "BITMAP_CACHE scaleImageSize - bitmap.recycle");
                    bitmap.recycle();
                }
                return sizeReduceBIG;
            }
        };
    }

    /**
     * True only for a non-null, non-empty test banner id.
     */
    private static boolean hasTestBannerId() {
        return !TextUtils.isEmpty(testBannerId);
    }

    public static void setTestBannerId(String id) {
        testBannerId = id;
    }

    public static String getTestBannerId() {
        return testBannerId;
    }

    /**
     * Drops the live banner's fragment so the next getLiveFragment builds a new one, and evicts
     * every decoded bitmap so later setupImage calls decode again.
     */
    public static void clearLiveAndBuiltInBanners() {
        Banner.LiveBanner liveBanner = findLiveBanner(bannerList);
        if (liveBanner != null) {
            liveBanner.clearFragment();
        }
        Log.d("FABRIC_94547_TAG", "cleanLiveAndBuiltInBanner - BITMAP_CACHE.evictAll");
        bitmapCache.evictAll();
    }

    /**
     * Entry point for loading: a null callback becomes the no-op one and the low-memory check
     * applies outside consultation mode. Then expired caches are wiped, cached banners are rebuilt
     * and a query may start, and racing mode is queried on the side.
     */
    public static void loadBanners(FutureResultListener<File> resultListener, BannerLoadCallback callback, BannerQueryListener bannerQueryListener) {
        if (callback == null) {
            callback = BannerLoadCallback.EMPTY_CALLBACK;
        }
        // Outside consultation mode, a device under low-memory restriction gets no banners; the
        // callback receives an error and nothing is loaded or queried.
        if (!LaunchFlags.isConsultationMode() && LowMemoryRestriction.isRestricted()) {
            callback.onError(new RuntimeException("Low memory restriction"));
            return;
        }
        // Must run before loadCachedBanners so an expired cache is not parsed into bannerList.
        clearBannerCache();
        loadCachedBanners(resultListener, callback, bannerQueryListener);
        queryRacingMode();
    }

    /**
     * Returns how many banners the server lists in its first group, after the same wipe and
     * rebuild steps as loadBanners. It returns 0 under low memory, on an unparsable cache or
     * without network, and 1 in test mode when the sole banner is the test banner.
     */
    public static Single<Integer> queryBannerDownloadCount() {
        ConsultationModeUnit.log("Test_Log", "start create launcher banner download count single");
        if (!LaunchFlags.isConsultationMode() && LowMemoryRestriction.isRestricted()) {
            ConsultationModeUnit.log("Test_Log", "No banner, return single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log", "start delete cache if necessary");
        clearBannerCache();
        ConsultationModeUnit.log("Test_Log", "finish delete cache if necessary");
        ConsultationModeUnit.log("Test_Log", "start get launcher banner item list");
        // Consultation mode reads and queries its own cache slot and ad unit; the generic launcher
        // slot is used otherwise.
        BannerUtils.BannerAdUnitType bannerAdUnitType = LaunchFlags.isConsultationMode() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;
        ItemSource itemSource = LaunchFlags.isConsultationMode() ? ItemSource.CONSULTATION_LAUNCHER_BANNER : ItemSource.LAUNCHER_BANNER;
        String bannerJson = itemSource.getCache();
        try {
            // Unlike loadCachedBanners, the cache is parsed only while bannerItems is still empty,
            // so an earlier parse or response is reused.
            if (CollectionUtils2.isEmpty((Collection) bannerItems) && !TextUtils.isEmpty(bannerJson)) {
                BannerResponse getBannersResponse = gson.fromJson(bannerJson, BannerResponse.class);
                bannerItems = getBannersResponse.getBannerGroups();
            }
        } catch (Throwable ex) {
            ConsultationModeUnit.log("Test_Log", "failed get launcher banner item list, return single with value 0");
            return Single.just(0);
        }
        if (!CollectionUtils2.isEmpty((Collection) bannerItems)) {
            ConsultationModeUnit.log("Test_Log", "banner item list not empty");
            BannerGroup bannerGroup = bannerItems.get(0);
            // Test mode: when bannerList already holds just the test banner, the count is 1 and
            // nothing is rebuilt or queried.
            if (hasTestBannerId() && bannerList.size() == 1 && testBannerId.equals(bannerList.get(0).getBannerId())) {
                ConsultationModeUnit.log("Test_Log", "banner item list not empty, in test mode, return single with value 1");
                return Single.just(1);
            }
            ConsultationModeUnit.log("Test_Log", "start fetch banner data");
            // Rebuilds bannerList without a result listener; no image download starts here.
            LauncherBannerRequest.cacheBannerItems(bannerGroup, null);
            ConsultationModeUnit.log("Test_Log", "finish fetch banner data");
        }
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            ConsultationModeUnit.log("Test_Log", "no network, return single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log", "start query download count from banner id");
        // The count comes from a fresh request, not from the cache.
        return requestDownloadCount(bannerAdUnitType);
    }

    /**
     * Wipes everything only when forceRefresh is set or the current slot has expired with a known
     * expiry time; a slot with no expiry time is kept unless forced.
     */
    private static void clearBannerCache() {
        ItemSource itemSource = LaunchFlags.isConsultationMode() ? ItemSource.CONSULTATION_LAUNCHER_BANNER : ItemSource.LAUNCHER_BANNER;
        if ((!itemSource.isExpired() || itemSource.getExpireTime() == null) && !forceRefresh) {
            return;
        }
        // Stops a running query so it cannot write its response into the slots being cleared.
        if (downloadDisposable != emptyDisposable) {
            downloadDisposable.dispose();
            downloadDisposable = emptyDisposable;
        }
        forceRefresh = false;
        if (!CollectionUtils2.isEmpty((Collection) bannerItems)) {
            bannerItems.clear();
        }
        // Both the current and the next slot are cleared along with the shown-id history, so
        // rotation starts fresh after the wipe.
        itemSource.clear();
        ItemSource.NEXT_LAUNCHER_BANNER.clear();
        PreferenceHelper.clearShownBannerIds();
        // Each banner cancels its download and deletes its own folders before the whole download
        // root is removed.
        for (Banner banner : bannerList) {
            banner.cancelDownload();
        }
        try {
            // A failed delete is only logged; the wipe continues and bannerList is still emptied.
            FileUtils.deleteDirectory(new File(DownloadFolderHelper.getRootFolderPath()));
        } catch (IOException e) {
            Log.e(LauncherBannerRequest.class.getSimpleName(), "deleteDirectory", e);
        }
        // bannerList is left empty, not reset to the default banner; BannerListBuilder adds the
        // default when nothing is displayable.
        bannerList.clear();
    }

    // Ids of cached banners whose sort order differs from the server's.
    private static List<String> findOutdatedBannerIds(Iterable<Banner> cachedBanners, Collection<BannerRecord> serverResponses) {
        List<String> outdatedBannerIds = new ArrayList<>();
        // An empty or null server list yields no outdated ids, so no banner is forced to refresh.
        if (CollectionUtils2.isEmpty(serverResponses)) {
            return outdatedBannerIds;
        }
        // Default banners are skipped and ids match case-insensitively. Example: cached id b1 with
        // order 2 and server id B1 with order 3 puts b1 in the result, which makes downloadBanners
        // fetch its image again into the temp folder.
        for (Banner banner : cachedBanners) {
            if (banner.isDefault()) {
                continue;
            }

            boolean sortOrderChanged = false;
            for (BannerRecord sb : serverResponses) {
                if (banner.getBannerId().equalsIgnoreCase(sb.getId()) && banner.getSortOrder() != sb.getSortOrder()) {
                    sortOrderChanged = true;
                    break;
                }
            }

            if (sortOrderChanged) {
                outdatedBannerIds.add(banner.getBannerId());
            }
        }
        return outdatedBannerIds;
    }

    /**
     * Wraps the banner request in a Single that waits for it on an io thread and maps the response
     * to a count.
     */
    private static Single<Integer> requestDownloadCount(BannerUtils.BannerAdUnitType bannerAdUnitType) {
        ConsultationModeUnit.log("Test_Log", "send get banner task to network manager");
        ListenableFuture<BannerResponse> task = requestBannerTask(bannerAdUnitType);
        return Single
                .fromFuture(task)
                .subscribeOn(Schedulers.io())
                .map(LauncherBannerRequest::countBannersFromResponse);
    }


    /**
     * Counts banners in the first group only; a null response or no groups gives 0. Example:
     * groups of 4 and 2 banners give 4.
     */
    private static Integer countBannersFromResponse(BannerResponse response) throws Exception {
        ConsultationModeUnit.log("Test_Log", "banner task returned");
        if (response == null) {
            ConsultationModeUnit.log("Test_Log", "banner task return null, return count 0");
            return 0;
        }
        List<BannerGroup> bannerGroups = response.getBannerGroups();
        int count = 0;
        if (!CollectionUtils2.isEmpty((Collection<?>) bannerGroups)) {
            count = bannerGroups.get(0).getBanners().size();
        }
        ConsultationModeUnit.log("Test_Log", "return count from banner task result");
        return count;
    }

    /**
     * Starts the banner fetch on the network task manager and exposes it as a future; the Single's
     * success and failure are copied into the SettableFuture.
     */
    private static ListenableFuture<BannerResponse> requestBannerTask(BannerUtils.BannerAdUnitType bannerAdUnitType) {
        SettableFuture<BannerResponse> result = SettableFuture.create();
        // The test id is this class's own one when set and the configured one otherwise; the brand
        // id is sent only for the consultation ad unit in consultation mode, and an empty string
        // otherwise.
        RequestBuilderHelper.fetchBanners(bannerAdUnitType, TextUtils.isEmpty(LauncherBannerRequest.getTestBannerId()) ? TestConfigHelper.getInstance().getBannerTestId() : LauncherBannerRequest.getTestBannerId(), BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER == bannerAdUnitType && LaunchFlags.isConsultationMode() ? LaunchFlags.getBrandId() : "")
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .subscribe(result::set, result::setException);

        return result;
    }

    /**
     * Turns a banner response into one image download per banner in the first group and collects
     * the files that exist. A null response, no groups, a null first group or no banners yields an
     * error Single instead.
     */
    private static SingleSource<List<File>> downloadBanners(final BannerResponse getBannersResponse,
            final ItemSource itemSource, final ItemSource nextBannerSource, final BannerLoadCallback bannerLoadCallback, final BannerQueryListener bannerQueryListener) {
        if (getBannersResponse == null || CollectionUtils2.isEmpty((Collection<?>) getBannersResponse.getBannerGroups()) || getBannersResponse.getBannerGroups().get(0) == null) {
            return Single.error(new RuntimeException("Invalid getBannersResponse"));
        }

        final List<ListenableFuture<File>> downloadTasks = new ArrayList<>();
        final List<Banner> banners = new ArrayList<>();
        // The banners built here are separate objects from those in bannerList; they share folders
        // through the banner id, so their downloads land where the bannerList banners look.
        final List<BannerRecord> bannerRecords = Collections.unmodifiableList(getBannersResponse.getBannerGroups().get(0).getBanners());
        // Outdated ids are computed against the current bannerList, before the new banners are
        // built.
        final List<String> toReset = findOutdatedBannerIds(bannerList, bannerRecords);
        for (BannerRecord bannerRecord : bannerRecords) {
            final Banner banner = Banner.createBanner(bannerRecord);
            banners.add(banner);
            // A banner whose sort order changed downloads into its temp folder, leaving the old
            // image in place until applyPendingUpdate swaps it.
            downloadTasks.add(banner.fetchImage(null, bannerLoadCallback, toReset.contains(banner.getBannerId())));
        }
        if (CollectionUtils2.isEmpty((Collection<?>) downloadTasks)) {
            return Single.error(new RuntimeException("No downloadTasks"));
        }

        // Completes on the first available file, which triggers the cache update below.
        final PublishSubject<File> publishSubject = PublishSubject.create();

        // The cache is updated once the first banner file is available.
        final Disposable d = publishSubject
                .subscribeOn(Schedulers.io())
                .doOnComplete(() -> onBannerQueryComplete(itemSource, getBannersResponse, bannerQueryListener, nextBannerSource))
                .subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);

        // Each download future becomes a Single; only files that exist pass the filter, and toList
        // gathers them into the final result.
        return Observable.fromIterable(downloadTasks)
                .flatMapSingle(LauncherBannerRequest::futureToSingle)
                .filter(LauncherBannerRequest::isFileAvailable)
                .doOnNext(file -> onBannerFileReady(publishSubject, file))
                .toList()
                .doFinally(() -> onDownloadsFinished(publishSubject, d));
    }

    /**
     * Runs when the subject completes and moves the cache update off the io thread via
     * AppContext.post.
     */
    private static void onBannerQueryComplete(ItemSource itemSource, BannerResponse getBannersResponse, BannerQueryListener bannerQueryListener, ItemSource bannerSource) throws Exception {
        Log.d("LauncherBannerRequest", "[QueryFlow] doOnComplete");
        AppContext.post(() -> updateBannerCache(itemSource, getBannersResponse, bannerQueryListener, bannerSource));
    }

    /**
     * Chooses which slot receives the new response. An empty current slot is filled and the
     * listener hears true; else an empty next slot is filled and it hears false; else, if either
     * slot is due, the next slot is overwritten and the listener hears whether the current one is
     * due; otherwise nothing changes.
     */
    private static void updateBannerCache(ItemSource itemSource, BannerResponse getBannersResponse,
            BannerQueryListener bannerQueryListener, ItemSource bannerSource) {
        if (TextUtils.isEmpty(itemSource.getCache())) {
            Log.d("LauncherBannerRequest", "[QueryFlow] update bannerAdUnitCache due to bannerAdUnitCache is empty");
            itemSource.setCache(gson.toJson(getBannersResponse, BannerResponse.class));
            itemSource.updateQueryTime();
            // Only the current slot feeds bannerItems; a response stored in the next slot waits
            // for resetBanners to promote it.
            bannerItems = getBannersResponse.getBannerGroups();
            bannerQueryListener.onQueryFlagChanged(true);
        } else if (TextUtils.isEmpty(bannerSource.getCache())) {
            Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache due to nextBannerAdUnitCache is empty.");
            bannerSource.setCache(gson.toJson(getBannersResponse, BannerResponse.class));
            bannerSource.updateQueryTime();
            bannerQueryListener.onQueryFlagChanged(false);
        } else if (itemSource.needQuery() || bannerSource.needQuery()) {
            Log.d("LauncherBannerRequest", "[QueryFlow] update nextBannerAdUnitCache, current needQuery:" + itemSource.needQuery() + ", next needQuery:" + bannerSource.needQuery());
            bannerSource.setCache(gson.toJson(getBannersResponse, BannerResponse.class));
            bannerSource.updateQueryTime();
            bannerQueryListener.onQueryFlagChanged(itemSource.needQuery());
        } else {
            Log.d("LauncherBannerRequest", "[QueryFlow] No need update cache");
        }
    }

    /**
     * Blocks on the future's get; a failure of the future becomes this Single's error.
     */
    private static SingleSource<File> futureToSingle(ListenableFuture<File> future) throws Exception {
        return Single.fromFuture(future);
    }

    /**
     * Drops null results and paths that do not exist on disk.
     */
    private static boolean isFileAvailable(File file) throws Exception {
        return file != null && file.exists();
    }

    /**
     * Completing the subject on the first file is what fires onBannerQueryComplete; the
     * hasComplete check keeps later files from signalling again.
     */
    private static void onBannerFileReady(PublishSubject<File> publishSubject, File f) throws Exception {
        if (!publishSubject.hasComplete()) {
            publishSubject.onComplete();
        }
    }

    /**
     * Runs when the download list finishes or is disposed; when no file ever completed the
     * subject, its pending subscription is disposed so no cache update happens.
     */
    private static void onDownloadsFinished(PublishSubject<File> publishSubject, Disposable d) throws Exception {
        if (!publishSubject.hasComplete()) {
            d.dispose();
        }
    }

    /**
     * Asks for the racing-mode setting of the generic launcher ad units and applies it on the main
     * thread; errors are only logged.
     */
    private static void queryRacingMode() {
        IterableRequest request = new IterableRequest(
                BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER.getAdUnitIds());
        request.execute()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((RacingModeResponse x) -> applyRacingMode(x), (Throwable e) -> logRacingModeError(e));
    }

    /**
     * A null result or an empty item list leaves the flag unchanged; only the first item's enabled
     * flag is read.
     */
    private static void applyRacingMode(RacingModeResponse result) throws Exception {
        if (result == null || CollectionUtils2.isEmpty((Collection<?>) result.getItems())) {
            return;
        }
        racingModeEnabled = result.getItems().get(0).isEnabled();
        // On switching into racing mode, every banner now in bannerList is marked as shown and the
        // next slot is cleared, so resetBanners treats the current set as used up.
        if (racingModeEnabled && !PreferenceHelper.isRacingMode()) {
            List<String> bannerIds = new ArrayList<>();
            for (Banner banner : bannerList) {
                bannerIds.add(banner.bannerId);
            }
            PreferenceHelper.addShownBannerIds(Objects.requireNonNull(bannerIds.toArray(new String[0])));
            ItemSource.NEXT_LAUNCHER_BANNER.clear();
        }
        // The stored flag is written every time so the off-to-on check above compares against the
        // latest state.
        PreferenceHelper.setRacingMode(racingModeEnabled);
    }

    private static void logRacingModeError(Throwable e) throws Exception {
        Log.e("LauncherBannerRequest", "getRacingMode " + e);
    }

    /**
     * Rebuilds bannerList from the cached JSON and then, when needed, starts one network query
     * flow that downloads images and refreshes the cache slots.
     */
    private static void loadCachedBanners(
            final FutureResultListener<File> resultListener,
            final BannerLoadCallback bannerLoadCallback,
            final BannerQueryListener bannerQueryListener) {
        ItemSource itemSource = LaunchFlags.isConsultationMode() ? ItemSource.CONSULTATION_LAUNCHER_BANNER : ItemSource.LAUNCHER_BANNER;
        ItemSource nextBannerSource = ItemSource.NEXT_LAUNCHER_BANNER;
        BannerUtils.BannerAdUnitType bannerAdUnitType = LaunchFlags.isConsultationMode() ? BannerUtils.BannerAdUnitType.CONSULTATION_LAUNCHER_BANNER : BannerUtils.BannerAdUnitType.GENERIC_LAUNCHER_BANNER;

        String bannerJson = itemSource.getCache();
        try {
            // A parse failure reports to the callback and returns; no query is started in that
            // case.
            if (!TextUtils.isEmpty(bannerJson)) {
                BannerResponse getBannersResponse = gson.fromJson(bannerJson, BannerResponse.class);
                bannerItems = getBannersResponse.getBannerGroups();
            }
        } catch (Throwable ex) {
            Log.e("LauncherBannerRequest", "[Banner] parse json error", ex);
            bannerLoadCallback.onError(ex);
            return;
        }

        if (!CollectionUtils2.isEmpty((Collection) bannerItems)) {
            BannerGroup bannerGroup = bannerItems.get(0);
            // Test mode: the sole test banner downloads its image directly and the network query
            // is skipped.
            if (hasTestBannerId() && bannerList.size() == 1 && testBannerId.equals(bannerList.get(0).getBannerId())) {
                bannerList.get(0).downloadImage(resultListener, bannerLoadCallback);
                return;
            }
            // bannerList is rebuilt from the first cached group, filtered by date, type, device
            // support and version.
            cacheBannerItems(bannerGroup, resultListener);
        }

        // Only one query runs at a time. endQueryFlow puts emptyDisposable back so the next call
        // can start one.
        if (downloadDisposable != emptyDisposable) {
            Log.d("LauncherBannerRequest", "[QueryFlow] in-progress, skip sendImpl");
            return;
        }
        // Offline, the callback gets an error; the cached banners rebuilt above remain usable.
        if (!YMKNetworkAPI.isNetworkAvailable()) {
            bannerLoadCallback.onError(new RuntimeException("No network"));
            Log.d("LauncherBannerRequest", "[QueryFlow] no network, skip sendImpl");
            return;
        }

        boolean needQuery = itemSource.needQuery();
        // No query when both slots hold data and the current one is not due.
        if (!TextUtils.isEmpty(itemSource.getCache()) && !TextUtils.isEmpty(nextBannerSource.getCache()) && !needQuery) {
            return;
        }

        Log.d("LauncherBannerRequest", "[QueryFlow] begin");
        ListenableFuture<BannerResponse> task = requestBannerTask(bannerAdUnitType);
        // The flow waits on the worker thread for the response, downloads the images, and returns
        // to the main thread for callbacks; doFinally clears downloadDisposable whether the flow
        // succeeds, fails or is disposed.
        downloadDisposable = Single
                .fromFuture(task)
                .subscribeOn(workScheduler)
                .flatMap(getBannersResponse -> onBannerTaskResponse(itemSource, nextBannerSource, bannerLoadCallback, bannerQueryListener,
                        getBannersResponse))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> endQueryFlow())
                .subscribe(files -> onQuerySuccess(
                        bannerLoadCallback,
                        files),
                        throwable -> onQueryError(bannerLoadCallback,
                                throwable));
    }

    /**
     * Logs the response's arrival and continues with downloadBanners.
     */
    private static SingleSource<List<File>> onBannerTaskResponse(ItemSource itemSource, ItemSource nextBannerSource,
            BannerLoadCallback bannerLoadCallback, BannerQueryListener bannerQueryListener,
            BannerResponse getBannersResponse) throws Exception {
        Log.d("LauncherBannerRequest", "[QueryFlow] requestBannerItemAsync complete");
        return downloadBanners(getBannersResponse, itemSource, nextBannerSource, bannerLoadCallback, bannerQueryListener);
    }

    private static void endQueryFlow() throws Exception {
        Log.d("LauncherBannerRequest", "[QueryFlow] end");
        downloadDisposable = emptyDisposable;
    }

    /**
     * The file list is ignored; callers only learn that the flow succeeded.
     */
    private static void onQuerySuccess(BannerLoadCallback bannerLoadCallback, List list) throws Exception {
        Log.d("LauncherBannerRequest", "[QueryFlow] onSuccess");
        bannerLoadCallback.onSuccess();
    }

    private static void onQueryError(BannerLoadCallback bannerLoadCallback, Throwable throwable) throws Exception {
        Log.d("LauncherBannerRequest", "[QueryFlow] onError:" + throwable);
        bannerLoadCallback.onError(throwable);
    }

    /**
     * Replaces bannerList with banners from one group. Entries whose end date has passed are
     * skipped; EVENT, FEATURE and CONSULTATION types are also filtered by their action URL,
     * WEEK_STAR and LIVE types are not, and AD_BANNER and MODEL entries fall to the default branch
     * and are dropped.
     */
    private static void cacheBannerItems(BannerGroup bannerGroup, FutureResultListener<File> resultListener) {
        bannerList.clear();
        final Collection<BannerRecord> bannerInfos = bannerGroup.getBanners();
        for (BannerRecord bannerInfo : bannerInfos) {
            // End dates are compared as epoch milliseconds; an end date one second in the past
            // already drops the banner.
            if (bannerInfo.getEndDate() < System.currentTimeMillis()) {
                Log.d("LauncherBannerRequest", "banner:" + bannerInfo.getId() + " is overdue, no need to show it");
                continue;
            }
            try {
                // valueOf throws IllegalArgumentException for a type name outside the enum; only
                // that entry is skipped, with a log line.
                Type type = Type.valueOf(bannerInfo.getType());
                switch (type) {
                    case EVENT_BANNER:
                    case FEATURE_BANNER:
                    case CONSULTATION_BANNER:
                        addBanner(true, bannerInfo);
                        break;
                    case WEEK_STAR_BANNER:
                        addBanner(false, bannerInfo);
                        break;
                    case LIVE_BANNER:
                        addBanner(false, bannerInfo);
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                Log.e("LauncherBannerRequest", "server return a type that is not define in our enum ");
            }
        }
        // With nothing to show, the shown-id history is cleared so a later banner set starts
        // fresh.
        if (CollectionUtils2.isEmpty((Collection) bannerList)) {
            PreferenceHelper.clearShownBannerIds();
        }
    }

    /**
     * Adds a banner to bannerList unless the device cannot serve it. Required features are split
     * on ';', so Camera;Video requires both a camera and video support; names compare
     * case-insensitively.
     */
    private static void addBanner(boolean filterActionUrl, BannerRecord bannerInfo) {
        boolean filterCamera = false;
        boolean filterVideo = false;
        if (!TextUtils.isEmpty(bannerInfo.getRequiredFeatures())) {
            for (String feature : bannerInfo.getRequiredFeatures().split(";")) {
                if ("Camera".equalsIgnoreCase(feature)) {
                    filterCamera = true;
                } else if ("Video".equalsIgnoreCase(feature)) {
                    filterVideo = true;
                }
            }
        }
        if (filterActionUrl) {
            // With action URL filtering on, a camera or video action adds the same requirement,
            // and an action URL that fails to parse drops the banner.
            switch (ActionUrlHelper.getActionType(bannerInfo.getActionUrl())) {
                case CAMERA:
                    filterCamera = true;
                    break;
                case VIDEO:
                    filterVideo = true;
                    break;
                case PARSE_FAILED:
                    return;
                default:
                    break;
            }
        }
        if (filterCamera && !CameraSupport.isAvailable()) {
            return;
        }
        if (filterVideo && !CameraFeatures.isSupportedDevice()) {
            return;
        }

        final VersionUtils.Version appVersion = VersionUtils.parseVersion(AppVersionInfo.getVersionName());
        final VersionUtils.Version minAppVersion = VersionUtils.parseVersion(bannerInfo.getMinAppVersion());
        final VersionUtils.Version maxAppVersion = VersionUtils.parseVersion(bannerInfo.getMaxAppVersion());
        if (appVersion != VersionUtils.Version.ZERO && minAppVersion != VersionUtils.Version.ZERO && VersionUtils.VERSION_COMPARATOR.compare(appVersion, minAppVersion) > 0) {
            return;
        }
        if (appVersion != VersionUtils.Version.ZERO && maxAppVersion != VersionUtils.Version.ZERO && VersionUtils.VERSION_COMPARATOR.compare(appVersion, maxAppVersion) < 0) {
            return;
        }

        // The subclass is chosen by createBanner from the record type.
        Banner banner = Banner.createBanner(bannerInfo);
        bannerList.add(banner);
    }

    /**
     * Lightweight download item from which per-banner folder paths are derived by name and
     * category; its URI getter throws UnsupportedOperationException.
     */
    private static DownloadItem createBannerImageRequest(final String bannerId) {
        return new DownloadItem() {
            @Override
            public URI getUri() {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getName() {
                return bannerId;
            }

            @Override
            public String getCategory() {
                return "launcher_banner";
            }

            @Override
            public long getTaskId() {
                return 0;
            }
        };
    }

    /**
     * Name of the screen-shape image file, used by week-star banners when passing the image path
     * to the next screen.
     */
    static String getDefaultImageName() {
        return ScreenUtils.isAspectRatio16to9() ? "try_16to9.jpg" : "try_4to3.jpg";
    }

    /**
     * Each banner folder is expected to hold the file matching the screen shape; isImageDownloaded
     * and setupImage look for this name.
     */
    private static String getBannerImageName() {
        return ScreenUtils.isAspectRatio16to9() ? "banner_16to9.jpg" : "banner_4to3.jpg";
    }

    /**
     * Lets each banner swap in a refreshed temp image before the pagers are built; null or empty
     * input does nothing.
     */
    private static void applyPendingUpdates(Collection<Banner> banners) {
        if (CollectionUtils2.isEmpty(banners)) {
            return;
        }
        for (Banner banner : banners) {
            banner.applyPendingUpdate();
        }
    }

    /**
     * Builds both pagers over the same banner list, the secondary one in live mode, and wires page
     * changes to the indicator, the shown-id history, live click handling, the logo and
     * auto-rotation.
     */
    private static BannerPagerController setupPagers(final FragmentActivity activity, Fragment fragment, final List<Banner> banners,
            final ViewPager viewPager,
            final ViewPager secondaryViewPager,
            final IndicatorView indicator) {
        BannerPagerAdapter pagerAdapter = new BannerPagerAdapter(fragment, banners, false);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

        final BannerPagerAdapter secondaryAdapter = new BannerPagerAdapter(fragment, banners, true);
        secondaryViewPager.setAdapter(secondaryAdapter);
        secondaryAdapter.notifyDataSetChanged();

        BannerPagerController bannerPagerController = new BannerPagerController(activity, viewPager, secondaryViewPager, pagerAdapter, secondaryAdapter);

        // Listeners from an earlier setup are removed before new ones are added, so a re-setup
        // does not report each page twice.
        viewPager.clearOnPageChangeListeners();
        secondaryViewPager.clearOnPageChangeListeners();
        // One page is kept on each side, so neighbouring banners are built ahead of a swipe.
        viewPager.setOffscreenPageLimit(1);
        secondaryViewPager.setOffscreenPageLimit(1);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The pager position wraps onto the banner list; with 3 banners, position 31 maps
                // to index 1.
                final int bannerIndex = position % banners.size();
                indicator.setIndex(bannerIndex);
                banners.get(bannerIndex).reportShown();
                PreferenceHelper.addShownBannerIds(new String[]{banners.get(bannerIndex).bannerId});
                // Live click wiring and the logo update require the permission check to pass; the
                // shown report and history update happen either way.
                if (PermissionChecker.of(activity).pass()) {
                    boolean showLiveBanner = banners.get(bannerIndex).getType() == Type.LIVE_BANNER;
                    if (showLiveBanner) {
                        // The live fragment lives in the secondary pager, so its view gets the
                        // click listener; the view is null until that fragment has been created.
                        View liveView = secondaryAdapter.getItem(bannerIndex).getView();
                        if (liveView != null) {
                            liveView.setOnClickListener(banners.get(bannerIndex).createClickListener(activity));
                        }
                    }
                    LauncherBannerRequest.updateLogoVisibility(banners.get(bannerIndex), activity.findViewById(R.id.launcherLogo));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // A drag sends a slip event for the current banner when there is more than
                    // one, and pauses auto-rotation.
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if (banners.size() > 1) {
                            Banner banner = banners.get(viewPager.getCurrentItem() % banners.size());
                            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SLIP);
                            YMKLauncherBannerEvent.BannerStatus bannerStatus = banner.getBannerStatus();
                            if (bannerStatus != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                                builder.setStatus(bannerStatus);
                            }
                            builder.setBanner(banner).send();
                        }
                        bannerPagerController.cancelNextBanner();
                        break;
                    // Idle resumes auto-rotation; any other state, such as settling, pauses it.
                    case ViewPager.SCROLL_STATE_IDLE:
                        bannerPagerController.scheduleNextBanner();
                        Log.d("LauncherBannerRequest", "show next banner called from viewPager's @onPageScrollStateChanged, case: state idle");
                        break;
                    default:
                        bannerPagerController.cancelNextBanner();
                }
            }
        });

        // Several banners enable the indicator and a first jump into the middle of the repeated
        // pages, so the user can also swipe backward.
        if (banners.size() > 1) {
            IndicatorView.bind(indicator, banners.size(), R.drawable.shape_indicator_dot_launcher_banner, R.drawable.shape_indicator_dot_launcher_banner_focus);
            indicator.setDotSpacing(7, TypedValue.COMPLEX_UNIT_DIP);
            indicator.setVisibility(View.VISIBLE);
            final int bannerLoopCount = 10;
            // With 3 banners the start is 30, which maps to index 0, with 30 pages before it and
            // 29 after it in the 60-page adapter.
            final int targetPosition = banners.size() * bannerLoopCount;
            // The jump waits for the first layout and the listener removes itself, so it runs once
            // per setup.
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int position = targetPosition;
                    List<String> finishedBannerList = PreferenceHelper.getShownBannerIds();
                    // Outside racing and ad modes, the start moves just past the last shown
                    // banner. Example: 3 banners with the last shown id at index 1 give position
                    // 32, index 2; an id no longer in the list keeps position 30.
                    if (!CollectionUtils2.isEmpty((Collection) finishedBannerList) && !racingModeEnabled && !adBannerEnabled) {
                        int lastBannerPos = pagerAdapter.findPositionById(finishedBannerList.get(finishedBannerList.size() - 1));
                        if (lastBannerPos >= 0) {
                            position += lastBannerPos + 1;
                        }
                    }

                    viewPager.setCurrentItem(position, false);
                    secondaryViewPager.setCurrentItem(position, false);
                    // The starting banner is recorded as shown, then rotation is scheduled from
                    // it.
                    PreferenceHelper.addShownBannerIds(new String[]{banners.get(position % banners.size()).bannerId});
                    bannerPagerController.scheduleNextBanner();
                    Log.d("LauncherBannerRequest", "show next banner called from @OnGlobalLayoutListener");
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            // A single banner has no indicator or rotation loop; it is reported, its logo state
            // applied and its id recorded here.
            indicator.setVisibility(View.INVISIBLE);
            banners.get(0).reportShown();
            LauncherBannerRequest.updateLogoVisibility(banners.get(0), activity.findViewById(R.id.launcherLogo));
            PreferenceHelper.addShownBannerIds(new String[]{banners.get(0).bannerId});
        }
        return bannerPagerController;
    }

    /**
     * The logo is hidden behind live and ad banners and shown for all others; a missing logo view
     * is ignored.
     */
    private static void updateLogoVisibility(Banner banner, View logo) {
        boolean isLiveBanner = banner.getType() == Type.LIVE_BANNER;
        boolean isTopBanner = banner.getType() == Type.AD_BANNER;
        if (logo != null) {
            logo.setVisibility(isLiveBanner || isTopBanner ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Assembles the shown list from bannerList, numbers it, applies pending image swaps and builds
     * the pagers; without a prior load only the default or ad banner shows.
     */
    public static BannerPagerController setupBanners(FragmentActivity activity, Fragment fragment, ViewPager viewPager, ViewPager secondaryViewPager, IndicatorView indicator,
            NativeAdListener adListener, boolean showTopBannerAd, boolean resetTopBannerAd) {

        List<Banner> toShow = new BannerListBuilder(bannerList, adListener, showTopBannerAd, resetTopBannerAd).assignPositions();
        applyPendingUpdates(toShow);

        return setupPagers(activity, fragment, toShow, viewPager, secondaryViewPager, indicator);
    }

    /**
     * Returns the first live-typed banner or null; createBanner makes a LiveBanner for that type,
     * which makes the cast hold.
     */
    private static Banner.LiveBanner findLiveBanner(Iterable<Banner> banners) {
        for (Banner b : banners) {
            if (b.getType() == Type.LIVE_BANNER) {
                return (Banner.LiveBanner) b;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive id match; null when none matches, which BannerFragment handles as the
     * ad or default banner.
     */
    private static Banner findBannerById(Iterable<Banner> banners, String id) {
        for (Banner b : banners) {
            if (b.getBannerId().equals(id)) {
                return b;
            }
        }
        return null;
    }

    /**
     * True when every banner id is in the shown-id history; an empty list yields true.
     */
    private static boolean areAllBannersShown(List<Banner> banners) {
        List<String> shownBannerIds = PreferenceHelper.getShownBannerIds();
        boolean allShown = true;
        for (Banner banner : banners) {
            allShown &= shownBannerIds.contains(banner.bannerId);
        }
        return allShown;
    }

    /**
     * Moves to a new banner set only when the current slot is due or every shown banner has been
     * seen. A waiting next slot is promoted to current and the history cleared, taking effect on
     * the next load that parses it into the emptied bannerItems; without one, a new load starts.
     */
    public static void resetBanners(BannerPagerController bannerPagerController) {
        if (!ItemSource.LAUNCHER_BANNER.needQuery() && !areAllBannersShown(bannerPagerController.pagerAdapter.banners)) {
            return;
        }
        if (!TextUtils.isEmpty(ItemSource.NEXT_LAUNCHER_BANNER.getCache())) {
            Log.d("LauncherBannerRequest", "[resetBanners] replace by next");
            ItemSource.LAUNCHER_BANNER.setCache(ItemSource.NEXT_LAUNCHER_BANNER.getCache());
            bannerItems.clear();
            ItemSource.NEXT_LAUNCHER_BANNER.clear();
            PreferenceHelper.clearShownBannerIds();
        } else {
            Log.d("LauncherBannerRequest", "[resetBanners] request next");
            loadBanners(null, BannerLoadCallback.EMPTY_CALLBACK, BannerQueryListener.EMPTY_LISTENER);
        }
    }

    /**
     * Drives auto-rotation for a pair of pagers: it posts a delayed runnable on the main thread
     * that advances both pagers together, and tears the pair down on destroy.
     */
    public static class BannerPagerController {
        private final Activity activity;
        private final ViewPager viewPager;
        private final ViewPager secondaryViewPager;
        private final BannerPagerAdapter pagerAdapter;
        private final BannerPagerAdapter secondaryAdapter;
        private final Runnable showNextPageRunnable = new Runnable() {
            @Override
            public void run() {
                // No rotation without permission, without an adapter, or with a single page.
                if (!PermissionChecker.of(activity).pass() || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 1) {
                    return;
                }

                // At the last page both pagers jump back to size*10 without animation. Example: 3
                // banners, 60 pages; at page 59 the jump goes to 30, index 0, which follows index
                // 2.
                if (pagerAdapter.getCount() - 1 <= viewPager.getCurrentItem()) {
                    int position = pagerAdapter.banners.size() * 10;
                    viewPager.setCurrentItem(position, false);
                    secondaryViewPager.setCurrentItem(position, false);
                } else if (viewPager.isShown()) {
                    int position = viewPager.getCurrentItem() + 1;
                    viewPager.setCurrentItem(position, false);
                    secondaryViewPager.setCurrentItem(position, false);
                }

                // Rescheduling reads the period of the new current banner, so each banner can stay
                // for its own time.
                scheduleNextBanner();
                Log.d("LauncherBannerRequest", "show next banner called from ViewPagerCtrl.showNextPageRunnable");
            }
        };

        private BannerPagerController(Activity activity, ViewPager viewPager, ViewPager secondaryViewPager, BannerPagerAdapter bannerPagerAdapter, BannerPagerAdapter secondaryBannerPagerAdapter) {
            this.activity = activity;
            this.viewPager = viewPager;
            this.secondaryViewPager = secondaryViewPager;
            this.pagerAdapter = bannerPagerAdapter;
            this.secondaryAdapter = secondaryBannerPagerAdapter;
        }

        /**
         * An ad-led list never rotates. Otherwise the current banner's period decides; a zero or
         * negative period, as the default banner has, posts nothing and leaves any earlier post in
         * place.
         */
        void scheduleNextBanner() {
            if (LauncherBannerRequest.adBannerEnabled) {
                cancelNextBanner();
                return;
            }
            long rotatePeriod = pagerAdapter.getRotatePeriodAt(viewPager.getCurrentItem());
            if (rotatePeriod > 0) {
                cancelNextBanner();
                Globals.postToMainThreadDelayed(showNextPageRunnable, rotatePeriod);
                Log.v("LauncherBannerRequest", "Show next banner. RotatePeriod: " + rotatePeriod + ". Pager index: " + viewPager.getCurrentItem());
            }
        }

        public void cancelNextBanner() {
            Globals.removeMainThreadCallback(showNextPageRunnable);
        }

        /**
         * Stops rotation, removes cached live fragments from both adapters, and detaches page
         * listeners; the adapters stay set on the pagers.
         */
        public void destroy() {
            cancelNextBanner();
            pagerAdapter.clearFragments();
            secondaryAdapter.clearFragments();
            viewPager.clearOnPageChangeListeners();
            secondaryViewPager.clearOnPageChangeListeners();
        }

        /**
         * Reports the current page's banner as shown, only when the permission check passes.
         */
        public void reportCurrentBannerShown() {
            if (PermissionChecker.of(activity).pass()
                    && pagerAdapter != null && viewPager != null) {
                pagerAdapter.reportBannerShown(viewPager.getCurrentItem());
            }
        }
    }

    /**
     * Page fragment that shows one banner image, looked up by id in the static bannerList when its
     * view is created.
     */
    public static class BannerFragment extends Fragment {
        private static final String ARG_BANNER_ID = "BannerFragment_ARG_BANNER_ID";
        private ImageView bannerImage;
        private String bannerId;

        /**
         * Only the id goes into the arguments, so a recreated fragment finds its banner again
         * through bannerList.
         */
        public static Fragment newInstance(String bannerId) {
            Fragment f = new BannerFragment();
            Bundle args = new Bundle();
            args.putString(ARG_BANNER_ID, bannerId);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_launcher_banner, container, false);
            bannerImage = (ImageView) view.findViewById(R.id.banner_image);
            if (getArguments() != null) {
                bannerId = getArguments().getString(ARG_BANNER_ID);
            }
            // A missing id falls back to the default banner's id.
            if (TextUtils.isEmpty(bannerId)) {
                bannerId = Banner.defaultBanner.getBannerId();
            }
            // The ad banner is never in bannerList, so its id reaches the else branch below; any
            // other unknown id gets the default image.
            Banner banner = findBannerById(LauncherBannerRequest.bannerList, bannerId);
            if (banner != null) {
                Log.v(BannerFragment.class.getSimpleName(), "[BannerFragment] onCreateView banner:" + banner.getBannerId());
                banner.setupImage(getActivity(), bannerImage, null);
            } else {
                if (bannerId.equals(Banner.adBanner.getBannerId())) {
                    // The ad banner needs the inflated root to find its native ad container; the
                    // background image is set after binding and replaces the default image that
                    // binding sets when no ad is ready.
                    Banner.adBanner.setupImage(getActivity(), bannerImage, view);
                    Banner.setAdBackgroundImage(bannerImage);
                } else {
                    Banner.setDefaultImage(bannerImage);
                }
            }
            // Debug builds label the page with its id and end date; any failure there is ignored.
            boolean isDebug = DebugUtils.isDebug();
            if (isDebug && banner != null) {
                ViewGroup bannerDebugArea = (ViewGroup) view.findViewById(R.id.launcher_banner_debug_area);
                try {
                    ((TextView) bannerDebugArea.findViewById(R.id.launcher_banner_debug_id)).setText("id: " + bannerId);
                    ((TextView) bannerDebugArea.findViewById(R.id.launcher_banner_debug_enddate)).setText("endDate: " + dateFormat.format(new Date(banner.getEndDate())));
                } catch (Throwable e) {
                    // pass
                }
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Drops the image view's reference to the cached bitmap when the view goes away.
            bannerImage.setImageDrawable(null);
            Log.v(BannerFragment.class.getSimpleName(), "[BannerFragment] onDestroyView banner:" + bannerId);
        }
    }

    /**
     * Pager adapter that repeats the banner list and maps every page position back to a banner
     * with a modulo. In live mode, each live banner gets one cached fragment per banner index that
     * is kept rather than destroyed.
     */
    private static class BannerPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Banner> banners;
        private final FragmentManager fragmentManager;
        private final Map<Integer, Fragment> fragmentCache = new ConcurrentHashMap<>();
        private final boolean liveMode;

        BannerPagerAdapter(Fragment fragment, final Collection<Banner> banners, boolean liveMode) {
            super(fragment.getChildFragmentManager());
            // An immutable copy, so later changes to the builder's list cannot shift positions.
            this.banners = ImmutableList.copyOf(banners);
            this.fragmentManager = fragment.getChildFragmentManager();
            this.liveMode = liveMode;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions fold onto banner indexes, so fragmentCache keys range from 0 to size-1.
            position = toBannerIndex(position);
            if (isLiveBannerAt(position)) {
                if (fragmentCache.containsKey(position)) {
                    return fragmentCache.get(position);
                } else {
                    // The live fragment is created once per index and reused for every repeated
                    // page of that banner.
                    Banner.LiveBanner liveBanner = (Banner.LiveBanner) banners.get(position);
                    Fragment fragment = liveBanner.getLiveFragment();
                    fragmentCache.put(position, fragment);
                    return fragment;
                }
            } else {
                // Non-live banners get a new fragment per page, which finds its banner by id.
                return banners.get(position).createFragment();
            }
        }

        private int toBannerIndex(int position) {
            return position % banners.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page.
            return PagerAdapter.POSITION_NONE;
        }

        // Several banners are repeated so the pager can keep scrolling.
        @Override
        public int getCount() {
            // Example: 3 banners give 60 pages; a single banner gives 1 page and cannot be swiped.
            return banners.size() != 1 ? banners.size() * 20 : 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cached live fragment is returned as is, so the base adapter does not add another
            // instance of it.
            if (isLiveBannerAt(position) && fragmentCache.containsKey(toBannerIndex(position))) {
                return Objects.requireNonNull(fragmentCache.get(toBannerIndex(position)));
            }
            return super.instantiateItem(container, position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Live fragments are not destroyed on scroll; clearFragments removes them.
            if (!isLiveBannerAt(position)) {
                super.destroyItem(container, position, object);
            }
        }

        /**
         * Removes every cached live fragment at once, even after state has been saved, then
         * empties the cache.
         */
        void clearFragments() {
            for (Fragment fragment : fragmentCache.values()) {
                fragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            fragmentCache.clear();
        }

        /**
         * Rotation period of the banner at a pager position; position 31 with 3 banners reads
         * index 1.
         */
        long getRotatePeriodAt(int position) {
            return banners.get(toBannerIndex(position)).getRotatePeriod();
        }

        private boolean isLiveBannerAt(int position) {
            return liveMode && banners.get(toBannerIndex(position)).getType() == Type.LIVE_BANNER;
        }

        /**
         * Returns an index in the banner list, not a pager position, or -1 when absent; ids
         * compare case-insensitively.
         */
        int findPositionById(String id) {
            for (Banner b : banners) {
                if (b.bannerId.equalsIgnoreCase(id)) {
                    return banners.indexOf(b);
                }
            }
            return -1;
        }

        /**
         * Negative positions are ignored; otherwise a show event is sent for the banner at that
         * page, with its live status added unless it is NOT_LIVE.
         */
        void reportBannerShown(int position) {
            if (position < 0) {
                return;
            }
            if (toBannerIndex(position) >= banners.size()) {
                return;
            }
            Banner banner = banners.get(toBannerIndex(position));
            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)
                    .setBannerId(banner.getBannerId());
            YMKLauncherBannerEvent.BannerStatus bannerStatus = banner.getBannerStatus();
            if (bannerStatus != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(bannerStatus);
            }
            builder.setBanner(banner).send();
        }
    }

    /**
     * Builds the list of banners to show and numbers them.
     */
    private static class BannerListBuilder {
        final List<Banner> banners;

        BannerListBuilder(List<Banner> builtInBanners, final NativeAdListener adListener, boolean showTopBannerAd, boolean resetTopBannerAd) {
            this.banners = buildBannerList(builtInBanners, adListener, showTopBannerAd, resetTopBannerAd);
        }

        /**
         * Positions are 1-based and each banner also gets the total. Example: 3 banners get (1,3),
         * (2,3) and (3,3); the values are written onto the shared banner objects.
         */
        public List<Banner> assignPositions() {
            int count = 0;
            while (count < banners.size()) {
                Banner b = banners.get(count);
                count++;
                b.setPosition(count, banners.size());
            }
            return banners;
        }

        /**
         * The ad banner, when requested, goes first and sets adBannerEnabled; each displayable
         * banner follows in order; the default banner is added when the list would otherwise be
         * empty, so the result always holds at least one banner.
         */
        private static List<Banner> buildBannerList(Iterable<Banner> serverBanners,
                NativeAdListener adListener, boolean showTopBannerAd, boolean resetTopBannerAd) {
            final List<Banner> banners = new LinkedList<>();
            if (showTopBannerAd) {
                // A reset clears the ad banner's cache and the stored ad unit state before it is
                // attached again.
                if (resetTopBannerAd) {
                    Banner.adBanner.resetAdCache();
                    PreferenceHelper.resetAdUnit("ymk_android_launcher_banner_ad2");
                }
                Banner.adBanner.onAdAttached(adListener);
                banners.add(Banner.adBanner);
                LauncherBannerRequest.adBannerEnabled = true;
            } else {
                LauncherBannerRequest.adBannerEnabled = false;
            }
            for (Banner b : serverBanners) {
                if (b.isDisplayable()) {
                    banners.add(b);
                }
            }

            if (banners.isEmpty()) {
                Log.d("LauncherBannerRequest", "available banner is empty, use default banner");
                banners.add(Banner.defaultBanner);
            }
            return banners;
        }
    }

    /**
     * One banner: its server fields, its folder on disk and its download state. Subclasses and the
     * two static instances change how images, clicks, fragments and status are handled.
     */
    public static class Banner {
        /**
         * Placeholder shown when nothing else is displayable; it is marked default, never rotates,
         * uses the bundled image and never downloads.
         */
        static final Banner defaultBanner = new Banner("", "", Type.MODEL, "feature_model_1") {
            @Override
            boolean isDisplayable() {
                return true;
            }

            @Override
            public long getRotatePeriod() {
                return 0;
            }

            @Override
            boolean setupImage(Activity activity, ImageView imageView, View parent) {
                setDefaultImage(imageView);
                return true;
            }

            @Override
            void downloadImage(FutureResultListener<File> resultListener, BannerLoadCallback bannerLoadCallback) {
                // Do nothing
            }

            @Override
            void cancelDownload() {
                // Do nothing
            }
        };

        /**
         * Banner for a native ad, with id ad; it stays outside bannerList and binds the ad into
         * the page instead of showing a downloaded image.
         */
        public static final Banner adBanner = new Banner(Type.AD_BANNER, "ad") {
            private ViewGroup adContainer;
            private ImageView imageView;
            private Activity activity;
            private NativeAdListener adListener;
            private boolean listenerRegistered;
            private boolean bindStarted;

            @Override
            void reportShown() {
                AdConfig.AdInfo adInfo = AdController
                        .getAdInfo("ymk_android_launcher_banner_ad2");
                // The show event names either the native unit id or the plain unit id, chosen by
                // the ad info type.
                String adScenario = adInfo.type == 26 ? adInfo.nativeUnitId : adInfo.unitId;
                new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)
                        .setAdId(adScenario)
                        .setBannerId(bannerId)
                        .setBanner(this)
                        .send();
            }

            @Override
            boolean setupImage(Activity activity, ImageView imageView, View container) {
                this.activity = activity;
                this.imageView = imageView;
                this.adContainer = (ViewGroup) container.findViewById(R.id.background_native_ad_container);
                bindAdContainer(adContainer);
                return true;
            }

            @Override
            void onAdAttached(NativeAdListener adListener) {
                this.adListener = adListener;
            }

            // With a ready native ad, the ad is bound into the container and given the listener,
            // and one further ad load starts per banner instance; without a ready ad the default
            // image is shown.
            private void bindAdContainer(final ViewGroup container) {
                bindStarted = true;
                AdController adReceiver = AdController.getInstance(activity);
                if (adReceiver != null && adReceiver.getNativeAd() != null && adReceiver.getNativeAd().isReady()) {
                    adReceiver.bindView(container, R.id.native_ad_image);
                    adReceiver.setAdListener(adListener);
                    if (!listenerRegistered) {
                        listenerRegistered = true;
                        adReceiver.loadAd(new AdConfig.AdLoadListener() {
                        }, AdConfig.getLoadOptions(), activity);
                    }
                } else {
                    setDefaultImage(imageView);
                }
            }

            @Override
            boolean isDisplayable() {
                return true;
            }
        };
        /**
         * Server id; it also names the banner's folders and its entry in the shown-id history.
         */
        final String bannerId;
        /**
         * Folder for this banner's image, derived from its id; the temp folder is this path with a
         * _temp suffix.
         */
        final String localDir;
        /**
         * Server sort order, compared by findOutdatedBannerIds to detect changed banners.
         */
        private final long sortOrder;
        /**
         * Milliseconds the banner stays before auto-rotation moves on.
         */
        private final long rotatePeriod;
        private final String actionUrl;
        private final String imageUrl;
        /**
         * Epoch milliseconds after which cacheBannerItems drops the banner.
         */
        private final long endDate;
        private final boolean isDefault;
        private final Type type;
        /**
         * Set from the start of a download until its finally step; it keeps a second download of
         * the same banner from starting.
         */
        private boolean isDownloading;
        private SettableFuture<File> downloadFuture;
        private DownloadTask downloadCall;
        /**
         * 1-based place in the shown list and the list size, set by BannerListBuilder.
         */
        private int position;
        private int count;

        /**
         * Builds a banner from a server record; the folder path comes from the id, and
         * Type.valueOf throws for an unknown type name.
         */
        private Banner(BannerRecord bannerRecord) {
            this.bannerId = bannerRecord.getId();
            this.imageUrl = bannerRecord.getImageUrl();
            this.actionUrl = bannerRecord.getActionUrl();
            this.localDir = DownloadFolderHelper.getFolderPath(LauncherBannerRequest.createBannerImageRequest(this.bannerId));
            this.type = Type.valueOf(bannerRecord.getType());
            this.sortOrder = bannerRecord.getSortOrder();
            this.isDefault = false;
            this.rotatePeriod = bannerRecord.getRotationMs();
            this.endDate = bannerRecord.getEndDate();
        }

        /**
         * Builds a non-default banner with no image or action URL, used for the ad banner.
         */
        private Banner(Type type, String bannerId) {
            this.bannerId = bannerId;
            this.imageUrl = "";
            this.actionUrl = "";
            this.localDir = DownloadFolderHelper.getFolderPath(LauncherBannerRequest.createBannerImageRequest(this.bannerId));
            this.type = type;
            this.sortOrder = 0;
            this.isDefault = false;
            this.rotatePeriod = 0;
            this.endDate = 0;
        }

        /**
         * Builds the default banner; only this constructor sets isDefault.
         */
        private Banner(String imageUrl, String actionUrl, Type type, String id) {
            this.bannerId = id;
            this.imageUrl = imageUrl;
            this.actionUrl = actionUrl;
            this.localDir = DownloadFolderHelper.getFolderPath(LauncherBannerRequest.createBannerImageRequest(this.bannerId));
            this.type = type;
            this.sortOrder = 0;
            this.isDefault = true;
            this.rotatePeriod = 0;
            this.endDate = 0;
        }

        /**
         * Picks the subclass by type: live and week-star records get their own click and fragment
         * handling, and every other type a plain Banner.
         */
        public static Banner createBanner(BannerRecord bannerRecord) {
            Type type = Type.valueOf(bannerRecord.getType());
            switch (type) {
                case LIVE_BANNER:
                    return new LiveBanner(bannerRecord);
                case WEEK_STAR_BANNER:
                    return new WeekStarBanner(bannerRecord);
                case CONSULTATION_BANNER:
                case EVENT_BANNER:
                case FEATURE_BANNER:
                default:
                    return new Banner(bannerRecord);
            }
        }

        public long getEndDate() {
            return endDate;
        }

        String getLocalDir() {
            return localDir;
        }

        public Type getType() {
            return type;
        }

        public String getBannerId() {
            return bannerId;
        }

        public long getSortOrder() {
            return sortOrder;
        }

        boolean isDefault() {
            return isDefault;
        }

        /**
         * A server banner is displayable only once its image file exists; the static instances
         * override this.
         */
        boolean isDisplayable() {
            return isImageDownloaded();
        }

        public long getRotatePeriod() {
            return rotatePeriod;
        }

        /**
         * Plain banners report NOT_LIVE, which the event builders leave out.
         */
        YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
            return YMKLauncherBannerEvent.BannerStatus.NOT_LIVE;
        }

        void reportShown() {
            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.SHOW)
                    .setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus bannerStatus = getBannerStatus();
            if (bannerStatus != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(bannerStatus);
            }
            builder.setBanner(this).send();
        }

        /**
         * Returns false and shows the default image when the file is missing. Otherwise the click
         * listener is set and the image is read from the bitmap cache under its full path; a
         * decode failure also falls back to the default image but still returns true.
         */
        boolean setupImage(final Activity activity, final ImageView view, View parent) {
            if (!isImageDownloaded()) {
                setDefaultImage(view);
                return false;
            }
            view.setOnClickListener(createClickListener(activity));

            try {
                Bitmap b = LauncherBannerRequest.bitmapCache.get(PathUtils.join(getLocalDir(), getBannerImageName()));
                if (b.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setupImage - bitmap isRecycled");
                }
                view.setImageBitmap(b);
            } catch (Throwable e) {
                setDefaultImage(view);
            }
            return true;
        }

        /**
         * Clears the click listener too, so the placeholder does not open an earlier banner's
         * action.
         */
        static void setDefaultImage(ImageView view) {
            view.setOnClickListener(null);
            try {
                Bitmap b = LauncherBannerRequest.bitmapCache.get("DEFAULT_IMAGE");
                if (b.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setDefaultImage - bitmap isRecycled");
                }
                view.setImageBitmap(b);
            } catch (Throwable e) {
                view.setImageDrawable(null);
            }
        }

        /**
         * Same fallback pattern with the ad background drawable; a failure leaves the view empty.
         */
        static void setAdBackgroundImage(ImageView view) {
            view.setOnClickListener(null);
            try {
                Bitmap b = LauncherBannerRequest.bitmapCache.get("BANNER_BACKGROUD");
                if (b.isRecycled()) {
                    Log.d("FABRIC_94547_TAG", "setTopBannerAdBackgroundImage - bitmap isRecycled");
                }
                view.setImageBitmap(b);
            } catch (Throwable e) {
                view.setImageDrawable(null);
            }
        }

        /**
         * No-op hooks that only the ad banner overrides.
         */
        void onAdAttached(NativeAdListener adListener) {
            // Do nothing
        }

        void resetAdCache() {
            // Do nothing
        }

        /**
         * Cancels the future without interrupting, stops the network task, then deletes both the
         * banner and temp folders.
         */
        void cancelDownload() {
            if (downloadFuture != null) {
                downloadFuture.cancel(false);
            }
            if (downloadCall != null) {
                downloadCall.cancel();
            }
            deleteCacheFiles();
        }

        /**
         * Delete failures are logged and not rethrown.
         */
        final void deleteCacheFiles() {
            try {
                FileUtils.deleteDirectory(getBannerDir());
                FileUtils.deleteDirectory(getTempDir());
            } catch (IOException e) {
                Log.e(LauncherBannerRequest.class.getSimpleName(), "deleteDirectory", e);
            }
        }

        /**
         * A banner counts as downloaded when its folder holds the image for the current screen
         * shape.
         */
        private boolean isImageDownloaded() {
            return new File(getLocalDir(), getBannerImageName()).exists();
        }

        /**
         * Starts one download into downloadDir and returns its future, which completes with the
         * folder rather than the file. A download file that cannot be created returns a failed
         * future and starts nothing.
         */
        private ListenableFuture<File> startImageDownload(final FutureResultListener<File> fileFutureResultListener, final BannerLoadCallback bannerLoadCallback, File downloadDir) {
            downloadFuture = SettableFuture.create();
            File downloadFile = DownloadFolderHelper
                    .createDownloadFile(DownloadFolderHelper.getCacheFolder(LauncherBannerRequest.createBannerImageRequest(this.bannerId)), URI.create(this.imageUrl));
            if (downloadFile == null) {
                return Futures.immediateFailedFuture(new IOException("Create download file failed"));
            }
            Log.d("LauncherBannerRequest", "[Banner] [DownloadTask] start download image: " + imageUrl);
            downloadCall = new FileDownloadRequest()
                    .setUri(URI.create(imageUrl))
                    .setFile(downloadFile)
                    .setRetryLimit(NetworkLimits.getRetryLimit())
                    .setDestination(downloadDir)
                    .submit(NetworkTaskManagerProvider.getTaskManager());
            // Marked after submit; the finally step clears it along with the future and task
            // handles.
            isDownloading = true;
            // The returned future is captured here because the finally step sets the field to
            // null.
            final SettableFuture<File> future = downloadFuture;
            // Results switch to the main thread; success and failure settle the future and notify
            // the listener before the finally step resets the state.
            downloadCall.toSingle()
                    .map(event -> onDownloadFinished(downloadDir, event))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> onDownloadAborted(fileFutureResultListener))
                    .subscribe(file -> onDownloadSuccess(bannerLoadCallback, fileFutureResultListener, file),
                            error -> onDownloadFailure(fileFutureResultListener, error));
            return future;
        }

        /**
         * Maps the completion event to the destination folder, which becomes the future's value.
         */
        private File onDownloadFinished(File downloadDir, DownloadCompleteEvent downloadCompleteEvent) throws Exception {
            Log.d("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);
            return downloadDir;
        }

        /**
         * Runs after success, failure or disposal: tells the listener it completed and clears the
         * download state so the banner can download again.
         */
        private void onDownloadAborted(FutureResultListener<File> fileFutureResultListener) throws Exception {
            if (fileFutureResultListener != null) {
                fileFutureResultListener.onComplete();
            }
            isDownloading = false;
            downloadFuture = null;
            downloadCall = null;
        }

        /**
         * Settles the future with the folder and tells the load callback one banner finished.
         */
        private void onDownloadSuccess(BannerLoadCallback bannerLoadCallback, FutureResultListener<File> fileFutureResultListener, File file) throws Exception {
            downloadFuture.set(file);
            bannerLoadCallback.onBannerDownloaded();
            if (fileFutureResultListener != null) {
                fileFutureResultListener.onSuccess(file);
            }
        }

        private void onDownloadFailure(FutureResultListener<File> fileFutureResultListener, Throwable error) throws Exception {
            downloadFuture.setException(error);
            if (fileFutureResultListener != null) {
                fileFutureResultListener.onFailure(error);
            }
        }

        /**
         * Staging folder for refreshed images.
         */
        final File getTempDir() {
            return new File(localDir + "_temp");
        }

        final File getBannerDir() {
            return new File(localDir);
        }

        // Moves a refreshed image from the temp folder into the banner folder.
        void applyPendingUpdate() {
            // A download in flight may still be writing the temp folder, so the swap waits.
            if (isDownloading) {
                return;
            }

            // Swaps only when a current image exists, so a first download never goes through the
            // temp path.
            if (!isImageDownloaded()) {
                return;
            }

            File tempDir = getTempDir();
            File bannerDir = getBannerDir();
            if (!tempDir.exists() || !tempDir.isDirectory()) {
                return;
            }

            try {
                Log.v("LauncherBannerRequest", "[Banner] doPendingUpdate:" + getBannerId());
                // Delete, copy, then delete the temp folder; an IOException at any step is logged
                // and the remaining steps are skipped.
                FileUtils2.delete(bannerDir);
                FileUtils2.copy(tempDir, bannerDir);
                FileUtils2.delete(tempDir);
            } catch (IOException e) {
                Log.d("LauncherBannerRequest", "" + e);
            }
        }

        /**
         * Returns the existing image when present and not forced, and a cancelled future while a
         * download runs. Otherwise it downloads into the temp folder when forced, so the old image
         * stays visible, or into the banner folder. The cached case yields the image file itself,
         * while a download yields its folder.
         */
        ListenableFuture<File> fetchImage(FutureResultListener<File> fileFutureResultListener, BannerLoadCallback bannerLoadCallback, boolean forceRefresh) {
            if (isImageDownloaded() && !forceRefresh) {
                if (fileFutureResultListener != null) {
                    fileFutureResultListener.onSuccess(new File(getLocalDir(), getBannerImageName()));
                }
                Log.v("LauncherBannerRequest", "[Banner] " + getBannerId() + " exist, return");
                return Futures.immediateFuture(new File(getLocalDir(), getBannerImageName()));
            }

            if (isDownloading) {
                if (fileFutureResultListener != null) {
                    fileFutureResultListener.onFailure(new Throwable("this banner is downloading"));
                }
                Log.v("LauncherBannerRequest", "[Banner]" + getBannerId() + " is download, return");
                return Futures.immediateCancelledFuture();
            }

            if (forceRefresh) {
                return startImageDownload(fileFutureResultListener, bannerLoadCallback, getTempDir());
            } else {
                return startImageDownload(fileFutureResultListener, bannerLoadCallback, getBannerDir());
            }
        }

        /**
         * Direct download used in test mode: the same checks as fetchImage without force, but the
         * download file is made from the URI alone, the target is always the banner folder, and no
         * future is returned.
         */
        void downloadImage(final FutureResultListener<File> fileFutureResultListener, final BannerLoadCallback bannerLoadCallback) {
            if (isImageDownloaded()) {
                if (fileFutureResultListener != null) {
                    fileFutureResultListener.onSuccess(new File(getLocalDir(), getBannerImageName()));
                }
                return;
            }

            if (isDownloading) {
                if (fileFutureResultListener != null) {
                    fileFutureResultListener.onFailure(new Throwable("this banner is downloading"));
                }
                return;
            }

            File downloadFile = DownloadFolderHelper
                    .createDownloadFile(URI.create(imageUrl));
            if (downloadFile == null) {
                if (fileFutureResultListener != null) {
                    fileFutureResultListener.onFailure(new Throwable("create download file failed"));
                }
                return;
            }

            File destDirBanner = getBannerDir();

            isDownloading = true;
            downloadFuture = SettableFuture.create();
            downloadCall = new FileDownloadRequest()
                    .setUri(URI.create(imageUrl))
                    .setFile(downloadFile)
                    .setDestination(getBannerDir())
                    .setRetryLimit(NetworkLimits.getRetryLimit())
                    .submit(NetworkTaskManagerProvider.getTaskManager());

            downloadCall.toSingle()
                    .map(event -> resolveDownloadedFile(destDirBanner, event))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> onDownloadCompleted(bannerLoadCallback, fileFutureResultListener))
                    .subscribe(file -> onDownloadSucceeded(fileFutureResultListener, file),
                            error -> onDownloadFailed(fileFutureResultListener, error));
        }

        private File resolveDownloadedFile(File destDirBanner, DownloadCompleteEvent event) throws Exception {
            Log.d("LauncherBannerRequest", "[Banner] finish download image: " + imageUrl);
            return destDirBanner;
        }

        /**
         * Finally step: the load callback hears onBannerDownloaded after success and failure
         * alike, then the listener completes and the state resets.
         */
        private void onDownloadCompleted(BannerLoadCallback bannerLoadCallback, FutureResultListener<File> fileFutureResultListener) throws Exception {
            bannerLoadCallback.onBannerDownloaded();
            if (fileFutureResultListener != null) {
                fileFutureResultListener.onComplete();
            }
            isDownloading = false;
            downloadFuture = null;
            downloadCall = null;
        }

        private void onDownloadSucceeded(FutureResultListener<File> fileFutureResultListener, File file) throws Exception {
            downloadFuture.set(file);
            if (fileFutureResultListener != null) {
                fileFutureResultListener.onSuccess(file);
            }
        }

        private void onDownloadFailed(FutureResultListener<File> fileFutureResultListener, Throwable error) throws Exception {
            downloadFuture.setException(error);
            if (fileFutureResultListener != null) {
                fileFutureResultListener.onFailure(error);
            }
        }

        /**
         * The page fragment carries only the id.
         */
        Fragment createFragment() {
            return BannerFragment.newInstance(getBannerId());
        }

        /**
         * No action URL means no click listener; otherwise a click reports the event and then
         * opens the URL with the launcher banner source.
         */
        View.OnClickListener createClickListener(Activity activity) {
            if (TextUtils.isEmpty(actionUrl)) {
                return null;
            } else {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        Intents.openUri(activity, Uri.parse(actionUrl), "ymk", "launcher_banner");
                    }
                };
            }
        }

        /**
         * Click event, with the live status added unless it is NOT_LIVE.
         */
        void reportClicked() {
            YMKLauncherBannerEvent.Builder builder = new YMKLauncherBannerEvent.Builder(YMKLauncherBannerEvent.Operation.CLICK)
                    .setBannerId(bannerId);
            YMKLauncherBannerEvent.BannerStatus bannerStatus = getBannerStatus();
            if (bannerStatus != YMKLauncherBannerEvent.BannerStatus.NOT_LIVE) {
                builder.setStatus(bannerStatus);
            }
            builder.setBanner(this).send();
        }

        void setPosition(int position, int count) {
            this.position = position;
            this.count = count;
        }

        public int getPosition() {
            return position;
        }

        public int getCount() {
            return count;
        }

        final String getActionUrl() {
            return actionUrl;
        }

        /**
         * Base click listener; subclasses call super so the click event is sent before their own
         * action.
         */
        class BannerClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                reportClicked();
            }
        }

        /**
         * Banner that can show a live preview; its secondary-pager fragment is kept in one field
         * and reused.
         */
        private static class LiveBanner extends Banner {
            Fragment fragment;

            LiveBanner(BannerRecord bannerRecord) {
                super(bannerRecord);
            }

            @Override
            View.OnClickListener createClickListener(Activity activity) {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        Long userId = LivePreviewHelper.getUserId(fragment);
                        // A positive user id with a live video opens that room without preview;
                        // anything else opens the live list.
                        if (userId > 0 && LivePreviewHelper.isLiveVideo(fragment)) {
                            LiveRoomEvent.setSource("YMK_Launcher_Banner");
                            LiveIntents.liveRoom(activity)
                                    .setPreview(false)
                                    .setLiveId(userId)
                                    .start();
                        } else {
                            LiveListEvent.setSource("YMK_Launcher_Banner");
                            LiveIntents.openLiveList(activity);
                        }
                    }
                };
            }

            @Override
            YMKLauncherBannerEvent.BannerStatus getBannerStatus() {
                if (fragment == null) {
                    return YMKLauncherBannerEvent.BannerStatus.IMAGE;
                }
                return LivePreviewHelper.isLiveVideo(fragment) ? YMKLauncherBannerEvent.BannerStatus.VIDEO : YMKLauncherBannerEvent.BannerStatus.IMAGE;
            }

            @Override
            Fragment createFragment() {
                Fragment fragment = LivePreviewHelper.newFragment(
                        Uri.fromFile(new File(getLocalDir(), getBannerImageName())), getActionUrl(), true);
                return fragment != null ? fragment : super.createFragment();
            }

            /**
             * Secondary pager page: created once without an image and kept in the field; a null
             * helper result falls back to a plain fragment that is not kept.
             */
            Fragment getLiveFragment() {
                if (fragment != null) {
                    return fragment;
                }
                fragment = LivePreviewHelper.newFragment(null, getActionUrl(), false);
                return fragment != null ? fragment : super.createFragment();
            }

            /**
             * Only drops the reference; fragments already held by an adapter stay until
             * clearFragments.
             */
            void clearFragment() {
                fragment = null;
            }
        }

        /**
         * Banner that opens a week-star screen with details from its record.
         */
        private static class WeekStarBanner extends Banner {
            final BannerRecord.WeekStarInfo weekStarDetail;

            WeekStarBanner(BannerRecord bannerRecord) {
                super(bannerRecord);
                this.weekStarDetail = bannerRecord.getWeekStarInfo();
            }

            @Override
            View.OnClickListener createClickListener(Activity activity) {
                return new BannerClickListener() {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        // Passes the banner id, the record's id list and button, and the path of
                        // the screen-shape image in the banner folder, then finishes the current
                        // activity.
                        Intent intent = new Intent(activity.getApplicationContext(), WeekStarActivity.class);
                        intent.putExtra("guid", getBannerId());
                        intent.putStringArrayListExtra("Guid", weekStarDetail.getGuids());
                        intent.putExtra("Button", weekStarDetail.getButton());
                        intent.putExtra("ImageURI", new File(localDir, getDefaultImageName()).toString());
                        activity.startActivity(intent);
                        activity.finish();
                    }
                };
            }
        }
    }

    /**
     * Constant names are matched to the server's type strings through valueOf, so renaming one
     * makes that type unknown.
     */
    @KeepName
    public enum Type {
        WEEK_STAR_BANNER,
        CONSULTATION_BANNER,
        EVENT_BANNER,
        FEATURE_BANNER,
        LIVE_BANNER,
        AD_BANNER,
        MODEL;
    }

    /**
     * Receives true after the current slot is filled, false after the next slot is filled, or the
     * current slot's due state when the next slot is overwritten.
     */
    public interface BannerQueryListener {
        /**
         * No-op listener for callers that ignore query results, such as resetBanners.
         */
        BannerQueryListener EMPTY_LISTENER = new BannerQueryListener() {
            @Override
            public void onQueryFlagChanged(boolean needQueryCurrent) {
            }
        };

        void onQueryFlagChanged(boolean needQueryCurrent);
    }

    /**
     * onBannerDownloaded follows image downloads; onSuccess or onError ends a load flow.
     */
    public interface BannerLoadCallback {
        /**
         * No-op callback; loadBanners substitutes it for a null callback.
         */
        BannerLoadCallback EMPTY_CALLBACK = new BannerLoadCallback() {
            @Override
            public void onBannerDownloaded() {
            }

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable ex) {
            }
        };

        void onBannerDownloaded();

        void onError(Throwable th);

        void onSuccess();
    }
}
