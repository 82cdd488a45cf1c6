/*
 * Loads makeup item images into ImageViews with Glide and fetches makeup listings from the
 * network. loadMakeupItemImage and loadThumbnail pick a URI from the item for the requested image
 * type and end in loadImage. fetchMakeupItems chains a default request into a display-makeup
 * request that refreshes MakeupItemTreeManager. fetchDisplayMakeupMap serves the DISPLAY_MAKEUP
 * cache while it is fresh and non-empty; otherwise it bridges an Rx makeup-list request into a
 * ListenableFuture.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.DisplayMakeupResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.MakeupListResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.NoticeRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.MakeupItemTreeManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.MoreMakeupActivity;
import com.google.common.base.Function;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureWatcher;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CancellationException;

public class MakeupImageLoader {
    /**
     * @param sizeHint <=0 to load default image size
     */
    public static void loadMakeupItemImage(MakeupItemMetadata item, ImageView view, PanelDataCenter.ImageType type, final int sizeHint) {

        if (view == null) {
            return;
        }

        // Null items and the shared EMPTY item have no image to load.
        if (item == null || item == MakeupItemMetadata.EMPTY) {
            return;
        }

        Context context = view.getContext();
        // When the view belongs to an Activity, loading is skipped unless its permission check
        // passes. Other contexts skip the check.
        if (context instanceof Activity) {
            if (!PermissionChecker.forActivity((Activity) context).pass()) {
                return;
            }
        }

        URI uri = null;

        // INPLACE prefers the in-place URL and falls back to the thumbnail when that URL is empty.
        // THUMBNAIL uses the thumbnail, and every other type uses the full image URI.
        switch (type) {
            case INPLACE:
                if (TextUtils.isEmpty(item.getInplaceUrl())) {
                    uri = item.getThumbnailUri();
                } else {
                    uri = URI.create(item.getInplaceUrl());
                }
                break;
            case THUMBNAIL:
                uri = item.getThumbnailUri();
                break;
            default:
                uri = item.getImageUri();
                break;
        }

        // The java.net.URI is converted to an Android Uri through its string form, because Glide
        // loads the latter.
        loadImage(Uri.parse(uri.toString()), view, sizeHint);
    }

    /** As loadMakeupItemImage at the default size, showing the placeholder drawable until the image comes. */
    public static void loadThumbnail(MakeupItemMetadata item, ImageView view, PanelDataCenter.ImageType type, int placeholderResId) {
        if (view != null) {
            view.setImageResource(placeholderResId);
        }
        loadMakeupItemImage(item, view, type, 0);
    }

    /**
     * @param sizeHint <=0 to load default image size
     */
    public static void loadImage(Uri uri, ImageView view, int sizeHint) {
        if (view == null)
            return;

        Context context = view.getContext();
        // The permission check is repeated here because loadImage is also public and can be called
        // directly.
        if (context instanceof Activity) {
            if (!PermissionChecker.forActivity((Activity) context).pass()) {
                return;
            }
        }

        RequestOptions options = new RequestOptions();
        // Only a positive sizeHint changes the request options; zero or less keeps Glide's
        // defaults.
        if (sizeHint > 0) {
            options = options.placeholder(sizeHint);
        }

        // Glide.with(context) ties the request to that context's lifecycle, and into(view)
        // replaces any earlier Glide request on the same view.
        Glide.with(context)
                .load(uri)
                .apply(options)
                .into(view);
    }


    public static Single<DisplayMakeupResponse> fetchMakeupItems(final MakeupItemTreeManager.DisplayMakeupType type) {
        // The DisplayMakeupRequest is sent only after the default request succeeds; its tree, with
        // the NoticeRequest (the status it answers), becomes the tree manager's.
        return new NetworkRequests.DefaultRequest().
                execute()
                .flatMap(new io.reactivex.functions.Function<NoticeRequest, SingleSource<DisplayMakeupResponse>>() {
                    @Override
                    public SingleSource<DisplayMakeupResponse> apply(NoticeRequest status) throws Exception {
                        // The brand id comes from the quick-launch flags.
                        return new NetworkRequests.DisplayMakeupRequest(QuickLaunchPreferenceHelper.LaunchFlags.getBrandId(), -1L, type).execute()
                                .doOnSuccess(reply -> MakeupItemTreeManager.INSTANCE.update(type, status, reply.getTree()));
                    }
                }).doOnError(new Consumer<Throwable>() {

            @Override
            public void accept(Throwable throwable) throws Exception {
                // Cancellation is not handled as a failure. For any other error, the pack versions
                // known to the tree manager are sent for a check under the more-makeup pack
                // category. doOnError only observes, so the error still reaches the subscriber.
                if(!(throwable instanceof CancellationException)) {
                    final Map<Long, Long> packId2versionMap = MakeupItemTreeManager.INSTANCE.getPackVersions();
                    NetworkManager.getInstance().getTaskManager().checkPackVersions(MoreMakeupActivity.PACK_CATEGORY, packId2versionMap);
                }
            }
        });
    }

    public static ListenableFuture<Map<String, MakeupListResponse.Entry>> fetchDisplayMakeupMap() {
        // The cache is used only while it is not expired and only if it yields a non-empty map. An
        // expired cache or an empty map falls through to the network fetch.
        if(!ItemSource.DISPLAY_MAKEUP.isExpired()) {
            final SettableFuture<Map<String, MakeupListResponse.Entry>> result = SettableFuture.create();

            final MakeupListResponse response = getCached(ItemSource.DISPLAY_MAKEUP);
            final Map<String, MakeupListResponse.Entry> map = MakeupListResponse.toMap(response);
            if(!map.isEmpty()) {
                // Returns an already completed future, so listeners run at once.
                result.set(map);
                return result;
            }
        }

        // The network response is converted to the same map form, and the conversion runs when the
        // future completes.
        return FutureWatcher.from(fetchMakeupResponse()).transform(new Function<MakeupListResponse, Map<String, MakeupListResponse.Entry>>() {
            @Override
            public Map<String, MakeupListResponse.Entry> apply(MakeupListResponse res) {
                return MakeupListResponse.toMap(res);
            }
        });
    }

    /** The makeup list stored in the source, or null when it is missing or unreadable. */
    private static MakeupListResponse getCached(ItemSource source) {
        try {
            return new MakeupListResponse(source.getCache());
        } catch (Exception e) {
            return null;
        }
    }

    private static ListenableFuture<MakeupListResponse> fetchMakeupResponse() {
        SettableFuture<MakeupListResponse> resultFuture = SettableFuture.create();

        // Runs the makeup-list request at high priority on the io scheduler. Success completes the
        // future with the response, and failure completes it with the error.
        RequestBuilderHelper.makeupList()
                .priority(NetworkTaskManager.TaskPriority.HIGH)
                .build(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .subscribe(resultFuture::set, resultFuture::setException);

        // The subscription is not kept, so cancelling the returned future does not stop the
        // request.
        return resultFuture;
    }
}
