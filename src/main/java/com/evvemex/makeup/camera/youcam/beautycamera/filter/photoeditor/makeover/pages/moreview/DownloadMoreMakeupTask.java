/*
 * Fetches every item of a store category page by page into one list, keeps those whose folder does
 * not exist on disk yet, and downloads them one at a time through DownloadItemUtility. Each
 * download completes even when it fails, so one bad item does not stop the rest. Only a failed
 * listing reaches the callback from here.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.app.Activity;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/** Downloads, one after another, the items of a store category that are not installed yet, while the activity lives. */
public class DownloadMoreMakeupTask {
    private static final int PAGE_SIZE = 50;

    /**
     * Held weakly, so the task does not keep the activity from being collected; get() then returns
     * null.
     */
    private final Reference<Activity> activity;
    private final CategoryType categoryType;
    private final DownloadItemUtility.DownloadCallback callback;

    public DownloadMoreMakeupTask(Activity activity, CategoryType categoryType, DownloadItemUtility.DownloadCallback callback) {
        this.activity = new WeakReference<>(activity);
        this.categoryType = categoryType;
        this.callback = callback;
    }

    /** A failure to list the category is told as an error of MakeupItemMetadata.EMPTY. */
    public void start() {
        boolean looks = categoryType == CategoryType.LOOKS;
        // Paging starts at index 1. The first item met while the activity is gone or finishing
        // ends the stream, and no later item is downloaded.
        listItems(CategoryType.getCategoryId(categoryType), 1)
                .flattenAsObservable(items -> items)
                .filter(item -> item != null && !new File(DownloadFolderHelper.getItemFolderPath(looks, item.getGuid())).exists())
                .takeWhile(item -> activity.get() != null && !activity.get().isFinishing())
                .concatMapCompletable(item -> DownloadItemUtility.download(item, categoryType, callback))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> { }, error -> callback.onError(MakeupItemMetadata.EMPTY, error));
    }

    /** The category's items from the (1-based) index on, page after page. */
    private static Single<List<MakeupItemMetadata>> listItems(long categoryId, int index) {
        return new NetworkRequests.PagedItemRequest(categoryId, index, PAGE_SIZE, GetMakeupItemList.Order.NEW).execute().flatMap(page -> {
            List<MakeupItemMetadata> items = page.getItems() == null ? new ArrayList<>() : new ArrayList<>(page.getItems());
            // For example, with 120 items in total: index 1 returns 50, so next is 51. Index 51
            // returns 50, so next is 101. Index 101 returns 20, so next is 121, which passes the
            // total and stops.
            int next = index + items.size();
            if (items.isEmpty() || next > page.getTotalCount()) {
                return Single.just(items);
            }
            // Later pages are appended after this one, keeping their order; a failing page fails
            // the whole listing.
            return listItems(categoryId, next).map(rest -> {
                items.addAll(rest);
                return items;
            });
        });
    }
}
