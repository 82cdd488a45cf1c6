/*
 * Collage work for the current brand, keyed by the brand id from the brand setting and by
 * VendorEntry.SkuClock.getDefaultId(). Most entry points fail with an error when the brand id is
 * empty, but getCollageCount does not check it. downloadCollagePage turns the listener-based
 * CollageTemplateRequest.downloadCollages into a Completable by routing the listener's result
 * through a PublishSubject. CollageTemplateLoader holds at most one guid filter, set by its
 * filterBy methods, and loadCollages applies it to the brand's templates from
 * CollageTemplateSource. The count and update checks query remote metadata or last-modified times
 * and do not download anything.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.getBrandSetting;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.log;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.logError;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.CollageDownloadListener;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.CollageDownloadResult;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.CollageLastModifiedDateHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.CollageTemplateByBrandRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.CollageTemplateByIdsRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.VendorEntry;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.ActivationCallback;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.collageBasicView.CollageTemplateSource.CollageTemplate;
import com.google.common.base.Predicates;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.subjects.Subject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Downloads, counts and deletes brand collages, checks for collage updates, and loads collage
 * templates with optional guid filters.
 */
public final class CollageDownloader {

    private static final String TAG_LOG = "Test_Log";

    public static Completable downloadCollagePage(final ActivationCallback callback) {
        final String brandId = getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            log(TAG_LOG, "download collage error, brand id is empty");
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }

        // The subject bridges the callback result into Rx. The download is started right away on
        // this call, not on subscription, and the listener pushes its success or failure into the
        // subject.
        Subject<Object> subject = PublishSubject.create();
        log(TAG_LOG, "start download collage page");
        CollageTemplateRequest.downloadCollages(VendorEntry.SkuClock.getDefaultId(), "", brandId,
                new CollageDownloadCallback(subject, brandId), callback);
        // fromObservable ignores the brand id emitted by the listener and only forwards completion
        // or error. doOnError logs, and the error is still passed on.
        return Completable.fromObservable(subject)
                .doOnError((Consumer<Throwable>) e -> onCollageDownloadError(e))
                .doFinally(() -> logCollageFinish());
    }

    private static void onCollageDownloadError(Throwable e) throws Exception {
        logError(TAG_LOG, "download collage page failed", e);
    }

    private static void logCollageFinish() throws Exception {
        log(TAG_LOG, "download collage page finish");
    }

    /**
     * The lookup runs on subscription inside map. The lambda reads the captured collageIds rather
     * than its list parameter, but both hold the same list. A null or empty result from the source
     * becomes an error instead of an empty list.
     */
    public static Single<List<CollageTemplate>> loadCollageTemplates(final List<String> collageIds) {
        return Single.just(collageIds)
                .map(new Function<List<String>, List<CollageTemplate>>() {
                    @Override
                    public List<CollageTemplate> apply(List<String> list) throws Exception {
                        List<CollageTemplate> templates =
                                CollageTemplateSource.getInstance().getTemplatesByIds(collageIds);
                        if (CollectionUtils2.isEmpty(templates)) {
                            throw new RuntimeException("collages doesn't exists");
                        }

                        return templates;
                    }
                });
    }

    /**
     * Only the brand id check happens here; the actual work and its scheduling belong to
     * CollageTemplateSource.downloadTemplates.
     */
    public static Completable downloadCollageSource() {
        final String brandId = getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }
        return CollageTemplateSource.getInstance()
                .downloadTemplates(VendorEntry.SkuClock.getDefaultId(), brandId);
    }

    /** Deletes the brand's stored collage templates (its folder), when subscribed. */
    static Completable deleteCollageSource() {
        // The brand id is read at call time, but the folder is deleted only when the returned
        // Completable is subscribed.
        final String brandId = getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            return Completable.error(new RuntimeException("brand id should not be empty"));
        }
        return Completable.fromRunnable(() -> FileUtils2.delete(
                CollageTemplateSource.getFolder(VendorEntry.SkuClock.getDefaultId(), brandId)));
    }

    public static SingleSource<Boolean> hasCollageUpdate() {
        // The clock id and brand id are captured when this method is called, while the update time
        // is read later, inside the callable, on subscription.
        final long clockValue = VendorEntry.SkuClock.getDefaultId();
        final String brandId = getBrandSetting().getBrandId();
        if (TextUtils.isEmpty(brandId)) {
            log(TAG_LOG, "no brand id, return error in checkCollageUpdates");
            return Single.error(new RuntimeException("brand id should not be empty"));
        }

        log(TAG_LOG, "start check for collage update");
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                log(TAG_LOG, "start check collage last modified");
                final long notifiedTime = getBrandSetting().getUpdateTime();
                final long resourceModifiedTime =
                        CollageLastModifiedDateHelper.getLastModified(clockValue, "", brandId);

                // An update exists only when the notified time is strictly newer. For example, a
                // notified time of 2000 against a last-modified time of 1500 gives true, and equal
                // values give false.
                return notifiedTime > resourceModifiedTime;
            }
        });
    }

    static Single<Integer> getCollageCount() {
        log(TAG_LOG, "Start create collage download count single");
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                log(TAG_LOG, "Start check if brand has collages");
                // The id list is used only in consultation mode and only when the store collage
                // guid list is non-empty; every other case falls back to listing by brand.
                return QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode() && !CollectionUtils2.isEmpty(getBrandSetting().getStoreCollageGuids());
            }
        }).flatMap(new Function<Boolean, SingleSource<Collection<CollageEntity>>>() {
            @Override
            public SingleSource<Collection<CollageEntity>> apply(Boolean useCollageIds) throws Exception {
                // The brand id is not checked for emptiness here, unlike the download methods, so
                // an empty id is passed on to the request.
                final String brandId = getBrandSetting().getBrandId();
                if (useCollageIds) {
                    log(TAG_LOG, "Start get collage metadata from collage id in setting");
                    return new CollageTemplateByIdsRequest(getBrandSetting().getStoreCollageGuids(), brandId).build();
                }

                log(TAG_LOG, "Start get collage metadata from brand Id");
                // The leading 0 is passed as-is to the by-brand request; its meaning is defined by
                // CollageTemplateByBrandRequest.
                return new CollageTemplateByBrandRequest(0, VendorEntry.SkuClock.getDefaultId(), "", brandId).build();
            }
        }).flatMap(new Function<Collection<CollageEntity>, SingleSource<Integer>>() {
            @Override
            public SingleSource<Integer> apply(Collection<CollageEntity> collections) throws Exception {
                log(TAG_LOG, "Return collage download count");
                // The count is the number of metadata entries returned, so two entries give 2.
                // This is a download count, not a presence flag as in the other downloaders.
                return Single.just(collections.size());
            }
        });
    }

    /**
     * Adapts the download listener to the subject: a success emits the brand id and then
     * completes, and a failure signals a single RuntimeException. The skuId and shareTarget
     * arguments are ignored.
     */
    private static final class CollageDownloadCallback implements CollageDownloadListener {

        private final Subject<Object> subject;
        private final String brandId;

        private CollageDownloadCallback(Subject<Object> subject,
                                        String brandId) {
            this.subject = Objects.requireNonNull(subject);
            this.brandId = Objects.requireNonNull(brandId);
        }

        @Override
        public void onCollageDownloaded(long skuId, String shareTarget, CollageDownloadResult result) {
            if (result.isSuccess()) {
                subject.onNext(brandId);
                subject.onComplete();
            } else {
                subject.onError(new RuntimeException("download collage failed"));
            }
        }
    }

    /**
     * Each filterBy call replaces the previous predicate, so only the last one called applies. A
     * filter built from an empty guid list is stored as null, which lets every template through
     * rather than none.
     */
    public static final class CollageTemplateLoader {

        private Predicate<CollageTemplate> predicate;

        public CollageTemplateLoader filterByCollectionIds() {
            predicate = CollectionUtils2.isEmpty(getBrandSetting().getCollageGuids()) ? null : new CollageGuidPredicate(getBrandSetting().getCollageGuids());
            return this;
        }

        public CollageTemplateLoader filterByStoreIds() {
            predicate = CollectionUtils2.isEmpty(getBrandSetting().getStoreCollageGuids()) ? null : new CollageGuidPredicate(getBrandSetting().getStoreCollageGuids());
            return this;
        }

        /**
         * Fails when the brand has no templates at all, but a filter that rejects every template
         * yields an empty list. For example, templates a, b, c with guids [a, c] give [a, c].
         */
        public Single<List<CollageTemplate>> loadCollages() {
            return Observable.just(getBrandSetting().getBrandId())
                    .<CollageTemplate>flatMap(s -> fetchCollages(s))
                    .filter((Predicate<CollageTemplate>) collageTemplate -> matchesFilter(collageTemplate))
                    .toList();
        }

        /**
         * Runs inside flatMap, so the thrown exception becomes an error on the returned Single.
         */
        private static ObservableSource fetchCollages(String s) throws Exception {
            final List<CollageTemplate> collageTemplates = CollageTemplateSource.getInstance()
                    .getTemplatesByBrand(Long.valueOf(VendorEntry.SkuClock.getDefaultId()), s);
            if (CollectionUtils2.isEmpty(collageTemplates)) {
                throw new RuntimeException("collages doesn't exists");
            }
            return Observable.fromIterable(collageTemplates);
        }


        private boolean matchesFilter(CollageTemplate collageTemplate) throws Exception {
            // A null predicate means no filter was set or its guid list was empty.
            return predicate == null || predicate.test(collageTemplate);
        }
    }

    /**
     * Membership test on a template's guid, built on Guava's Predicates.in, which checks the given
     * collection's contains method.
     */
    private static final class CollageGuidPredicate implements Predicate<CollageTemplate> {

        private final com.google.common.base.Predicate<String> guidPredicate;

        @Override
        public boolean test(CollageTemplate collageTemplate) throws Exception {
            return matchesGuid(collageTemplate);
        }

        private CollageGuidPredicate(Collection<String> guids) {
            this.guidPredicate = Predicates.in(guids);
        }

        public boolean matchesGuid(CollageTemplate collageTemplate) throws Exception {
            return guidPredicate.apply(collageTemplate.guid);
        }
    }
}
