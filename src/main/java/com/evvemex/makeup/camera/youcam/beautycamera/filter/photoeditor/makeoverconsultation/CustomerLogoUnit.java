/*
 * Downloads, counts and removes brand-specific logo images for consultation mode. Customer logos
 * and SKU-series logos are each fetched through CustomerLogoFetcher as futures wrapped in
 * Completables, and each resulting map of ids to local file paths is saved as JSON in the
 * launch-flag preferences. That stored JSON then marks that a download already ran: both download
 * methods stop early when their JSON is non-empty, and countCustomerLogos reports 0 in that case.
 * deleteCustomerLogos removes the SKU-series files and clears their JSON so they can be fetched
 * again.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.TraceLogger;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.CustomerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.CustomerEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSeriesInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CustomerLogoFetcher;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.CacheProviders;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * 品牌客製化圖片fetch, delete, 計數
 */
public final class CustomerLogoUnit {
    /**
     * 下載品牌logo
     */
    static CompletableSource downloadCustomerLogos(ConsultationModeUnit.ActivationCallback activationCallback) {
        TraceLogger.TraceSection trace = TraceLogger.begin("ConsultationCustomerLogoUnit", "downloadCustomerLogos");
        // A non-empty stored customer-logo JSON means a map was already saved, so nothing is
        // downloaded and the callback is not used.
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getCustomerLogoJson())) {
            ConsultationModeUnit.log("Test_Log", "no customer logo");
            return Completable.complete();
        }
        List<CustomerEntry> customerEntries = ConsultationModeUnit.getBrandSetting().getCustomerEntries();
        // An empty entry list also completes at once; countCustomerLogos then reports 0 as well,
        // and no progress is sent to the callback.
        if (customerEntries.isEmpty()) {
            ConsultationModeUnit.log("Test_Log", "no customer logo");
            return Completable.complete();
        }
        ConsultationModeUnit.log("Test_Log", "start download customer logo");
        // fetchCustomerLogos is called right here, before anyone subscribes, and it receives the
        // activation callback for progress. subscribeOn only moves the blocking wait on the future
        // to an io thread. A failed future also makes the returned Completable fail.
        return Completable
                .fromFuture(FutureBinder.bind(CustomerLogoFetcher.fetchCustomerLogos(CustomerLogoFetcher.Type.CONSULTATION, customerEntries, activationCallback),
                        new FutureResultListener() {
                            //註冊批次下載Callback
                            @Override
                            public void onSuccess(Object object) {
                                final CustomerLogoFetcher.IdLocalPathMap idLocalPathMap = (CustomerLogoFetcher.IdLocalPathMap) object;
                                // Saving the JSON here is what makes later calls return early and
                                // report a count of 0.
                                saveLogoMap(idLocalPathMap);
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                ConsultationModeUnit.logError("Test_Log", "download customer logo failed", error);
                            }

                            @Override
                            public void onComplete() {
                                ConsultationModeUnit.log("Test_Log", "download customer logo finish");
                                trace.close();
                            }

                            public void saveLogoMap(CustomerLogoFetcher.IdLocalPathMap idLocalPathMap) {
                                //將結果轉成Json String儲存在SharedPreference
                                QuickLaunchPreferenceHelper.LaunchFlags.setCustomerLogoJson(CustomerLogoFetcher.toJson(idLocalPathMap));
                            }
                        })).subscribeOn(Schedulers.io());
    }

    public static Completable downloadSkuSeriesLogos(Iterable<SkuMetadata> skuMetadataIterable) {
        // fetchCustomerResponse is called when this method runs. The checks below run inside
        // flatMapCompletable after the response arrives, so a stored JSON does not spare that
        // request.
        return CustomerLogoFetcher.fetchCustomerResponse(skuMetadataIterable)
                .flatMapCompletable(new Function<CustomerResponse, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final CustomerResponse customerResponse) throws Exception {
                        //如果已經下載並存在SharedPreference就不在下載
                        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getSkuSeriesLogoJson())) {
                            return Completable.complete();
                        }
                        // A null response or an empty series collection completes without
                        // downloading or saving, which leaves the stored JSON empty so a later
                        // call tries again.
                        if (customerResponse == null) {
                            ConsultationModeUnit.log("ConsultationCustomerLogoUnit", "Consultation downloadSkuSeriesLogos response null");
                            return Completable.complete();
                        }
                        Collection<SkuSeriesInfo> skuSeries = customerResponse.getSkuSeriesInfos();
                        if (skuSeries.isEmpty()) {
                            return Completable.complete();
                        }
                        //下載Sku系列Logos
                        return Completable.fromFuture(FutureBinder.bind(CustomerLogoFetcher.fetchSkuSeriesLogos(CustomerLogoFetcher.SkuSeriesType.CONSULTATION, skuSeries),
                                new FutureCallback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        // onFailure does nothing, but a failed future still fails
                                        // the Completable through fromFuture; only a non-null map
                                        // is saved.
                                        CustomerLogoFetcher.SkuSeriesIdLocalPathMap skuSeriesIdLocalPathMap = (CustomerLogoFetcher.SkuSeriesIdLocalPathMap) o;
                                        saveSkuSeriesLogoMap(skuSeriesIdLocalPathMap);
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                    }

                                    public void saveSkuSeriesLogoMap(CustomerLogoFetcher.SkuSeriesIdLocalPathMap skuSeriesIdLocalPathMap) {
                                        if (skuSeriesIdLocalPathMap != null) {
                                            QuickLaunchPreferenceHelper.LaunchFlags.setSkuSeriesLogoJson(CustomerLogoFetcher.toJson(skuSeriesIdLocalPathMap));
                                        }
                                    }
                                }));
                    }
                }).subscribeOn(Schedulers.io());
    }

    /**
     * For example, with 3 customer entries and no stored JSON the Single emits 3, and once
     * downloadCustomerLogos has saved its map it emits 0. The value is fixed when this method
     * runs, not at subscription.
     */
    static Single<Integer> countCustomerLogos() {
        //如果沒有本地儲存圖片就使用輕量session count number
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getCustomerLogoJson())) {
            ConsultationModeUnit.log("Test_Log", "No local image mapping create customer logo count single with value 0");
            return Single.just(0);
        }
        ConsultationModeUnit.log("Test_Log", "Has local image mapping create customer logo count single with value");
        return Single.just(ConsultationModeUnit.getBrandSetting().getCustomerEntries().size());
    }

    /**
     * 刪除客製化品牌logo圖
     */
    static Completable deleteCustomerLogos() {
        // Nothing is cleared until the Completable is subscribed. The customer-info cache is
        // cleared every time, while the customer-logo JSON is not touched.
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                CacheProviders.JSONCacheProviders.INSTANCE.getCustomerInfoCache.clear();
                //刪除SkuSeries圖片
                if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.LaunchFlags.getSkuSeriesLogoJson())) {
                    for (String filePath : CustomerLogoFetcher
                            .parseLocalPaths(QuickLaunchPreferenceHelper.LaunchFlags.getSkuSeriesLogoJson())
                            .values()) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The result of delete is ignored, so a file that cannot be removed is
                            // skipped silently, and its record is still cleared below.
                            file.delete();
                        }
                    }
                    //刪除SkuSeries圖片紀錄
                    QuickLaunchPreferenceHelper.LaunchFlags.setSkuSeriesLogoJson("");
                }
            }
        });
    }
}
