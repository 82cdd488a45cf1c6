package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource;
import com.pf.common.utility.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Collage templates: fetches them by id or for a brand, stores a brand's templates where
 * CollageTemplateSource reads them (one folder per SKU and owner) and tells a listener.
 */
public final class CollageTemplateRequest {
    private CollageTemplateRequest() {
    }

    /** Told once a request for the SKU's templates has ended. */
    public interface CollageDownloadListener {
        void onCollageDownloaded(long skuId, String shareTarget, CollageDownloadResult result);
    }

    public static final class CollageDownloadResult {
        private final boolean success;

        CollageDownloadResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /** The templates of the ids, as the server lists them. */
    public static final class CollageTemplateByIdsRequest {
        private final List<String> guids;

        public CollageTemplateByIdsRequest(List<String> guids, String brandId) {
            this.guids = new ArrayList<>(guids);
        }

        public Single<Collection<CollageEntity>> build() {
            return new NetworkRequests.ConsultationListRequest(guids).execute().map(list -> (Collection<CollageEntity>) list);
        }
    }

    /** The templates of the brand (its setting's collage ids). */
    public static final class CollageTemplateByBrandRequest {
        public CollageTemplateByBrandRequest(int page, long skuId, String eventId, String brandId) {
        }

        public Single<Collection<CollageEntity>> build() {
            return new CollageTemplateByIdsRequest(ConsultationModeUnit.getBrandSetting().getCollageGuids(), "").build();
        }
    }

    /** When the brand's templates were last stored (0 when never). */
    public static final class CollageLastModifiedDateHelper {
        private CollageLastModifiedDateHelper() {
        }

        public static long getLastModified(long skuId, String eventId, String brandId) {
            return CollageTemplateSource.getFolder(skuId, brandId).lastModified();
        }
    }

    /** Downloads the brand's templates for the SKU, then tells the listener and the callback. */
    public static void downloadCollages(long skuId, String eventId, String brandId, CollageDownloadListener listener,
            ConsultationModeUnit.ActivationCallback callback) {
        finish(CollageTemplateSource.getInstance().downloadTemplates(skuId, brandId), skuId, "", brandId, listener, callback);
    }

    /**
     * Makes the templates of the SKU for the event or the share target at hand: an event's or a
     * brand's are downloaded, the SKU's own are read again from storage; the listener learns whether
     * any are there.
     */
    public static void request(long skuId, String eventId, String shareTargetId, CollageDownloadListener listener,
            ConsultationModeUnit.ActivationCallback callback) {
        Completable work = !eventId.isEmpty() ? CollageTemplateSource.getInstance().downloadEventTemplates(skuId, eventId)
                : shareTargetId.isEmpty() ? Completable.fromAction(() -> CollageTemplateSource.getInstance().load())
                : CollageTemplateSource.getInstance().downloadTemplates(skuId, shareTargetId);
        finish(work, skuId, eventId, shareTargetId, listener, callback);
    }

    private static void finish(Completable work, long skuId, String eventId, String owner, CollageDownloadListener listener,
            ConsultationModeUnit.ActivationCallback callback) {
        work.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> report(skuId, owner, isCached(skuId, eventId, eventId.isEmpty() ? owner : eventId), listener, callback),
                        error -> report(skuId, owner, false, listener, callback));
    }

    private static void report(long skuId, String owner, boolean success, CollageDownloadListener listener,
            ConsultationModeUnit.ActivationCallback callback) {
        if (listener != null) {
            listener.onCollageDownloaded(skuId, owner, new CollageDownloadResult(success));
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    /** Whether templates of the SKU for the share target are stored. */
    public static boolean isCached(long skuId, String eventId, String shareTargetId) {
        return !CollageTemplateSource.getInstance().findTemplates(skuId, shareTargetId).isEmpty();
    }

    /** Deletes every stored collage template. */
    public static void deleteDownloadContent() {
        // getFolder(sku, "") is the SKU's folder; its parent holds every SKU's templates.
        File collageFolder = CollageTemplateSource.getFolder(0, "").getParentFile();
        FileUtils2.delete(collageFolder);
        CollageTemplateSource.getInstance().load();
    }

    /**
     * Downloads the customer's collage templates (the brand's, when one is given) and hands over the
     * stored template files; the listener, if any, learns whether any are there. The version is the
     * template version last stored: the download replaces what is there.
     */
    public static Single<List<File>> requestTemplates(long customerId, String eventId, String brandId, CollageDownloadListener listener, float version) {
        return CollageTemplateSource.getInstance().downloadTemplates(customerId, brandId)
                .andThen(Single.fromCallable(() -> {
                    File[] files = CollageTemplateSource.getFolder(customerId, brandId).listFiles();
                    List<File> templates = files == null ? new ArrayList<File>() : java.util.Arrays.asList(files);
                    if (listener != null) {
                        listener.onCollageDownloaded(customerId, brandId, new CollageDownloadResult(!templates.isEmpty()));
                    }
                    return templates;
                })).subscribeOn(Schedulers.io());
    }
}
