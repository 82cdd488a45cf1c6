/*
 * Starts makeup item downloads for a string key and tracks which keys are in flight.
 * downloadMetadata asks the network for metadata on that one key, starts one download task per
 * returned item and zips their completion Singles. The zipped Single resolves with the first
 * item's event once every item has finished. Two static maps hold shared state: loadingKeys marks
 * keys with a request under way, and callbacks holds at most one listener per key, which
 * createDownloads takes out of the map when it runs. The returned Single is cached, so later
 * subscribers get the same outcome without a second request.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.collect.Lists;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

public final class DownloadTaskManager {
    /**
     * Filled by downloadMetadata and emptied by its doFinally action. isLoading reads it by plain
     * string lookup.
     */
    private static final Collection<String> loadingKeys = new HashSet();
    /**
     * A second registerCallback for the same key replaces the first, so only the latest listener
     * for a key is kept.
     */
    private static final Map<String, DownloadCallback> callbacks = new HashMap();

    public interface DownloadCallback {
        void onComplete();

        void onError(Throwable th);

        void onProgress(double progress);

        void onSubscribe(Disposable disposable);
    }

    public static boolean isLoading(String guid) {
        return loadingKeys.contains(guid);
    }

    /**
     * The callback is used only if it is registered before the metadata response reaches
     * createDownloads for this key. Otherwise it stays in the map until a later download of the
     * same key.
     */
    public static void registerCallback(String key, DownloadCallback callback) {
        callbacks.put(key, callback);
    }

    public static Single<DownloadCompleteEvent> downloadMetadata(final String key, final Consumer<DownloadProgressEvent> progressListener) {
        // The key reports as loading from this call until the action passed to doFinally(...) removes it.
        loadingKeys.add(key);
        return new NetworkRequests.MakeupItemsRequest(Lists.newArrayList(key)).execute().flatMap(new Function<List<MakeupItemMetadata>, Single<DownloadCompleteEvent>>() {
            @Override
            public Single<DownloadCompleteEvent> apply(List<MakeupItemMetadata> metadataList) {
                // The zip waits for all item downloads, and an error from any of them fails the
                // whole Single. On success only downloadResults[0] is passed on, so with items A,
                // B, C the caller sees A's event even though all three finished.
                return Single.zip(createDownloads(metadataList), downloadResults -> (DownloadCompleteEvent) downloadResults[0]);
            }

            private List<Single<DownloadCompleteEvent>> createDownloads(List<MakeupItemMetadata> metadataList) {
                DownloadTask lastTask = null;
                List<Single<DownloadCompleteEvent>> downloads = new ArrayList<>();
                for (MakeupItemMetadata metadata : metadataList) {
                    // Each task is keyed by its own item guid, not by the request key, and
                    // startDownload is called here inside flatMap, while the metadata response is
                    // being handled.
                    DownloadTask itemTask = DownloadMakeupHelper.Downloader.create(metadata).setDownloadKey(DownloadKey.Factory.create(metadata.getGuid())).startDownload();
                    // The shared progressListener receives progress events from every item,
                    // observed on the Android main thread.
                    downloads.add(itemTask.toSingle(progressListener, AndroidSchedulers.mainThread()));
                    // Only the task of the final item in the list is kept, so the registered
                    // callback follows just that one download.
                    lastTask = itemTask;
                }
                // The last task also reports progress and completion to the registered callback.
                final DownloadCallback callback = DownloadTaskManager.callbacks.remove(key);
                // The callback has already been removed from the map at this point. If the
                // metadata list was empty, lastTask is null and the callback is dropped without
                // ever being called.
                if (!(callback == null || lastTask == null)) {
                    // This subscription is separate from the Single returned to the caller, and
                    // the callback receives its Disposable through onSubscribe so that it can
                    // cancel it.
                    callback.onSubscribe(lastTask.toSingle(event -> callback.onProgress(event.getProgress()), AndroidSchedulers.mainThread())
                            .subscribe((Consumer<DownloadCompleteEvent>) event -> callback.onComplete(), (Consumer<Throwable>) callback::onError));
                }
                return downloads;
            }
        }).doFinally(() -> {
            // This runs once on success, error or disposal of the upstream. Because cache() comes
            // after it, repeat subscribers do not run it again.
            loadingKeys.remove(key);
        }).cache();
    }
}
