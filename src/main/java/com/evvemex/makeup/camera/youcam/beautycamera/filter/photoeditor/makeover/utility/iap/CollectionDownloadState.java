/*
 * Starts and tracks makeup downloads for single looks and purchased collections, and saves a
 * finished collection into PanelDataCenter. Each download becomes a MakeupCollectionDownloader:
 * either one look guid, or the collection's sub-items sorted into look, palette and pattern guids.
 * The task path builds a CollectionDownloadTask and registers it in activeDownloads. It then
 * subscribes to the download at once and feeds progress and the final complete event into
 * replaying subjects, which toSingle reads later. The Single path in downloadCollection first asks
 * PanelDataCenter whether the collection is stored, and downloads only when it is not.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.MakeupCollectionDownloader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadOptions;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;
import com.pf.common.network.key.Key;
import com.pf.common.rx.RxErrors;
import com.pf.common.rx.RxSchedulers2;
import com.pf.common.check.ActivityIntentSource;
import com.pf.ymk.model.MakeupMode;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.Subject;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;

/** Download state management for a makeup look collection. */
public final class CollectionDownloadState {
    private static final ProgressCallback downloadCallback =
            (guid, progress) -> CollectionDownloadState.reportProgress(guid, progress);
    /**
     * Keyed by the type argument of createDownloadTaskWithOptions: the look guid for startDownload
     * and the collection guid for startCollectionDownload. Entries are added when a task starts
     * and removed when that same task finishes.
     */
    private static final Map<String, CollectionDownloadTask> activeDownloads =
            new ConcurrentHashMap<>();

    /**
     * Throws InvalidParameterException for a null or empty guid before anything is registered.
     * Otherwise the downloader holds only this look and the task is keyed by the look guid. Each
     * item progress event is passed through unchanged instead of being averaged.
     */
    public static DownloadTask startDownload(
            IAPWebStoreHelper.Payload payload, String lookGuid) {
        if (TextUtils.isEmpty(lookGuid)) {
            throw new InvalidParameterException("guid is null or empty");
        }
        return CollectionDownloadTask.createDownloadTask(
                payload,
                lookGuid,
                new MakeupCollectionDownloader.Builder().addLookGuids(Lists.newArrayList(lookGuid)).build());
    }

    /**
     * Returns the task started under this key that has not yet finished, or null when none is
     * running. A null key throws NullPointerException because ConcurrentHashMap rejects null keys.
     */
    public static DownloadTask getActiveDownload(String guid) {
        return activeDownloads.get(guid);
    }

    /**
     * Keys the task by the collection guid and passes false, so a ProgressTracker averages the
     * sub-items into one collection progress. The downloader comes from buildDownloadState, which
     * sorts the payload's sub-items.
     */
    public static DownloadTask startCollectionDownload(IAPWebStoreHelper.Payload payload) {
        return CollectionDownloadTask.createDownloadTaskWithOptions(
                payload,
                payload.collectionGUID,
                buildDownloadState(payload),
                false);
    }

    /**
     * Resolves to true at once when checkCollectionReady reports the collection as stored.
     * Otherwise it downloads, inserts the collection into PanelDataCenter and resolves to whether
     * every item finished.
     */
    public static Single<Boolean> downloadCollection(
            IAPWebStoreHelper.Payload payload, String type) {
        // No one watches the progress: its events are dropped (the downloader takes no null).
        return downloadCollectionWithProgress(payload, type, event -> { }, Schedulers.io());
    }

    /**
     * Single.fromCallable defers the PanelDataCenter lookup until subscription, and an exception
     * thrown there reaches the subscriber as onError.
     */
    public static Single<Boolean> isPanelDataReady(String guid) {
        return Single.fromCallable((Callable<Boolean>) () -> queryPanelData(guid));
    }

    private static Boolean queryPanelData(String guid) throws Exception {
        return PanelDataCenter.hasPanelData(guid);
    }

    public static Single<Boolean> fetchPanelDataStatus(String id) {
        return PanelDataCenter.isCollectionDownloaded(id);
    }

    /**
     * Only the exact, case-sensitive type "MakeupCollection" consults PanelDataCenter. Any other
     * type, null included, resolves to false, so downloadCollection always starts a download for
     * it.
     */
    public static Single<Boolean> checkCollectionReady(String collectionId, String type) {
        if ("MakeupCollection".equals(type)) {
            return fetchPanelDataStatus(collectionId);
        } else {
            return Single.just(false);
        }
    }

    private static Single<Boolean> downloadCollectionWithProgress(
            IAPWebStoreHelper.Payload collection,
            String type,
            Consumer<DownloadProgressEvent> progressConsumer,
            Scheduler scheduler) {
        // subscribeOn moves the readiness check, and the download it may start, onto the io
        // scheduler. The scheduler argument is handed to downloadMakeupItems along with the
        // progress consumer.
        return checkCollectionReady(collection.collectionGUID, type)
                .flatMap((Function) ((Function<Boolean, SingleSource>)
                        isReady -> checkReadyThenDownload(collection, progressConsumer, scheduler, isReady)))
                .subscribeOn(Schedulers.io());
    }

    private static SingleSource checkReadyThenDownload(
            IAPWebStoreHelper.Payload collection,
            Consumer consumer,
            Scheduler handler,
            Boolean isReady)
            throws Exception {
        // A stored collection short-circuits to true without starting a download.
        return isReady ? Single.just(true) : startDownloadWithProgress(collection, consumer, handler);
    }

    private static SingleSource<Boolean> startDownloadWithProgress(
            IAPWebStoreHelper.Payload collection,
            Consumer<DownloadProgressEvent> consumer,
            Scheduler scheduler) {
        // observeOn hands the download result to the io scheduler, so the PanelDataCenter insert
        // in saveDownloadedPanelData runs there.
        return buildDownloadState(collection)
                .downloadMakeupItems(consumer, scheduler)
                .observeOn(Schedulers.io())
                .flatMap((Function<MakeupCollectionDownloader.DownloadResult, SingleSource<? extends Boolean>>)
                        result -> saveDownloadedPanelData(collection, result));
    }

    private static SingleSource saveDownloadedPanelData(
            IAPWebStoreHelper.Payload collection, MakeupCollectionDownloader.DownloadResult result)
            throws Exception {
        // Inserts the collection whether or not every item arrived. Once the insert completes, the
        // Single carries getFullyDownloaded, so a partial download yields false instead of an
        // error.
        return PanelDataCenter.insertCollection(collection).toSingleDefault(result.getFullyDownloaded());
    }

    /**
     * Sorts sub-items by apiType, compared case-insensitively. An SKU sub-item contributes its
     * skuGUID as a pattern. A MAKEUP_ITEM sub-item contributes its guid as a look when its type
     * maps to MakeupMode.LOOKS, and as a palette otherwise. Any other or null apiType is skipped.
     * For sub-items SKU s1, LOOKS item g1 and another-mode item g2, the builder gets looks [g1],
     * palettes [g2] and patterns [s1].
     */
    private static MakeupCollectionDownloader buildDownloadState(IAPWebStoreHelper.Payload payload) {
        MakeupCollectionDownloader.Builder builder = new MakeupCollectionDownloader.Builder();
        List<String> makeupGuids = new ArrayList<>();
        List<String> paletteGuids = new ArrayList<>();
        List<String> patternGuids = new ArrayList<>();

        for (IAPWebStoreHelper.SubItemInfo subItemInfo : payload.subItems) {
            String apiType = subItemInfo.apiType;
            if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                patternGuids.add(subItemInfo.skuGUID);
            } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                String type = subItemInfo.type;
                String guid = subItemInfo.guid;
                if (MakeupMode.valueOfType(type) == MakeupMode.LOOKS) {
                    makeupGuids.add(guid);
                } else {
                    paletteGuids.add(guid);
                }
            }
        }

        return builder
                .addLookGuids(makeupGuids)
                .addPaletteGuids(paletteGuids)
                .addPatternGuids(patternGuids)
                .build();
    }

    private static void reportProgress(String guid, double progress) {}

    @FunctionalInterface
    public interface ProgressCallback {
        void accept(String guid, double progress);
    }

    /**
     * Adapts a MakeupCollectionDownloader to the DownloadTask interface. The download itself is
     * driven by the subscription made in createDownloadTaskWithOptions. The task only exposes what
     * that chain pushes into its two subjects, plus the latest progress value.
     */
    private static final class CollectionDownloadTask implements DownloadTask {
        private final MakeupCollectionDownloader downloadHelper;
        private final Subject<DownloadCompleteEvent> completeSubject;
        private final Subject<DownloadProgressEvent> progressSubject;
        /**
         * Volatile because the progress callbacks write it while getProgress may read it from any
         * thread. It stays 0 until the first progress event arrives.
         */
        private volatile double progress;

        private CollectionDownloadTask(
                MakeupCollectionDownloader downloadHelper,
                Subject<DownloadCompleteEvent> completeSubject,
                Subject<DownloadProgressEvent> progressSubject) {
            this.downloadHelper = downloadHelper;
            this.completeSubject = completeSubject;
            this.progressSubject = progressSubject;
        }

        @Override
        public boolean isDone() {
            return downloadHelper.areAllDownloadsDone();
        }

        @Override
        public Single<DownloadCompleteEvent> toSingle() {
            // firstOrError on the size-1 replay subject yields the complete event even when
            // subscribed after the download finished. It fails with the chain's error, such as
            // DownloadFailedException, when the download failed.
            return completeSubject.firstOrError();
        }

        @Override
        public Single<DownloadCompleteEvent> toSingle(Consumer<DownloadProgressEvent> downloadProgressConsumer) {
            // Subscribing to the progress replay subject first delivers every earlier progress
            // event, then the live ones. doFinally drops that subscription once the completion
            // Single succeeds, fails or is disposed, so the consumer stops getting progress after
            // completion.
            Disposable subscription =
                    subscribeWithConsumer(downloadProgressConsumer, null);
            return completeSubject.firstOrError().doFinally(() -> disposeOnCancel(subscription));
        }

        private static void disposeOnCancel(Disposable subscription)
                throws Exception {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }

        @Override
        public Single<DownloadCompleteEvent> toSingle(
                Consumer<DownloadProgressEvent> downloadProgressConsumer, Scheduler scheduler) {
            // Works like the one-argument form, except that progress is observed on the given
            // scheduler.
            Disposable subscription =
                    subscribeWithConsumer(downloadProgressConsumer, scheduler);
            return completeSubject.firstOrError().doFinally(() -> disposeOnComplete(subscription));
        }

        private static void disposeOnComplete(Disposable subscription)
                throws Exception {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }

        private Disposable subscribeWithConsumer(
                Consumer<DownloadProgressEvent> downloadProgressConsumer, Scheduler scheduler) {
            // Starts from an already disposed Disposable, so a null consumer still yields
            // something the doFinally step can check and dispose without a null test.
            Disposable subscription = Disposables.disposed();
            if (downloadProgressConsumer != null) {
                // A null scheduler leaves delivery on the emitting thread. Errors on the progress
                // stream go to RxErrors.ERROR_CONSUMER rather than to the caller.
                subscription =
                        ((scheduler != null) ? progressSubject.observeOn(scheduler) : progressSubject)
                                .subscribe((Consumer<DownloadProgressEvent>) downloadProgressConsumer::accept,
                                        RxErrors.ERROR_CONSUMER);
            }
            return subscription;
        }

        @Override
        public ListenableFuture<DownloadCompleteEvent> toFuture(DownloadOptions option) {
            // Always throws; callers of this task must wait through toSingle.
            throw new NotImplementedException(
                    "Didn't support toFuture in makeup collection download, use toSingle instead.");
        }

        @Override
        public double getProgress() {
            return progress;
        }

        private static DownloadTask createDownloadTask(
                IAPWebStoreHelper.Payload collection,
                String type,
                MakeupCollectionDownloader downloadMakeupHelper) {
            // Passes true, so item progress events are forwarded raw and the task's progress is
            // whatever the last event reported.
            return createDownloadTaskWithOptions(collection, type, downloadMakeupHelper, true);
        }

        private static DownloadTask createDownloadTaskWithOptions(
                IAPWebStoreHelper.Payload collection,
                String type,
                MakeupCollectionDownloader downloadMakeupHelper,
                boolean useBeautyCircle) {
            // A replay size of 1 keeps the single complete event for late toSingle callers.
            // toSerialized serializes onNext, onError and onComplete calls arriving from different
            // threads, as the Subject contract requires.
            Subject<DownloadCompleteEvent> completeEventSubject =
                    ReplaySubject.<DownloadCompleteEvent>createWithSize(1).toSerialized();
            // Unbounded replay keeps every progress event for the life of the task, so each
            // progress subscriber first receives the whole history.
            Subject<DownloadProgressEvent> progressListener =
                    ReplaySubject.<DownloadProgressEvent>create().toSerialized();
            CollectionDownloadTask collectionDownloadTask =
                    new CollectionDownloadTask(downloadMakeupHelper, completeEventSubject, progressListener);
            // Registered before the download starts, so getActiveDownload finds the task from the
            // first progress event. put replaces any task already registered under the same key,
            // so getActiveDownload then returns the newest one.
            activeDownloads.put(type, collectionDownloadTask);
            // Without the flag, item progress is aggregated per collection; otherwise it is forwarded as is.
            Consumer<DownloadProgressEvent> progressTracker =
                    !useBeautyCircle
                            ? new ProgressTracker(
                                    collection,
                                    progressListener,
                                    collectionDownloadTask)
                            : downloadProgress ->
                                    updateProgressAndEmit(
                                            collectionDownloadTask,
                                            progressListener,
                                            downloadProgress);
            // The order matters. checkDownloadSuccess first turns a partial result into
            // DownloadFailedException, so downloadByMode writes panel data only for complete
            // downloads. The entry is then dropped if it still holds this task, and emitFinalProgress
            // publishes completion. The Throwable consumer forwards failures to
            // completeEventSubject.
            downloadMakeupHelper
                    .downloadMakeupItems(progressTracker, null)
                    .doOnSuccess((Consumer<MakeupCollectionDownloader.DownloadResult>) CollectionDownloadTask::checkDownloadSuccess)
                    .flatMap((Function) ((Function<MakeupCollectionDownloader.DownloadResult, SingleSource>)
                            downloadResult ->
                                    downloadByMode(useBeautyCircle, collection, type, downloadResult)))
                    .doFinally(() -> activeDownloads.remove(type, collectionDownloadTask))
                    .doOnSuccess((Consumer<MakeupCollectionDownloader.DownloadResult>)
                            downloadResult -> emitFinalProgress(completeEventSubject, downloadResult))
                    .doOnError((Consumer<Throwable>) completeEventSubject::onError)
                    .subscribe(RxSchedulers2.emptyObserver());
            // Returned while the download is running. Disposing a Single from toSingle only stops
            // listening, since toSingle subscribes to the subjects and not to the download chain.
            return collectionDownloadTask;
        }

        private static void updateProgressAndEmit(
                CollectionDownloadTask task,
                Subject<DownloadProgressEvent> progressSubject,
                DownloadProgressEvent downloadProgress)
                throws Exception {
            // The value is stored before the event is emitted, so getProgress is never older than
            // the last event a subscriber has seen.
            task.progress = downloadProgress.getProgress();
            progressSubject.onNext(downloadProgress);
        }

        private static void checkDownloadSuccess(
                MakeupCollectionDownloader.DownloadResult downloadResult) throws Exception {
            // Throwing inside doOnSuccess turns a partial result into an error. The chain then
            // skips the PanelDataCenter insert and completeEventSubject fails with
            // DownloadFailedException.
            if (!downloadResult.getFullyDownloaded()) {
                throw new YMKNetworkAPI.DownloadFailedException();
            }
        }

        private static SingleSource downloadByMode(
                boolean useBeautyCircle,
                IAPWebStoreHelper.Payload collection,
                String type,
                MakeupCollectionDownloader.DownloadResult downloadResult)
                throws Exception {
            // Both modes insert the collection into PanelDataCenter. toSingleDefault re-emits the
            // same DownloadResult once the insert completes, and an insert failure becomes the
            // chain's error.
            if (useBeautyCircle) {
                return PanelDataCenter.insertCollection(collection).toSingleDefault(downloadResult);
            } else {
                return PanelDataCenter.insertCollection(collection).toSingleDefault(downloadResult);
            }
        }

        private static void removeActiveDownload(String id) throws Exception {
            CollectionDownloadTask ignored = activeDownloads.remove(id);
        }

        private static void emitFinalProgress(
                Subject<DownloadCompleteEvent> completeEventSubject,
                MakeupCollectionDownloader.DownloadResult downloadResult)
                throws Exception {
            // Only the first item's complete report is published as the task's completion event.
            // onComplete follows, so the subject ends after that one event.
            MakeupCollectionDownloader.DownloadItemInfo downloadItemInfo =
                    downloadResult.getDownloadItemInfos().get(0);
            completeEventSubject.onNext(downloadItemInfo.getCompleteReport());
            completeEventSubject.onComplete();
        }
    }

    /**
     * Turns per-item progress into one collection progress. itemProgress is seeded at 0 for every
     * tracked sub-item. Each event for a tracked guid replaces that item's value, refreshes the
     * task's progress and emits the new average under the collection's key. A guid listed twice
     * among the sub-items is one map entry and counts once in the average.
     */
    private static final class ProgressTracker implements Consumer {
        private final Map<String, Double> itemProgress = new HashMap<>();
        private final Subject<DownloadProgressEvent> progressSubject;
        private final CollectionDownloadTask task;
        /**
         * Built from the collection guid, so every aggregate event carries the collection's key
         * rather than an item's key.
         */
        private final Key downloadKey;
        /**
         * Guards itemProgress, a plain HashMap, when onProgress is called concurrently.
         */
        private final Object lock = new Object();

        @Override
        public void accept(Object o) throws Exception {
            onProgress((DownloadProgressEvent) o);
        }

        private ProgressTracker(
                IAPWebStoreHelper.Payload collection,
                Subject<DownloadProgressEvent> progressSubject,
                CollectionDownloadTask task) {
            this.progressSubject = ActivityIntentSource.requireNonNull(progressSubject);
            this.downloadKey = DownloadKey.ItemKey.of(collection.collectionGUID);
            this.task = task;
            // Picks the same guid per sub-item as buildDownloadState, so incoming item keys match
            // the map: skuGUID for SKU sub-items and guid for makeup items. Sub-items of other api
            // types are not tracked.
            for (IAPWebStoreHelper.SubItemInfo subItemInfo : collection.subItems) {
                String apiType = subItemInfo.apiType;
                if (IAPWebStoreHelper.ApiType.SKU.getValue().equalsIgnoreCase(apiType)) {
                    itemProgress.put(subItemInfo.skuGUID, 0d);
                } else if (IAPWebStoreHelper.ApiType.MAKEUP_ITEM.getValue().equalsIgnoreCase(apiType)) {
                    itemProgress.put(subItemInfo.guid, 0d);
                }
            }
        }

        public void onProgress(DownloadProgressEvent downloadProgress) {
            // Assumes every event's key is a DownloadKey.ItemKey; any other Key type throws
            // ClassCastException.
            DownloadKey.ItemKey parent = (DownloadKey.ItemKey) downloadProgress.getKey();
            synchronized (lock) {
                // Events for guids not seeded in the constructor are ignored. With four tracked
                // items, one at 0.5 and the rest at 0, the emitted progress is 0.5 / 4 = 0.125.
                // Emitting inside the lock keeps aggregate events in the order their updates were
                // applied.
                if (itemProgress.containsKey(parent.getGuid())) {
                    itemProgress.put(parent.getGuid(), downloadProgress.getProgress());
                    task.progress = computeTotalProgress();
                    emitProgress(computeTotalProgress());
                }
            }
        }

        private void emitProgress(double progress) {
            progressSubject.onNext(new DownloadProgressEvent(downloadKey, progress));
        }

        /** Average progress of all tracked items, capped at 1. */
        private double computeTotalProgress() {
            double progressSum = 0;
            for (double progress : itemProgress.values()) {
                progressSum += progress;
            }

            // With no tracked items, 0 >= 0 returns 1.0 without dividing by zero. A sum at or
            // above the item count also returns exactly 1.0.
            if (progressSum >= itemProgress.size()) {
                return 1.0;
            } else {
                // For example, values 1.0, 1.0 and 0.5 sum to 2.5, which is below 3, giving 2.5 /
                // 3 ≈ 0.83.
                return progressSum / itemProgress.size();
            }
        }
    }
}
