package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.CustomerEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSeriesInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.json.JsonParser;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;
import io.reactivex.Single;

/**
 * Brand (customer) logos and SKU series logos: downloads them into a folder per use (consultation
 * or general) and keeps the id -> local path maps as JSON.
 */
public final class CustomerLogoFetcher {
    private CustomerLogoFetcher() {
    }

    public enum Type {
        CONSULTATION, GENERAL
    }

    public enum SkuSeriesType {
        CONSULTATION, GENERAL
    }

    /** Customer id -> logo file path. */
    public static class IdLocalPathMap extends HashMap<String, String> {
    }

    /** Series guid -> logo file path. */
    public static class SkuSeriesIdLocalPathMap extends HashMap<String, String> {
    }

    /** Series guid -> logo image URL. */
    public static class SkuSeriesIdImageUrlMap extends HashMap<String, String> {
    }

    /** The customer info (with the series logos) of the SKUs' customers. */
    public static Single<CustomerResponse> fetchCustomerResponse(Iterable<SkuMetadata> skus) {
        Set<String> customerIds = new LinkedHashSet<>();
        for (SkuMetadata sku : skus) {
            if (!TextUtils.isEmpty(sku.getCustomerId())) {
                customerIds.add(sku.getCustomerId());
            }
        }
        return new NetworkRequests.StringListRequest(customerIds).execute();
    }

    /** Downloads the customers' logos; the callback hears of each logo done and of the end. */
    public static ListenableFuture<IdLocalPathMap> fetchCustomerLogos(Type type, Collection<CustomerEntry> customers,
                                                                      ConsultationModeUnit.ActivationCallback callback) {
        File folder = folder("customer", type.name());
        return toFuture(Observable.fromIterable(customers)
                .concatMapSingle(customer -> download(customer.imageUrl, new File(folder, customer.id + "_" + customer.lastModified))
                        .map(path -> new String[]{String.valueOf(customer.id), path}))
                .doOnNext(entry -> callback.onActivated())
                .doFinally(callback::onComplete)
                .collect(IdLocalPathMap::new, (map, entry) -> map.put(entry[0], entry[1])));
    }

    /** Downloads the series' logos. */
    public static ListenableFuture<SkuSeriesIdLocalPathMap> fetchSkuSeriesLogos(SkuSeriesType type, Collection<SkuSeriesInfo> series) {
        File folder = folder("series", type.name());
        return toFuture(Observable.fromIterable(series)
                .concatMapSingle(info -> download(info.getImageUrl(), new File(folder, info.getSeriesGuid()))
                        .map(path -> new String[]{info.getSeriesGuid(), path}))
                .collect(SkuSeriesIdLocalPathMap::new, (map, entry) -> map.put(entry[0], entry[1])));
    }

    /** The series' stored logo as a file URI; "" when none is stored for the type or the file is gone. */
    public static String getSeriesLogoUri(SkuSeriesType type, String seriesGuid, String json) {
        return toFileUri(parseLocalPaths(json).get(seriesGuid), folder("series", type.name()));
    }

    /** The customer's stored logo (keyed by customer id) as a file URI; "" when none. */
    public static String getGeneralLogoUri(Type type, String customerId, String json) {
        return toFileUri(parseLocalPaths(json).get(customerId), folder("customer", type.name()));
    }

    /** The customer's logo URL in the stored logo parameter (a JSON map: customer key -> URL); "" when none. */
    public static String getLogoUrl(SkuSeriesType type, String customerKey, String json) {
        String url = parse(json, new HashMap<String, String>()).get(customerKey);
        return url == null ? "" : url;
    }

    public static String toJson(Map<String, String> map) {
        return JsonParser.INSTANCE.toJson(map);
    }

    /** An id -> path map stored by toJson; empty for an empty or unreadable JSON. */
    public static Map<String, String> parseLocalPaths(String json) {
        return parse(json, new SkuSeriesIdLocalPathMap());
    }

    public static SkuSeriesIdLocalPathMap parseSkuSeriesLocalPathMap(String json) {
        return parse(json, new SkuSeriesIdLocalPathMap());
    }

    public static SkuSeriesIdImageUrlMap parseSkuSeriesImageUrlMap(String json) {
        return parse(json, new SkuSeriesIdImageUrlMap());
    }

    private static <M extends Map<String, String>> M parse(String json, M map) {
        if (!TextUtils.isEmpty(json)) {
            try {
                Map<String, String> stored = JsonParser.INSTANCE.fromJson(json, new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType());
                if (stored != null) {
                    map.putAll(stored);
                }
            } catch (RuntimeException e) {
                Log.w("CustomerLogoFetcher", "unreadable logo map", e);
            }
        }
        return map;
    }

    private static File folder(String kind, String type) {
        return new File(YMKNetworkAPI.getCachePath() + File.separator + "download" + File.separator + kind + File.separator + type.toLowerCase(java.util.Locale.US));
    }

    private static String toFileUri(String path, File folder) {
        if (TextUtils.isEmpty(path) || !path.startsWith(folder.getPath()) || !new File(path).exists()) {
            return "";
        }
        return Uri.fromFile(new File(path)).toString();
    }

    private static Single<String> download(String url, File file) {
        return new FileDownloadRequest().setUri(URI.create(url)).setFile(file).build()
                .submit(NetworkTaskManagerProvider.getTaskManager()).toSingle()
                .map(event -> event.getFile().getPath());
    }

    private static <T> ListenableFuture<T> toFuture(Single<T> single) {
        SettableFuture<T> future = SettableFuture.create();
        single.subscribe(future::set, future::setException);
        return future;
    }
}
