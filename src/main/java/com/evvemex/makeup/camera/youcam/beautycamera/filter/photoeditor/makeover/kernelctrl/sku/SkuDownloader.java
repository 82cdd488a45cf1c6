/*
 * Downloads the image, content and DFP zips of one SKU in parallel and emits its metadata once
 * every part has finished; static helpers build the per-part download items and check, clear,
 * delete or move their folders. Each part has a BaseDownloader that checks the URL, submits a
 * FileDownloadRequest to the shared task manager, checks the file's MD5 and retries on failure,
 * and download() merges the three into one cached Single. The constructor fills the downloader and
 * done maps, which download() and both cancel methods then read. cancelUnfinished restarts pending
 * parts at high priority, while cancelAll stops them and sets a flag that makes the returned
 * Single fail with CancellationException.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import static com.pf.common.check.Preconditions.checkNotNull;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkLimits;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task.DownloadItem;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.task.NetworkMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ImageEngineUtils;
import com.google.common.collect.ImmutableList;
import com.pf.common.concurrent.ThreadFactoryBuilder;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager.TaskPriority;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.MaybeTransformer;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * SkuDownloader downloads the image zip, the content zip and the DFP zip of a SKU
 * from the urls of its metadata.
 */
public final class SkuDownloader {
    /**
     * Single thread on which the download chains run.
     */
    private static final Scheduler downloadScheduler = Schedulers.from(
            Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().name("SkuDownloaderThread")
                            .priority(Thread.MAX_PRIORITY).build()));

    /**
     * The SKU being fetched; download() emits this same object as its result once all parts
     * succeed.
     */
    private final SkuMetadata metadata;
    /**
     * Holds the request id checked against SkuManager2 before starting, and the starting priority.
     */
    private final DownloadConfig request;
    /**
     * Starting priority copied into each BaseDownloader; a downloader can later raise its own copy
     * to HIGH without touching this one.
     */
    private final TaskPriority priority;

    /**
     * Structure<type, downloader>
     */
    private final Map<DownloadType, BaseDownloader> downloaders = new ConcurrentHashMap<>();
    /**
     * Whether the download of each type has finished.
     */
    private final Map<DownloadType, Boolean> downloadDone = new ConcurrentHashMap<>();

    /**
     * Kept so the cached chain outlives the call that built it; each new subscriber shares the one
     * set of downloads.
     */
    private Single<SkuMetadata> downloadChain;
    /**
     * Volatile because cancelAll may set it from another thread while the chain's last map reads
     * it on the download thread.
     */
    private volatile boolean cancelled;

    /**
     * The imageVer argument only shapes the image and DFP task names; the second argument of each
     * downloader is the part's expected MD5, not a version.
     */
    SkuDownloader(SkuMetadata metadata, String imageVer, DownloadConfig request) {
        this.metadata = checkNotNull(metadata);
        this.priority = checkNotNull(request.priority);
        this.request = checkNotNull(request);

        // Image and DFP always get versioned tasks here, even for an empty imageVer, unlike
        // createTask, which falls back to the default task when the version is empty.
        downloaders.put(DownloadType.IMAGE_ZIP, new ImageZipDownloader(new VersionedImageZipTask(metadata, imageVer), metadata.getImageZipMd5()));
        downloaders.put(DownloadType.CONTENT_ZIP, new ContentZipDownloader(new ContentZipTask(metadata), metadata.getContentZipMd5()));
        downloaders.put(DownloadType.DFP_ZIP, new DfpZipDownloader(new VersionedDfpZipTask(metadata, imageVer), metadata.getDfpZipMd5()));

        // Every part starts as not done; only a successful, MD5-checked file flips its flag, so an
        // empty result such as a DFP part with no URL stays false.
        downloadDone.put(DownloadType.IMAGE_ZIP, false);
        downloadDone.put(DownloadType.CONTENT_ZIP, false);
        downloadDone.put(DownloadType.DFP_ZIP, false);
    }

    /**
     * Nothing is fetched until the returned Single is subscribed, because each startDownload()
     * builds a lazy chain; calling download() again rebuilds downloadChain and its downloaders'
     * work.
     */
    Single<SkuMetadata> download() {

        // A request cancelled before this point fails at once, without building any chain.
        if (SkuManager2.isRequestCancelled((CharSequence) request.requestId)) {
            return Single.error(new CancellationException());
        }

        Collection<Observable<DownloadResult>> parallelList = new ArrayList<>();

        for (final DownloadType type : downloaders.keySet()) {
            BaseDownloader downloader = downloaders.get(type);
            if (downloader == null) {
                continue;
            }

            // Each part yields a file, completes empty (e.g. DFP with no URL), or fails after its
            // retries.
            Maybe<File> cache = downloader.startDownload();
            final Maybe<DownloadResult> chain = cache
                    .doOnSuccess(new Consumer<File>() {
                        @Override
                        public void accept(File file) throws Exception {
                            // Recorded as soon as the file passes its MD5 check, so a later
                            // cancelUnfinished or cancelAll skips this part.
                            downloadDone.put(type, true);
                        }
                    })
                    .map(new Function<File, DownloadResult>() {
                        @Override
                        public DownloadResult apply(File entity) throws Exception {
                            return new DownloadResult(type, entity);
                        }
                    });
            // Converted so that all downloads can be combined into one chain.
            parallelList.add(chain.toObservable());
        }

        // merge runs the three parts at once; toList waits for all of them, and any part's error
        // fails the whole chain. With two files and one empty DFP part, the list holds two results
        // and metadata is still emitted.
        downloadChain = Observable.merge(parallelList)
                .toList()
                .map(new Function<List<DownloadResult>, SkuMetadata>() {
                    @Override
                    public SkuMetadata apply(List<DownloadResult> downloadResults) throws Exception {
                        return metadata;
                    }

                })
                .cache()
                .map(new Function<SkuMetadata, SkuMetadata>() {
                    @Override
                    public SkuMetadata apply(SkuMetadata metadata) throws Exception {
                        // Sits after cache() so the check runs for every subscriber: even after a
                        // cached success, a subscription made after cancelAll fails with
                        // CancellationException.
                        if (cancelled) {
                            throw new CancellationException();
                        }
                        return metadata;
                    }
                });
        return downloadChain;
    }

    /**
     * Cancels unfinished downloads so that they restart with high priority.
     */
    void cancelUnfinished() {
        // Only parts still marked not done are touched; the cancelled task is then restarted at
        // high priority by the retry in startDownload.
        for (DownloadType type : downloaders.keySet()) {
            Boolean done = downloadDone.get(type);
            if (done == null || done) {
                continue;
            }

            BaseDownloader downloader = downloaders.get(type);
            if (downloader == null) {
                continue;
            }

            downloader.markCancelled();
        }
    }

    /**
     * Cancels the whole download chain.
     */
    void cancelAll() {
        // Set before the tasks are cancelled so that any result emitted afterwards is turned into
        // a CancellationException by the last map in download().
        cancelled = true;
        for (DownloadType type : downloaders.keySet()) {
            Boolean done = downloadDone.get(type);
            if (done == null || done) {
                continue;
            }

            BaseDownloader downloader = downloaders.get(type);
            if (downloader == null) {
                continue;
            }

            // cancelRequested stays false here, so a CancellationException from the task is not
            // retried and reaches the merged chain.
            downloader.cancelTask();
        }
    }

    /**
     * Builds the download item for one part. A non-empty version picks the versioned task, whose
     * name has "/" plus the version appended, e.g. guid "abc" and version "2" give
     * "abc_IMAGE_ZIP/2", while null or "" gives "abc_IMAGE_ZIP"; the content zip has no versioned
     * form.
     */
    static SkuDownloadTask createTask(SkuMetadata metadata, DownloadType type, String version) {
        switch (type) {
            case IMAGE_ZIP:
                if (!TextUtils.isEmpty(version)) {
                    return new VersionedImageZipTask(metadata, version);
                }
                return new DefaultImageZipTask(metadata);

            case CONTENT_ZIP:
                return new ContentZipTask(metadata);

            case DFP_ZIP:
                if (!TextUtils.isEmpty(version)) {
                    return new VersionedDfpZipTask(metadata, version);
                }
                return new DefaultDfpZipTask(metadata);
        }

        // Only reached for a type the switch lacks a case for.
        throw new UnsupportedOperationException("DownloadType doesn't match");
    }

    /**
     * Builds a throwaway task only to ask DownloadFolderHelper for its folder, so the folder
     * follows the same name and version rules as createTask.
     */
    static String getDownloadFolder(SkuMetadata metadata, DownloadType type, String version) {
        SkuDownloadTask task = createTask(metadata, type, version);
        return DownloadFolderHelper.getFolderPath(task);
    }

    static String getTaskFolder(DownloadItem request) {
        return DownloadFolderHelper.getFolderPath(request);
    }

    static String getTaskTempFolder(DownloadItem request) {
        return DownloadFolderHelper.getTempFolderPath(request);
    }

    /**
     * True when every part that has a URI is up to date; parts without a URI are ignored, so a SKU
     * with no URLs counts as fully downloaded.
     */
    static boolean isAllDownloaded(SkuMetadata metadata, String version) {
        ImmutableList<SkuDownloadHandlers.SkuDownloadTask> downloadTasks = ImmutableList.of(
                new SkuDownloadHandlers.ImageZipDownloadHandler(metadata, version),
                new SkuDownloadHandlers.TemplateDownloadHandler(metadata),
                new SkuDownloadHandlers.DfpZipDownloadHandler(metadata, version)
        );

        // Stops at the first part that has a URI and is out of date.
        for (SkuDownloadHandlers.SkuDownloadTask task : downloadTasks) {
            if (task.hasUri() && !task.isUpToDate()) {
                return false;
            }
        }

        return true;
    }

    /**
     * True as soon as any part that has a URI reports its file missing; parts without a URI never
     * count.
     */
    static boolean isAnyCancelled(SkuMetadata metadata, String version) {
        ImmutableList<SkuDownloadHandlers.SkuDownloadTask> downloadTasks = ImmutableList.of(
                new SkuDownloadHandlers.ImageZipDownloadHandler(metadata, version),
                new SkuDownloadHandlers.TemplateDownloadHandler(metadata),
                new SkuDownloadHandlers.DfpZipDownloadHandler(metadata, version)
        );

        for (SkuDownloadHandlers.SkuDownloadTask task : downloadTasks) {
            if (task.hasUri() && task.isMissing()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes the files of every part that has a URI and is not up to date, leaving current parts
     * in place.
     */
    static void clearIncomplete(SkuMetadata metadata, String version) {
        ImmutableList<SkuDownloadHandlers.SkuDownloadTask> downloadTasks = ImmutableList.of(
                new SkuDownloadHandlers.ImageZipDownloadHandler(metadata, version),
                new SkuDownloadHandlers.TemplateDownloadHandler(metadata),
                new SkuDownloadHandlers.DfpZipDownloadHandler(metadata, version)
        );

        for (SkuDownloadHandlers.SkuDownloadTask task : downloadTasks) {
            if (task.hasUri() && !task.isUpToDate()) {
                task.deleteFile();
            }
        }
    }

    /** Deletes the SKU's downloaded parts (its unversioned folders), so an updated SKU is fetched anew. */
    static void deleteSku(SkuMetadata metadata, String brandId) {
        // Walks every DownloadType, content zip included, with a null version, so the default task
        // folders are the ones removed.
        for (DownloadType type : DownloadType.values()) {
            FileUtils2.delete(new File(getDownloadFolder(metadata, type, null)));
        }
    }

    /**
     * Never returns false: a mismatch throws, which the filter in fetch() turns into an error, so
     * the part is retried instead of completing empty.
     */
    static boolean verifyMd5(final String md5, File file) {
        String currentMd5 = ImageEngineUtils.getMd5(file.getPath());
        if (TextUtils.equals(md5, currentMd5)) {
            return true;
        } else {
            throw new RuntimeException("MD5 check failed");
        }
    }

    /**
     * Moves the image and DFP folders from their unversioned path to the path for imageVersion;
     * the content zip has no versioned folder and is skipped.
     */
    public static boolean moveFolders(SkuMetadata metadata, String imageVersion) {
        try {
            for (DownloadType type : DownloadType.values()) {
                if (DownloadType.CONTENT_ZIP == type) {
                    continue;
                }
                String path = SkuDownloader.getDownloadFolder(metadata, type, null);
                final File version_NONE_file = new File(path);
                if (version_NONE_file.exists()) {
                    // The folder is first renamed to a sibling ending in "_", which frees the old
                    // path so it can be re-created as a directory before the contents move on to
                    // the versioned path.
                    File movingFile = new File(version_NONE_file.getAbsolutePath() + "_");
                    version_NONE_file.renameTo(movingFile);

                    version_NONE_file.mkdirs();
                    movingFile.renameTo(new File(SkuDownloader.getDownloadFolder(metadata, type, imageVersion)));
                }
            }
        } catch (Throwable th) {
            // Any exception stops the loop, so a later type may be left unmoved, and the method
            // returns false.
            Log.error("SkuDownloader", "moveFolderToNewPath " + metadata.getGuid() + " failed", th);
            return false;
        }
        return true;
    }

    /**
     * Pairs a finished file with its part type as the parts flow through the merged chain.
     */
    private static final class DownloadResult {
        private final DownloadType type;
        private final File file;

        private DownloadResult(DownloadType type, File file) {
            this.type = type;
            this.file = file;
        }
    }

    /**
     * Runs one part's download: URL check, fetch and MD5 check on the download thread, and
     * retries. Inner class, so it reads the outer priority for its own starting value.
     */
    private class BaseDownloader {
        protected final DownloadItem request;

        /**
         * Per-downloader copy, raised to HIGH after a cancelUnfinished restart; fetch() reads it
         * when building each new request.
         */
        private volatile TaskPriority priority = SkuDownloader.this.priority;
        private volatile boolean cancelRequested;
        /**
         * Holds the expected MD5 passed to the constructor; fetch() compares the downloaded file
         * against it.
         */
        private final String version;

        /**
         * Counts failures across resubscriptions; the cancel-restart branch of the retry predicate
         * returns before incrementing it.
         */
        private int retryCount;
        /**
         * Volatile so cancelTask, called from another thread, sees the task submitted most
         * recently by fetch().
         */
        private volatile DownloadTask task;

        private BaseDownloader(DownloadItem request, String version) {
            this.request = checkNotNull(request);
            this.version = checkNotNull(version);
        }

        /**
         * The retry resubscribes from Single.just, so every attempt re-runs checkUrl and fetch()
         * with the current priority. A checkUrl failure is also retried like any other error.
         */
        private Maybe<File> startDownload() {
            return Single.just(request).filter(new Predicate<DownloadItem>() {
                @Override
                public boolean test(DownloadItem downloadItem) throws Exception {
                    return checkUrl();
                }
            }).compose(new MaybeTransformer<DownloadItem, File>() {
                @Override
                public MaybeSource<File> apply(Maybe<DownloadItem> upstream) {
                    return upstream.flatMap(new Function<DownloadItem, MaybeSource<File>>() {
                        @Override
                        public MaybeSource<File> apply(DownloadItem request) throws Exception {
                            return fetch();
                        }
                    });
                }
            }).observeOn(downloadScheduler).retry(new Predicate<Throwable>() {
                @Override
                public boolean test(Throwable throwable) throws Exception {
                    if (cancelRequested && throwable instanceof CancellationException) {
                        // restart once cancellation done
                        cancelRequested = false;
                        priority = TaskPriority.HIGH;
                        return true;
                    }

                    // retry at most twice
                    return retryCount++ < 2 && !(throwable instanceof CancellationException);
                }
            });
        }

        /**
         * Cancels the running task; the retry then restarts it with high priority.
         */
        private void markCancelled() {
            // Flag is set before the cancel so that the CancellationException from the task is
            // already seen as a restart request when it reaches the retry predicate.
            cancelRequested = true;
            cancelTask();
        }

        /**
         * check request url
         */
        protected boolean checkUrl() {
            // A URI without a host counts as invalid too, since SkuDownloadTask only turns empty
            // strings into null.
            if (request.getUri() == null || request.getUri().getHost() == null) {
                throw new IllegalArgumentException("metadata url is not valid, please check");
            }
            return true;
        }

        /**
         * Downloads go to the task's temp folder path; any leftover file there is removed and its
         * parent directories created before each attempt.
         */
        private File getTargetFile() {
            File file = new File(getTaskTempFolder(request));
            FileUtils2.delete(file);
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * Downloads the file and verifies its md5 string
         */
        protected MaybeSource<File> fetch() {
            FileDownloadRequest networkTask = new FileDownloadRequest()
                    .setUri(request.getUri())
                    .setFile(getTargetFile())
                    .setPriority(priority)
                    .setNetworkMode(NetworkMode.DEFAULT);
            // Only non-HIGH requests get the default network limit, so a restarted part downloads
            // without it.
            if (priority != TaskPriority.HIGH) {
                networkTask.setLimit(NetworkLimits.getDefaultLimit());
            }
            // The task is kept so cancelTask can stop this attempt; each new attempt replaces it.
            task = networkTask.submit(NetworkTaskManagerProvider.getTaskManager());

            return task.toSingle()
                    .observeOn(downloadScheduler)
                    .map(new Function<DownloadCompleteEvent, File>() {
                        @Override
                        public File apply(DownloadCompleteEvent event) throws Exception {
                            return event.getFile();
                        }
                    }).filter(new Predicate<File>() {
                        @Override
                        public boolean test(File file) throws Exception {
                            return verifyMd5(version, file);
                        }
                    }).doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // On any failure, MD5 mismatch included, the partial file is deleted;
                            // getTargetFile also re-creates the parent folders.
                            FileUtils2.delete(getTargetFile());
                        }
                    });
        }

        /**
         * Returns false when no task has been submitted yet; otherwise returns whatever the task's
         * own cancel reports.
         */
        boolean cancelTask() {
            if (task != null) {
                return task.cancel();
            }
            return false;
        }
    }

    /**
     * Download image zip
     */
    private final class ImageZipDownloader extends BaseDownloader {
        private ImageZipDownloader(DownloadItem request, String version) {
            super(request, version);
        }
    }

    /**
     * Download Content Zip
     */
    private final class ContentZipDownloader extends BaseDownloader {
        private ContentZipDownloader(DownloadItem request, String version) {
            super(request, version);
        }
    }

    /**
     * Download DFP zip
     * - Without a valid url nothing is downloaded and no error is raised
     */
    private final class DfpZipDownloader extends BaseDownloader {
        private DfpZipDownloader(DownloadItem request, String version) {
            super(request, version);
        }

        /**
         * With no URI or no host this completes empty, so the DFP part is simply absent from the
         * merged list instead of failing it.
         */
        @Override
        protected MaybeSource<File> fetch() {
            return request.getUri() != null && request.getUri().getHost() != null ?
                    super.fetch() : Maybe.<File>empty();
        }

        /**
         * Always passes, so the missing-URL case reaches fetch() and is handled there rather than
         * throwing.
         */
        @Override
        protected boolean checkUrl() {
            return true;
        }
    }

    /**
     * Download item for one part. All parts of a SKU share taskId (the guid's hashCode) and the
     * "sku" category, and differ in name, type suffix and optional version.
     */
    public static class SkuDownloadTask implements DownloadItem {
        private final long taskId;
        private final String fileName;
        private final String category;
        private final URI url;
        private final SkuMetadata metadata;

        SkuDownloadTask(long taskId, String fileName, String category, String url, SkuMetadata metadata) {
            this.taskId = taskId;
            this.fileName = fileName;
            this.category = category;
            // Empty or null URLs become a null URI, which checkUrl rejects and DfpZipDownloader
            // skips; a malformed non-empty URL makes URI.create throw here.
            this.url = TextUtils.isEmpty(url) ? null : URI.create(url);
            this.metadata = metadata;
        }

        @Override
        public long getTaskId() {
            return taskId;
        }

        @Override
        public String getName() {
            return fileName;
        }

        @Override
        public String getCategory() {
            return category;
        }

        @Override
        public URI getUri() {
            return url;
        }

        public SkuMetadata getMetadata() {
            return metadata;
        }
    }

    static class DefaultImageZipTask extends SkuDownloadTask {

        DefaultImageZipTask(SkuMetadata metadata) {
            super(
                    metadata.getGuid().hashCode(),
                    metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP,
                    "sku",
                    metadata.getImageZipUrl(),
                    metadata
            );
        }

    }

    static class VersionedImageZipTask extends SkuDownloadTask {

        VersionedImageZipTask(SkuMetadata metadata, String imageVer) {
            super(
                    metadata.getGuid().hashCode(),
                    metadata.getGuid() + "_" + DownloadType.IMAGE_ZIP + "/" + imageVer,
                    "sku",
                    metadata.getImageZipUrl(),
                    metadata
            );
        }

    }

    static class ContentZipTask extends SkuDownloadTask {

        ContentZipTask(SkuMetadata metadata) {
            super(
                    metadata.getGuid().hashCode(),
                    metadata.getGuid() + "_" + DownloadType.CONTENT_ZIP,
                    "sku",
                    metadata.getContentZipUrl(),
                    metadata
            );
        }
    }

    static class DefaultDfpZipTask extends SkuDownloadTask {

        DefaultDfpZipTask(SkuMetadata metadata) {
            super(
                    metadata.getGuid().hashCode(),
                    metadata.getGuid() + "_" + DownloadType.DFP_ZIP,
                    "sku",
                    metadata.getDfpZipUrl(),
                    metadata
            );
        }
    }

    static class VersionedDfpZipTask extends SkuDownloadTask {

        VersionedDfpZipTask(SkuMetadata metadata, String imageVer) {
            super(
                    metadata.getGuid().hashCode(),
                    metadata.getGuid() + "_" + DownloadType.DFP_ZIP + "/" + imageVer,
                    "sku",
                    metadata.getDfpZipUrl(),
                    metadata
            );
        }
    }

    /**
     * A SKU is downloaded in 3 parts.
     * <ul>
     * <li>{@link #CONTENT_ZIP}
     * <li>{@link #IMAGE_ZIP}
     * <li>{@link #DFP_ZIP}
     * </ul>
     */
    public enum DownloadType {
        /**
         * deleteSku and moveFolders walk the types in this order.
         */
        CONTENT_ZIP, IMAGE_ZIP, DFP_ZIP
    }

}
