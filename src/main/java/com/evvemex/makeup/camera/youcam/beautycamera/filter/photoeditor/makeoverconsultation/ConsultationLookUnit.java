/*
 * Downloads the brand's looks for consultation mode. The look ids come from the brand setting,
 * their metadata is fetched in one request, and each look is then downloaded in turn on a
 * dedicated single-thread scheduler. The activation callback gets onActivated after each look and
 * onComplete once all are done, and the Completable delivers its result on the Android main
 * thread. countLookDownloads reports how many looks that path will fetch.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import android.app.Activity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.LookDownloadUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.collect.Lists;
import com.pf.common.concurrent.NamedThreadFactoryBuilder;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.utility.CollectionUtils2;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public final class ConsultationLookUnit {
    // 單一執行緒依序下載妝容
    private static final Scheduler scheduler = Schedulers.from(Executors.newSingleThreadExecutor(
            new NamedThreadFactoryBuilder()
                    .name("ConsultationLookUnitthread")
                    .priority(0)
                    .build()
    ));
    /**
     * Read once when the unit is built, so a later brand-setting change needs a new instance; it
     * may be null, which both methods treat as no looks.
     */
    private final List<String> lookIds = ConsultationModeUnit.getBrandSetting().getLookIds();

    public Single<Integer> countLookDownloads() {
        ConsultationModeUnit.log("Test_Log", "start consultation look get download count single");
        return Single.just(lookIds == null ? 0 : lookIds.size());
    }

    Completable downloadLooks(Activity activity, ConsultationModeUnit.ActivationCallback consultationCallback) {
        ConsultationModeUnit.log("Test_Log", "start downloadLook");
        // A null or empty id list finishes at once with no request and no callback, matching a
        // count of 0.
        if(CollectionUtils2.isNullOrEmpty(lookIds)) {
            return Completable.complete();
        }
        // The metadata request and the blocking per-look downloads both run on the static
        // single-thread scheduler, so downloads from different instances queue behind each other.
        // The final observeOn moves completion or error to the main thread.
        return new NetworkRequests.MakeupItemsRequest(lookIds)
                .execute()
                .observeOn(scheduler)
                .subscribeOn(scheduler)
                .flatMap((Function) ((Function<List<MakeupItemMetadata>, SingleSource>) metadataList -> downloadLookItems(consultationCallback, metadataList)))
                .ignoreElement()
                .doOnError(e -> logLookDownloadFailure(e))
                .doOnComplete(() -> onLookDownloadComplete(consultationCallback))
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static SingleSource downloadLookItems(ConsultationModeUnit.ActivationCallback callback, List<MakeupItemMetadata> metadataList) throws Exception {
        List<DownloadCompleteEvent> completeEvents = new ArrayList<>();
        // Looks are fetched in reverse order of the returned metadata, and blockingGet makes each
        // download finish before the next starts. Any failure throws out of the loop, fails the
        // chain, and skips the remaining looks and onComplete.
        for (MakeupItemMetadata itemMetadata : Lists.reverse(metadataList)) {
            DownloadCompleteEvent resultEvent = LookDownloadUtility.buildDownloadTask(itemMetadata).toSingle().blockingGet();
            callback.onActivated();
            ConsultationModeUnit.log("Test_Log", "downloadLook complete:" + resultEvent.getResultPath());
            completeEvents.add(resultEvent);
        }
        return Single.just(completeEvents);
    }

    private static void logLookDownloadFailure(Throwable throwable) throws Exception {
        ConsultationModeUnit.logError("Test_Log", "downloadLook all failed", throwable);
    }

    private static void onLookDownloadComplete(ConsultationModeUnit.ActivationCallback callback) throws Exception {
        callback.onComplete();
        ConsultationModeUnit.log("Test_Log", "downloadLook all complete");
    }
}
