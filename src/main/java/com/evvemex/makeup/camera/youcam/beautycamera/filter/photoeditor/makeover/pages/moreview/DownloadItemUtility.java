package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.pf.common.network.DownloadKey;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Downloads and stores single makeup items of the store, telling a callback how each goes. */
public final class DownloadItemUtility {
    private DownloadItemUtility() {
    }

    /** Told on the main thread how an item's download goes. */
    public interface DownloadCallback {
        void onComplete(MakeupItemMetadata item);

        void onProgress(MakeupItemMetadata item, double progress);

        void onError(MakeupItemMetadata item, Throwable error);
    }

    /** Downloads and stores the item of the category; completes once the callback was told, an error included. */
    static Completable download(MakeupItemMetadata item, CategoryType categoryType, DownloadCallback callback) {
        DownloadMakeupHelper.DownloadMakeupHandle handle = (DownloadMakeupHelper.DownloadMakeupHandle) DownloadMakeupHelper.TaskBuilder.of(item)
                .category(categoryType.name()).unzip(false).key(DownloadKey.Factory.create(item.getGuid())).build();
        return handle.toSingle(event -> callback.onProgress(item, event.getProgress()), AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .doOnSuccess(done -> new DownloadMakeupHelper.HandlePostDownloadTask(handle).run())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(done -> callback.onComplete(item))
                .doOnError(error -> callback.onError(item, error))
                .ignoreElement().onErrorComplete();
    }
}
