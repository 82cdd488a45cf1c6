/*
 * Counts, checks and downloads the brand's SKU metadata, one language at a time. The status chain
 * is a DefaultRequest, then a LongRequest built from its modified date, then
 * SkuManager2.initSkuStatus. That chain is cached and kept in skuCache, so the count, the update
 * check and each language download of an instance share one result. downloadSkus drains a queue of
 * the brand's languages, taking each language's metadata from that shared map and passing it to
 * LanguageSkuDownloader. A TemplateNotFoundException in the status is read as having no SKUs,
 * while other errors fail the stream.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.update.SkuChangeChecker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.DefaultRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.LongRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.SkuDownloader.LanguageSkuDownloader;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.StringUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.BooleanSupplier;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class SkuDownloader {

    /**
     * Holds the first status Single stored. Every later caller gets it, so the outcome of its
     * first run, success or failure, is replayed for the life of this instance.
     */
    private final AtomicReference<Single<SkuResult<Map<String, Collection<SkuMetadata>>>>> skuCache =
            new AtomicReference<>();

    SingleSource<Boolean> isSkuUpdateNeeded() {
        return checkSkuUpdateNeeded();
    }

    /**
     * Sums metadata over all languages: en with 3 and fr with 2 gives 5, and an SKU listed under
     * two languages counts twice.
     */
    Single<Integer> countSkuDownloads() {
        ConsultationModeUnit.log("Test_Log", "start create consultation sku get download count single");
        return getSkuStatusSingle()
                .map(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, Collection<SkuMetadata>>() {
                    @Override
                    public Collection<SkuMetadata> apply(
                            SkuResult<Map<String, Collection<SkuMetadata>>> result) throws Exception {
                        ConsultationModeUnit.log("Test_Log", "finish get sku metadata");
                        if (result.isSuccess()) {
                            ConsultationModeUnit.log("Test_Log", "finish get sku metadata, success");
                            Collection<SkuMetadata> skuMetadataList = new ArrayList<>();
                            for (Collection<SkuMetadata> languageMetadataList : result.getValue().values()) {
                                skuMetadataList.addAll(languageMetadataList);
                            }
                            return skuMetadataList;
                        } else {
                            // TemplateNotFoundException counts as no SKUs on the server, giving 0.
                            // Any other error fails the Single.
                            if (result.getError() instanceof YMKNetworkAPI.TemplateNotFoundException) {
                                ConsultationModeUnit.log("Test_Log", "No sku in server, return empty list");
                                return Collections.emptyList();
                            } else {
                                ConsultationModeUnit.log("Test_Log", "finish get sku metadata, failed");
                                throw ExceptionUtils.propagate(result.getError());
                            }
                        }
                    }
                })
                .map(new Function<Collection<SkuMetadata>, Integer>() {
                    @Override
                    public Integer apply(Collection<SkuMetadata> skuMetadataList) throws Exception {
                        return skuMetadataList.size();
                    }
                });
    }

    /**
     * Languages are handled one after another. An empty language list completes at once without
     * touching the status request.
     */
    Completable downloadSkus(final Activity activity, final ConsultationModeUnit.ActivationCallback callback) {
        final Collection<String> languages = ConsultationModeUnit.getLanguageList();
        // The queue is polled from io threads across repeats and carries the progress between
        // them.
        final Queue<String> languageQueue = new ConcurrentLinkedQueue<>(languages);
        ConsultationModeUnit.log("Test_Log", "start download sku");
        if (CollectionUtils2.isEmpty(languages)) {
            return Completable.complete();
        }

        // fromCallable hands out the same queue on every repeat, so each pass picks up where the
        // last stopped. With [en, fr], pass one polls en, pass two polls fr, repeatUntil then
        // finds the queue empty and stops. An error ends all passes and leaves later languages
        // unpolled.
        return Single.fromCallable(new Callable<Queue>() {
            @Override
            public Queue call() throws Exception {
                return languageQueue;
            }
        }).flatMap(new Function<Queue, SingleSource<Queue>>() {
            @Override
            public SingleSource<Queue> apply(Queue queue) throws Exception {
                return nextSkuDownload(activity, callback, queue)
                        .toSingleDefault(queue);
            }
        }).repeatUntil((BooleanSupplier) languageQueue::isEmpty)
                .ignoreElements()
                .subscribeOn(Schedulers.io())
                .doOnError((Consumer<Throwable>) throwable -> {
                    ConsultationModeUnit.log("Test_Log", "download sku failed", throwable);
                }).doFinally(() -> {
                    ConsultationModeUnit.log("Test_Log", "download sku end");
                });
    }

    /**
     * Takes one language off the queue per pass. It completes without work when
     * StringUtils.isEmpty reports that language empty.
     */
    private Completable nextSkuDownload(final Activity activity, final ConsultationModeUnit.ActivationCallback callback, Queue<String> languageQueue) {
        String language = languageQueue.poll();
        if (StringUtils.isEmpty(language)) {
            return Completable.complete();
        } else {
            return getSkuStatusSingle()
                    .flatMapCompletable(result -> {
                        // A missing template on the server skips this language. Other failures
                        // stop the whole download.
                        if (!result.isSuccess()) {
                            return result.getError() instanceof YMKNetworkAPI.TemplateNotFoundException
                                    ? Completable.complete() : Completable.error(result.getError());
                        }
                        Collection<SkuMetadata> languageSkuMetadataList = result.getValue().get(language);
                        // A language absent from the status map, or with no metadata, has nothing
                        // to download.
                        if (CollectionUtils2.isEmpty(languageSkuMetadataList)) {
                            return Completable.complete();
                        } else {
                            LanguageSkuDownloader languagePopupManager =
                                    new LanguageSkuDownloader(activity, language, languageSkuMetadataList);
                            ConsultationModeUnit.log("Test_Log", "start download sku in language " + language);
                            // fromFuture waits on the io thread for the language download to
                            // finish, and a failed future fails this pass.
                            return Completable.fromFuture(languagePopupManager.download(false, callback));
                        }
                    });
        }
    }

    /**
     * Independent of skuCache: asks SkuManager2 to prefetch for the current languages and country
     * code.
     */
    static Completable prefetchSkus() {
        return SkuManager2.getInstance()
                .prefetchSkus(ConsultationModeUnit.getLanguageList(), CountrySettings.getCountryCode());
    }

    /**
     * createStatusSingle runs and logs on every call, but compareAndSet keeps only the first
     * result stored. Every caller receives that stored Single.
     */
    private Single<SkuResult<Map<String, Collection<SkuMetadata>>>> getSkuStatusSingle() {
        skuCache.compareAndSet(null, createStatusSingle());
        return skuCache.get();
    }

    /**
     * cache replays the outcome of the first subscription, so the two requests and initSkuStatus
     * run once per cached Single.
     */
    private static Single<SkuResult<Map<String, Collection<SkuMetadata>>>> createStatusSingle() {
        ConsultationModeUnit.log("Test_Log", "get status for checking sku status");
        return new DefaultRequest()
                .execute()
                .flatMap(statusResponse -> {
                    ConsultationModeUnit.log("Test_Log", "finish get status from server, call " +
                            " initConsultationSku to check sku update data");
                    // The LongRequest is built from the modified date of the first reply, so the
                    // two requests run in order.
                    return new LongRequest(statusResponse.getModifiedDate())
                            .execute()
                            .flatMap(response -> SkuManager2.getInstance().initSkuStatus(statusResponse,
                                    ConsultationModeUnit.getLanguageList()));
                })
                .cache();
    }

    /**
     * The check is chained after the shared status, whose chain calls initSkuStatus and gives each
     * language's valid metadata of the SKUs downloaded. It returns true when the brand has SKU
     * languages and SkuChangeChecker.needsUpdate is true, or when any language of a successful
     * status lacks valid SKU metadata.
     */
    private SingleSource<Boolean> checkSkuUpdateNeeded() {
        return getSkuStatusSingle()
                .map(new Function<SkuResult<Map<String, Collection<SkuMetadata>>>, Boolean>() {
                    // && binds tighter than ||. With no languages, the database check is skipped
                    // and the result is false. With languages, a failed status leaves the answer
                    // to SkuChangeChecker alone.
                    @Override
                    public Boolean apply(
                            SkuResult<Map<String, Collection<SkuMetadata>>> status)
                            throws Exception {
                        // A brand without SKU languages has no SKUs to store.
                        return !ConsultationModeUnit.getLanguageList().isEmpty() && SkuChangeChecker.needsUpdate(AppContextHolder.getReadableDatabase()) ||
                                status.isSuccess() && hasPendingLanguage(status.getValue());
                    }

                    // Returns true at the first language whose entry is missing or empty. For
                    // example, languages en and fr with only en mapped give true.
                    boolean hasPendingLanguage(Map<String, Collection<SkuMetadata>> validSkus) {
                        for (String language : ConsultationModeUnit.getLanguageList()) {
                            if (CollectionUtils2.isEmpty(validSkus.get(language))) {
                                return true;
                            }
                        }
                        return false;
                    }
                });
    }
}
