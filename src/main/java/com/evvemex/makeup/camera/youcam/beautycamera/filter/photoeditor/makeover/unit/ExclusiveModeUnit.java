/*
 * Holds the process-wide state of an exclusive mode, which comes either from a server item list
 * fetched by id or from a scanned barcode, and serves the URIs, barcode and SKU guids that mode
 * defines. enter fetches and parses the item list into config, downloads metadata and SKUs for its
 * guids (expanding SKU sets through the network and a local DAO), then opens the action URL on the
 * main thread. enterFromBarcode sets the barcode state first, downloads that one SKU, then opens
 * the camera with the SKU extras. All state sits in static fields shared by every caller;
 * isBarcodeMode decides whether getters read barcodeConfig or config, and reset clears everything.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKLiveCamEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.GetSkuSetList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BarcodesResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.SkuSetResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.DownloadConfig;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.collect.Lists;
import com.google.gson.GsonBuilder;
import com.pf.common.annotation.GsonModel;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.CollectionUtils2;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExclusiveModeUnit {
    /**
     * Parsed server item list; assigned inside enter before the downloads run, and set back to
     * null when enter fails, when enterFromBarcode starts, and by reset.
     */
    private static ExclusiveConfig config;
    /**
     * Set together with barcodeMode in enterFromBarcode and cleared together with it on that
     * method's error and in reset, which is what lets the barcode-mode branches read it without a
     * null check.
     */
    private static BarcodeModeConfiguration barcodeConfig;
    private static String currentId;
    private static boolean barcodeMode;
    /**
     * Collects the SKU guids resolved by loadSkuSetGuids; only reset clears it, so repeated enter
     * calls keep adding to the same set.
     */
    private static final Set<String> exclusiveGuids = new HashSet<>();

    /**
     * The type string is matched case-insensitively against ExclusiveItem.type in getGuidsByType.
     */
    public enum ItemType {
        SKU("sku"),
        SKU_SET("skuset");

        private final String type;

        public String getType() {
            return this.type;
        }

        ItemType(String type) {
            this.type = type;
        }

    }

    public static class BarcodeModeConfiguration {
        private final String barcode;
        private final String skuGuid;
        private final String skuItemGuid;
        private final String skuType;
        private final String actionUrl;
        private final String barcodeUrl;
        private final String backUrl;

        /**
         * The barcode fields must be copied first, because buildActionUrl reads skuType, skuGuid
         * and skuItemGuid from this instance.
         */
        BarcodeModeConfiguration(BarcodesResponse.Barcode barcode) {
            this.barcode = barcode.barcode;
            this.skuGuid = barcode.skuGUID;
            this.skuItemGuid = barcode.skuItemGUID;
            this.skuType = barcode.type;

            this.actionUrl = buildActionUrl();
            this.barcodeUrl = buildBarcodeUrl();
            this.backUrl = buildBackUrl();
        }

        /**
         * The path segment is the SKU type and both guids become the SkuGuid and SkuItemGuid query
         * parameters; Uri.Builder encodes them.
         */
        private String buildActionUrl() {
            Uri uri = new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getInstance().getString(R.string.host_makeupcam))
                    .appendPath(skuType)
                    .appendQueryParameter("SkuGuid", skuGuid)
                    .appendQueryParameter("SkuItemGuid", skuItemGuid)
                    .build();
            return uri.toString();

        }

        /**
         * Built only from resources, so every instance gets the same barcode URL.
         */
        private static String buildBarcodeUrl() {
            Uri uri = new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getInstance().getString(R.string.action))
                    .appendPath(Globals.getInstance().getString(R.string.barcode_v2))
                    .build();
            return uri.toString();
        }

        private static String buildBackUrl() {
            Uri uri = new Uri.Builder()
                    .scheme(ActionUrlHelper.SCHEME)
                    .authority(Globals.getInstance().getString(R.string.host_launcher))
                    .build();

            return uri.toString();
        }
    }

    /**
     * Gson creates this through its no-arg constructor, so the field initializers apply and keys
     * missing from the response stay empty instead of null.
     */
    @GsonModel
    public static class ExclusiveConfig {
        String actionURL = "";
        String backURL = "";
        List<ExclusiveItem> itemList = new ArrayList<>();
    }

    @GsonModel
    public static class ExclusiveItem {
        String type = "";
        String guid = "";
        String waterMarkURL = "";
    }


    public static String getCurrentId() {
        return currentId;
    }

    /**
     * Returns Uri.EMPTY when the config for the current mode is absent; its string is empty, which
     * makes enter's completion step skip navigation.
     */
    private static Uri getEnterUri() {
        if (isBarcodeMode()) {
            return barcodeConfig != null ? Uri.parse(barcodeConfig.actionUrl) : Uri.EMPTY;
        }

        return config != null ? Uri.parse(config.actionURL) : Uri.EMPTY;
    }

    public static Uri getBarcodeUri() {
        return barcodeConfig != null ? Uri.parse(barcodeConfig.barcodeUrl) : Uri.EMPTY;
    }

    public static Uri getBackUri() {
        if (isBarcodeMode()) {
            return barcodeConfig != null ? Uri.parse(barcodeConfig.backUrl) : Uri.EMPTY;
        }

        return config != null ? Uri.parse(config.backURL) : Uri.EMPTY;
    }

    /**
     * Always empty outside barcode mode, even when a server config is loaded.
     */
    public static String getBarcode() {
        if (isBarcodeMode()) {
            return barcodeConfig != null ? barcodeConfig.barcode : "";
        }

        return "";
    }


    /**
     * Reads only the server config, never barcodeConfig; guids are compared case-sensitively and
     * the first match wins.
     */
    public static Uri getWaterMarkUri(String guid) {
        if (config != null) {
            for (ExclusiveItem item : config.itemList) {
                if (item.guid.equals(guid)) {
                    return Uri.parse(item.waterMarkURL);
                }
            }
        }

        return Uri.EMPTY;
    }

    /**
     * In barcode mode the type argument is ignored and the barcode's single SKU guid is returned;
     * otherwise the items whose type matches are kept in list order, duplicates included.
     */
    public static List<String> getGuidsByType(ItemType type) {
        if (isBarcodeMode()) {
            return Collections.singletonList(barcodeConfig.skuGuid);
        }
        if (config == null) {
            return Collections.emptyList();
        }

        List<String> list = new ArrayList<>();
        for (ExclusiveItem item : config.itemList) {
            if (type.getType().equalsIgnoreCase(item.type)) {
                list.add(item.guid);
            }
        }
        return list;
    }

    public static Set<String> getExclusiveGuids() {
        return Collections.unmodifiableSet(exclusiveGuids);
    }

    private static boolean isConfigEmpty() {
        if (isBarcodeMode()) {
            return TextUtils.isEmpty(barcodeConfig.skuGuid);
        }
        return config == null || CollectionUtils2.isEmpty(config.itemList);
    }

    /**
     * True as soon as either config is assigned, which in enter happens before the SKU downloads
     * finish.
     */
    public static boolean isActive() {
        return config != null || barcodeConfig != null;
    }

    public static boolean isBarcodeMode() {
        return barcodeMode;
    }

    /**
     * currentId is assigned when enter is called, not when the returned Completable is subscribed.
     */
    public static Completable enter(Activity activity, String id) {
        currentId = id;

        return RequestBuilderHelper.getExclusiveModeItems(currentId)
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .map(response -> {
                    // Any non-OK status becomes an error, so doOnError below logs it and clears
                    // config.
                    if (response.getStatus() != YMKNetworkAPI.ResponseStatus.OK) {
                        throw new IllegalStateException("GetExclusiveModeItemsTask status: " + response.getStatus().name());
                    }

                    // config is overwritten before the emptiness check; an empty item list then
                    // throws, and the error path nulls it again.
                    ExclusiveModeUnit.config = new GsonBuilder().create().fromJson(response.getResult().toString(), ExclusiveConfig.class);
                    if (isConfigEmpty()) {
                        throw new IllegalArgumentException("Items is empty");
                    }
                    return response;
                })
                .flatMap((baseResponse) -> {
                    if (isBarcodeMode()) {
                        return fetchSkuGuids(Collections.singletonList(barcodeConfig.skuGuid));
                    } else {
                        return fetchAllSkuGuids();
                    }
                })
                .ignoreElement()
                .doOnError((error) -> {
                    Log.e("ExclusiveModeUnit", "ExclusiveModeUnit#enter", error);
                    // doOnError does not swallow the failure; the subscriber still receives the
                    // error, and navigation is skipped.
                    config = null;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(() -> {
                    // Runs on the main thread because of the observeOn above; an empty action URL
                    // completes without opening anything.
                    String actionUrl = getEnterUri().toString();
                    if (!TextUtils.isEmpty(actionUrl)) {
                        ActionUrlHelper.startActivityByActionUrl(actionUrl, activity, activity.getIntent());
                    }
                });
    }

    /**
     * The state change runs inside fromRunnable, so it happens on subscription on the io
     * scheduler; fetchSkuGuids is built right away but only subscribed after the runnable.
     */
    public static Completable enterFromBarcode(Activity activity, BarcodesResponse.Barcode barcode) {
        return Completable
                .fromRunnable(() -> {
                    currentId = "";
                    barcodeMode = true;
                    config = null;
                    barcodeConfig = new BarcodeModeConfiguration(barcode);
                })
                .andThen(fetchSkuGuids(Collections.singletonList(barcode.skuGUID)))
                .ignoreElement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError((error) -> {
                    Log.e("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode", error);
                    // Only the barcode flags are undone; currentId and config stay at the empty
                    // and null values set when the chain started.
                    barcodeMode = false;
                    barcodeConfig = null;
                })
                .doOnComplete(() -> {
                    Log.d("ExclusiveModeUnit", "ExclusiveModeUnit#enterFromBarcode complete");
                    Log.d("ExclusiveModeUnit", "ExclusiveModeUnit(): sBarcodeModeConfiguration.skuType = " + barcodeConfig.skuType);

                    // A barcode without a SKU type completes without opening any page.
                    if (!TextUtils.isEmpty(barcodeConfig.skuType)) {
                        PreferenceHelper.setFlag(false);
                        openSkuPage(activity, activity.getIntent());
                    }
                });
    }

    /**
     * The only place that returns every static field, exclusiveGuids included, to its initial
     * state.
     */
    public static void reset() {
        currentId = null;
        config = null;
        barcodeConfig = null;
        barcodeMode = false;
        exclusiveGuids.clear();
    }

    /**
     * Requires barcodeConfig to be set. All extras of the launching intent are copied first, so
     * the SKU extras put afterwards replace any same-named keys from it.
     */
    private static void openSkuPage(Activity activity, Intent activityIntent) {
        // add to white list
        SkuUnit.addSkuToWhiteList(barcodeConfig.skuGuid);

        Intent skuSearchIntent = new Intent()
                .putExtras(activityIntent)
                .putExtra("SkuType", ExclusiveModeUnit.barcodeConfig.skuType)
                .putExtra("SkuGuid", ExclusiveModeUnit.barcodeConfig.skuGuid)
                .putExtra("SkuItemGuid", ExclusiveModeUnit.barcodeConfig.skuItemGuid)
                .putExtra("format", activity.getIntent().getStringExtra("format"))
                .putExtra("CampaignID", activity.getIntent().getStringExtra("CampaignID"))
                .putExtra("StoreID", activity.getIntent().getStringExtra("StoreID"))
                .putExtra("CustomerID", activity.getIntent().getStringExtra("CustomerID"));

        YMKLiveCamEvent.Source.BARCODE_SCAN.attachTo(skuSearchIntent);
        ActivityNavigator.openCamera(activity, skuSearchIntent);
    }

    /**
     * Metadata is fetched at high priority, then each SKU is downloaded at low priority. A failed
     * download maps to an empty string instead of an error, so the list holds one entry per
     * download result and failures show up as blanks.
     */
    private static Single<List<String>> fetchSkuGuids(Collection<String> guids) {
        return SkuManager2.getInstance().getMetadata(guids,
                new DownloadConfig.DownloadConfigBuilder()
                        .setShowProgress(true)
                        .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                        .build())
                .map(SkuResult::getValue)
                .flatMapObservable(metadata -> SkuManager2.getInstance().downloadSkus(metadata,
                        new DownloadConfig.DownloadConfigBuilder()
                                .setShowProgress(true)
                                .setPriority(NetworkTaskManager.TaskPriority.LOW)
                                .build(), false))
                .map((result) -> result.isSuccess() ? result.getValue() : "")
                .toList();
    }

    private static SingleSource<List<String>> fetchAllSkuGuids() {
        return loadSkuSetGuids()
                .flatMap(ExclusiveModeUnit::fetchSkuGuids);
    }

    /**
     * Resolves the SKU guids to download: without SKU sets, it returns the directly listed SKU
     * guids; with them, it fetches set contents, stores them and merges in the direct SKU guids.
     */
    private static Single<Set<String>> loadSkuSetGuids() {
        if (CollectionUtils2.isEmpty(getGuidsByType(ItemType.SKU_SET))) {
            exclusiveGuids.addAll(getGuidsByType(ItemType.SKU));
            // Copying into a HashSet drops duplicate guids from the item list.
            return Single.just(new HashSet<>(getGuidsByType(ItemType.SKU)));
        } else {
            // sku sets are requested in batches of 30 ids
            return Observable.fromIterable(Lists.partition(getGuidsByType(ItemType.SKU_SET), 30))
                    .flatMapSingle((skuSetGuids -> new NetworkRequests.SkuSetRequest(skuSetGuids)
                            .setMode(GetSkuSetList.Mode.EXCLUSIVE)
                            .enableOption().execute()))
                    .flatMapIterable(SkuSetResponse::getSkuSetItems)
                    .toList()
                    .flatMapCompletable((skuSetItems) -> {
                        for (SkuSetResponse.SkuSetItem item : skuSetItems) {
                            Log.d("ExclusiveModeUnit", "getSkuSetList, skuSetId: " + item.skuSetId);
                        }
                        return PanelDataCenter.SkuSetDao.saveSkuSets(skuSetItems, true);
                    })
                    .andThen(PanelDataCenter.SkuSetDao.getSkuGuids(getGuidsByType(ItemType.SKU_SET)))
                    .map((set -> {
                        // The set from the DAO is changed in place; direct SKU guids already in it
                        // collapse into one entry.
                        set.addAll(getGuidsByType(ItemType.SKU));
                        exclusiveGuids.addAll(set);
                        return set;
                    }));
        }

    }
}
