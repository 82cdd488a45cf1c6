/*
 * Downloads one camera filter file for the current brand and region and keeps its location in
 * QuickLaunchPreferenceHelper.LaunchFlags. downloadBrandStoreFilters first requests the
 * brand-store settings and applies them to SkuManager2. It then picks filter guids by device type,
 * fetches their collage metadata, and downloads the first entry's file through
 * CachedFileDownloader unless a cached copy still exists. FileCache pairs the fixed
 * consultation_filter/CAMERA_FILTER folder with a CachePathStore backed by LaunchFlags. Every
 * createFileCache call builds the same pairing, so the download, getFilterCachePath and
 * clearFilterCache all share one folder and one saved path.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation;

import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.getBrandRegion;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.getBrandSetting;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.log;
import static com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.logError;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event.CollageEntity;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.CollageTemplateRequest.CollageTemplateByIdsRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BrandStoreResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests.ResourcePairIdRequest;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit.ActivationCallback;
import com.pf.common.android.DeviceUtils;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public final class ConsultationFilterDownloader {

    private static final String TAG_LOG = "Test_Log";

    public static Completable downloadBrandStoreFilters(final ActivationCallback callback) {
        final String brandId = getBrandSetting().getBrandId();
        final String region = getBrandRegion();
        // The region comes from getBrandRegion, and both values are needed for the settings
        // request.
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(region)) {
            return Completable.error(new RuntimeException("brand and store id should not be empty"));
        }
        // ALWAYS_NETWORK makes every call fetch fresh settings instead of a cached response. The
        // activation callback is attached with doFinally at the end, so it runs after success,
        // error or dispose.
        return new ResourcePairIdRequest(brandId, region)
                .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
                .build()
                .doOnError(e -> {
                    onSettingError(e);
                })
                .flatMap((Function<BrandStoreResponse, SingleSource<Collection<CollageEntity>>>) response -> downloadFiltersForResponse(brandId, region, response))
                .flatMapCompletable(new Function<Collection<CollageEntity>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Collection<CollageEntity> collection) throws Exception {
                        // Only the first entity in the collection is downloaded. An empty
                        // collection, or an entity without a download URI path, completes without
                        // downloading.
                        if (!CollectionUtils2.isEmpty(collection)) {
                            CollageEntity collageEntity = collection.iterator().next();
                            URI uri = collageEntity.getDownloadUri();
                            if (!isEmptyUri(uri)) {
                                String s = uri.toString();
                                log(TAG_LOG, "begin download live frame with type= " + collageEntity.getType() + ", download url=" + s);

                                return new CachedFileDownloader(s, createFileCache())
                                        .download().ignoreElement();
                            }
                        }
                        return Completable.complete();
                    }

                    private boolean isEmptyUri(URI uri) {
                        return uri == null || TextUtils.isEmpty(uri.getPath());
                    }
                })
                .doOnError((Consumer<Throwable>) e -> onFilterDownloadError(e))
                .doFinally(callback::onActivated);

    }

    private static void onSettingError(Throwable e) throws Exception {
        logError(TAG_LOG, "getBrandStoreSetting error", e);
    }

    private static SingleSource<Collection<CollageEntity>> downloadFiltersForResponse(String brandId, String region, BrandStoreResponse response) throws Exception {
        // The brand-store setting is applied before the guids are checked, so it stays set even
        // when this method returns the "no filter guids" error.
        SkuManager2.getInstance().setBrandStoreSetting(SkuHelper.getBrandStoreSetting(brandId, region));
        boolean isTablet = DeviceUtils.isTablet();
        List<String> guids;
        // Tablets prefer the tablet list and fall back to the phone list; phones do the reverse.
        // For example, on a phone with an empty filter list and tablet guids [g1], the result is
        // [g1].
        if (isTablet) {
            guids = pickFilterGuids(response.getTabletFilterGuids(), response.getFilterGuids());
        } else {
            guids = pickFilterGuids(response.getFilterGuids(), response.getTabletFilterGuids());
        }
        if (CollectionUtils2.isEmpty(guids)) {
            return Single.error(new IllegalArgumentException("no filter guids"));
        }
        log(TAG_LOG, "get live frame is tablet: " + isTablet + " with guids " + guids);
        return new CollageTemplateByIdsRequest(guids, brandId).build();
    }

    private static void onFilterDownloadError(Throwable e) throws Exception {
        logError(TAG_LOG, "downloadFilter failed", e);
    }

    private static List<String> pickFilterGuids(List<String> primary, List<String> secondary) {
        // Emptiness is judged by CollectionUtils2.isEmpty. If both lists are empty, the empty
        // secondary list is returned and the caller turns it into an error.
        if (CollectionUtils2.isEmpty(primary)) {
            return secondary;
        }
        return primary;
    }

    static Single<Integer> getFilterCount() {
        final String brandId = getBrandSetting().getBrandId();
        String region = getBrandRegion();
        if (TextUtils.isEmpty(brandId) || TextUtils.isEmpty(region)) {
            // Missing ids give a count of 0 instead of an error, unlike downloadBrandStoreFilters.
            return Single.just(0);
        }
        return RequestBuilderHelper.createBrandStoreSettingRequest(brandId, region)
                .toSingle(NetworkTaskManagerProvider.getTaskManager(), Schedulers.io())
                .map(response -> countFilters(response));
    }

    private static Integer countFilters(BrandStoreResponse response) throws Exception {
        // Only the phone filter guid list is checked here, and the result is 0 or 1 whatever the
        // list length, e.g. three guids still count as 1.
        if (CollectionUtils2.isEmpty(response.getFilterGuids())) {
            return 0;
        }
        return 1;
    }

    /**
     * Returns an empty string when no saved file exists on disk.
     */
    public static String getFilterCachePath() {
        File file = getCacheFile();
        if (file != null) {
            return file.getAbsolutePath();
        }
        return "";
    }

    public static Completable clearFilterCache() {
        // Runs on the io scheduler. The saved path is reset before the folder is deleted, so
        // getFilterCachePath returns an empty string once this completes.
        return createFileCache().clearCache()
                .subscribeOn(Schedulers.io());
    }

    private static File getCacheFile() {
        return createFileCache().getExistingFile();
    }

    /**
     * A new instance on each call, but its state lives only in the folder and the LaunchFlags
     * entry, so all instances see the same cache.
     */
    private static FileCache createFileCache() {
        return new FileCache(
                new File(DownloadFolderHelper.getDownloadFolder() + "/consultation_filter/CAMERA_FILTER"), new CachePathStore() {
            @Override
            public String getSavedPath() {
                return QuickLaunchPreferenceHelper.LaunchFlags.getConsultationFilterPath();
            }

            @Override
            public void setSavedPath(String s) {
                QuickLaunchPreferenceHelper.LaunchFlags.setConsultationFilterPath(s);
            }

            @Override
            public void resetSavedPath() {
                QuickLaunchPreferenceHelper.LaunchFlags.clearConsultationFilterPath();
            }
        });
    }

    private static final class CachedFileDownloader {
        private final String url;
        private final FileCache cache;

        CachedFileDownloader(final String url, FileCache cache) {
            this.url = Objects.requireNonNull(url);
            this.cache = Objects.requireNonNull(cache);
        }

        Single<String> download() {
            // The folder is captured at assembly time, but the existence checks run on
            // subscription inside flatMap.
            return Single.just(cache.getDirectory())
                    .flatMap(new Function<File, SingleSource<String>>() {
                        @Override
                        public SingleSource<String> apply(File file) throws Exception {
                            final File existingFile = cache.getExistingFile();
                            // A download happens when the folder is missing or the saved file is
                            // gone; otherwise the saved path is returned without any network call.
                            if (!file.exists() || existingFile == null || !existingFile.exists()) {
                                return downloadTo(file)
                                        .map(s -> {
                                            // The saved path is the path from the download event
                                            // plus "/" and the URL's base name (its file name
                                            // without folder or extension). For example, a URL
                                            // ending in a/filter.zip appends "/filter".
                                            final String saveFilePath = s + "/" + getFileName();
                                            cache.saveFilePath(saveFilePath);
                                            return saveFilePath;
                                        });
                            }
                            return Single.just(existingFile.getPath());
                        }

                        private Single<String> downloadTo(File file) throws IOException {
                            // URI.create throws on a malformed URL. Because it runs inside
                            // flatMap, this reaches subscribers as an error.
                            URI uri = URI.create(url);
                            return new FileDownloadRequest()
                                    .uri(uri)
                                    .key(com.pf.common.network.DownloadKey.Factory.fromUrl(uri.toString()))
                                    .folder(file)
                                    .taskManager(NetworkTaskManagerProvider.getTaskManager())
                                    .start()
                                    .map(event -> getFilePath(event));
                        }

                        private String getFileName() {
                            return FilenameUtils.getBaseName(url);
                        }

                        private String getFilePath(DownloadCompleteEvent event) throws Exception {
                            return event.getFile().getPath();
                        }
                    });
        }
    }

    private static final class FileCache {
        private final File directory;
        private final CachePathStore pathStore;

        FileCache(File directory, CachePathStore pathStore) {
            this.directory = Objects.requireNonNull(directory);
            this.pathStore = Objects.requireNonNull(pathStore);
        }

        File getDirectory() {
            return directory;
        }

        /**
         * Returns null when the saved path does not name an existing file, which tells callers to
         * download again.
         */
        File getExistingFile() {
            File file = new File(pathStore.getSavedPath());
            if (file.exists()) {
                return file;
            }
            return null;
        }

        /**
         * Only records the path in the store; it does not check that the file exists.
         */
        public void saveFilePath(String s) {
            pathStore.setSavedPath(s);
        }

        /**
         * Nothing happens until the returned Completable is subscribed; the stored path is cleared
         * first and the directory is deleted after it.
         */
        Completable clearCache() {
            return Completable.fromRunnable(new Runnable() {
                @Override
                public void run() {
                    pathStore.resetSavedPath();
                    FileUtils2.delete(directory);
                }
            });
        }
    }

    /**
     * Abstracts where the cached file path is persisted; the only implementation in this code
     * reads and writes the consultation filter path in LaunchFlags.
     */
    interface CachePathStore {
        String getSavedPath();

        void setSavedPath(String path);

        void resetSavedPath();
    }

}
