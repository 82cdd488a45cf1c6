/*
 * Runs one SKU query and then downloads what it found, exposing the work as a single observable of
 * results. After the query, the chain updates the status cache and the saved preference. Then, on
 * success and unless SkuManager2 has generic downloads blocked, it records the fetched GUIDs,
 * downloads series logos and asks SkuManager2 to download the SKUs. cancel stops the query once,
 * and isCancelled reports it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ProductItemInfoUnit;
import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CancellationException;

final class SkuDownloader2 implements Cancellable
{
    final Observable<SkuResult<String>> observable;
    private final SkuQuery skuQuery;
    private final DownloadConfig config;
    private final NoticeRequest response;
    private final SkuManager2 skuProvider;
    /**
     * Empty until a successful query passes through downloadSeriesLogo; after that it is a lazy
     * view of the fetched GUIDs.
     */
    private Collection<String> skuIds = Collections.emptyList();
    /**
     * volatile so a cancel made on one thread is seen by isCancelled on threads running the
     * download.
     */
    private volatile boolean cancelled;

    SkuDownloader2(SkuManager2 skuProvider, NoticeRequest response, DownloadConfig config, boolean isFirstPage)
    {
        this.skuProvider = skuProvider;
        // createObservable runs before config and response are assigned; the chain reads those
        // fields only when results are emitted, not while it is built.
        skuQuery = createSkuQuery(response, config, isFirstPage);
        observable = createObservable();
        this.config = config;
        this.response = response;
    }

    void updateSkuIds(Collection<SkuMetadata> metadata)
    {
        skuIds = Collections2.transform(metadata, SkuMetadata::getGuid);
    }

    public void cancel()
    {
        // The flag makes cancel idempotent: the query is cancelled on the first call only.
        if (!cancelled)
        {
            cancelled = true;
            skuQuery.cancel();
        }
    }

    Collection<String> getSkuIds()
    {
        return skuIds;
    }

    @Override
    public boolean isCancelled()
    {
        return cancelled;
    }

    private static SkuQuery createSkuQuery(NoticeRequest response, DownloadConfig config, boolean fullTree)
    {
        return SkuQuery.create(response, config.taskId, fullTree, config.requestId);
    }

    private Observable<SkuResult<String>> createObservable()
    {
        return createDownloadObservable(skuQuery);
    }

    private Observable<SkuResult<String>> createDownloadObservable(final SkuQuery query)
    {
        Log.d("SkuManager", " create download generic sku observable");
        return query.run(SkuManager2.DOWNLOAD_SCHEDULER)
                .map(this::finishQuery)
                .toObservable()
                .flatMap(h -> downloadSeriesLogo(query, h));
    }

    /**
     * Runs for every query result, failed or not, so the status cache and the task ID preference
     * are saved even when the query reports an error.
     */
    private SkuResult finishQuery(SkuResult h) throws Exception
    {
        GenericSkuQuery.updateSkuStatusCache(response);
        SkuHelper.saveSkuPreference(Collections.singleton(config.taskId));
        return h;
    }

    private ObservableSource downloadSeriesLogo(SkuQuery query, SkuResult h) throws Exception
    {
        if (!h.isSuccess())
        {
            Log.d("SkuManager", " query skumetadata failed, return error");
            return Observable.just(new SkuResult(h.getError()));
        }

        if (skuProvider.genericDownloadBlocked.get())
        {
            Log.d("SkuManager", " query skumetadata failed, return error");
            return Observable.just(new SkuResult(new CancellationException()));
        }

        SkuQuery.SkuQueryResult result = (SkuQuery.SkuQueryResult) h.getValue();
        updateSkuIds(result.metadataList);
        Log.d("SkuManager", "begin download sku series logo");
        return ProductItemInfoUnit.downloadSkuSeriesLogos(result.metadataList)
                .onErrorResumeNext((Function<Throwable, CompletableSource>) SkuDownloader2::ignoreError)
                .doOnComplete(SkuDownloader2::logLogoFinished)
                .andThen(skuProvider.downloadSkus(result.metadataList, DownloadConfig.copyWithTaskId(config, query.config.locale), true));
    }

    private static CompletableSource ignoreError(Throwable e) throws Exception
    {
        return Completable.complete();
    }

    private static void logLogoFinished() throws Exception
    {
        Log.d("SkuManager", "download sku series logo finish");
    }
}
