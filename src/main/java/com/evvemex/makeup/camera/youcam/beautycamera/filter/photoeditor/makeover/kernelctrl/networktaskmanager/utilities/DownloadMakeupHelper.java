package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types.CategoryType;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadManager;
import com.pf.common.network.DownloadOptions;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;
import com.pf.common.network.key.Key;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/**
 * Downloads makeup items (looks and feature items) of their metadata: the item's zip is fetched
 * and unpacked into the item's folder, and the template in it (makeup_template.xml at the folder
 * root) is stored once the item is done, or, in a batch, by its post-download task.
 */
public final class DownloadMakeupHelper {
    static final String TEMPLATE_FILE = "makeup_template.xml";

    private DownloadMakeupHelper() {
    }

    /** Work to do after every download of a batch ended. */
    public interface PostDownloadTask {
        void run() throws Exception;
    }

    /** The download of one item; after install, what its template stored. */
    public static class DownloadMakeupHandle implements DownloadTask {
        private final DownloadTask download;
        private final File zip;
        private final File folder;
        private final YMKPrimitiveData.SourceType source;
        private final boolean keepZip;
        private volatile TemplateUtils.ProcessResult processResult = new TemplateUtils.ProcessResult();

        DownloadMakeupHandle(DownloadTask download, File zip, File folder, YMKPrimitiveData.SourceType source, boolean keepZip) {
            this.keepZip = keepZip;
            this.download = download;
            this.zip = zip;
            this.folder = folder;
            this.source = source;
        }

        public TemplateUtils.ProcessResult getProcessResult() {
            return processResult;
        }

        /** Unpacks the downloaded zip (when there is one) into the item's folder and stores its template. */
        void install() throws Exception {
            if (zip != null && zip.isFile()) {
                UnzipHelper.unzip(zip, folder);
                if (!keepZip) {
                    zip.delete();
                }
            }
            TemplateUtils.Result result = PanelDataCenter.insertTemplate(folder.getPath(), TEMPLATE_FILE, source, null);
            if (result.getError() != null) {
                throw new Exception(result.getError());
            }
            processResult = result.getProcessResult();
        }

        @Override
        public boolean isDone() {
            return download.isDone();
        }

        @Override
        public double getProgress() {
            return download.getProgress();
        }

        @Override
        public Single<DownloadCompleteEvent> toSingle() {
            return download.toSingle();
        }

        @Override
        public Single<DownloadCompleteEvent> toSingle(Consumer<DownloadProgressEvent> progress) {
            return download.toSingle(progress);
        }

        @Override
        public Single<DownloadCompleteEvent> toSingle(Consumer<DownloadProgressEvent> progress, Scheduler scheduler) {
            return download.toSingle(progress, scheduler);
        }

        @Override
        public ListenableFuture<DownloadCompleteEvent> toFuture(DownloadOptions option) {
            return download.toFuture(option);
        }

        @Override
        public boolean cancel() {
            return download.cancel();
        }
    }

    /** A handle made of several items' handles (a look and its parts); each keeps its own result. */
    public static class CompositeDownloadHandle extends DownloadMakeupHandle {
        private final List<DownloadMakeupHandle> parts;

        public CompositeDownloadHandle(DownloadMakeupHandle first, List<DownloadMakeupHandle> parts) {
            super(first, null, first.folder, first.source, false);
            this.parts = new ArrayList<>(parts);
        }

        @Override
        void install() throws Exception {
            for (DownloadMakeupHandle part : parts) {
                part.install();
            }
        }

        @Override
        public boolean isDone() {
            if (!super.isDone()) {
                return false;
            }
            for (DownloadMakeupHandle part : parts) {
                if (!part.isDone()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean cancel() {
            boolean cancelled = super.cancel();
            for (DownloadMakeupHandle part : parts) {
                cancelled |= part.cancel();
            }
            return cancelled;
        }

        public List<TemplateUtils.ProcessResult> getProcessResults() {
            List<TemplateUtils.ProcessResult> results = new ArrayList<>();
            for (DownloadMakeupHandle part : parts) {
                results.add(part.getProcessResult());
            }
            return results;
        }
    }

    /** The post-download task of a handle: its install, told (the open rooms list what it stored). */
    public static final class HandlePostDownloadTask implements PostDownloadTask {
        private final DownloadMakeupHandle handle;

        public HandlePostDownloadTask(DownloadMakeupHandle handle) {
            this.handle = handle;
        }

        @Override
        public void run() throws Exception {
            handle.install();
            DownloadNotifier.notifyStored(handle.toSingle().blockingGet());
        }
    }

    /** Starts the download of an item's zip, as set up. */
    public static final class Downloader {
        private final java.net.URI zipUri;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private Key key;
        private boolean fromLooks;
        private String guid;
        private boolean cacheEnabled;
        private boolean notifyOnComplete = true;
        private YMKPrimitiveData.SourceType sourceType = YMKPrimitiveData.SourceType.DOWNLOAD;

        private Downloader(java.net.URI zipUri, String guid) {
            this.zipUri = zipUri;
            this.guid = guid;
        }

        public static Downloader create(MakeupItemMetadata metadata) {
            return new Downloader(metadata.getDownloadUri(), metadata.getGuid());
        }

        /** The item of the guid from its zip's address (no metadata at hand). */
        public static Downloader create(java.net.URI zipUri, String guid) {
            return new Downloader(zipUri, guid);
        }

        public Downloader setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Downloader setDownloadKey(Key key) {
            this.key = key;
            return this;
        }

        /** A look (true) or a feature item; looks and items keep separate folders. */
        public Downloader setFromLooks(boolean fromLooks) {
            this.fromLooks = fromLooks;
            return this;
        }

        public Downloader setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        /** Keeps the downloaded zip (the download cache) after it is unpacked. */
        public Downloader setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
            return this;
        }

        /** Stores the template as soon as the item is downloaded (false: its post-download task does). */
        public Downloader setNotifyOnComplete(boolean notifyOnComplete) {
            this.notifyOnComplete = notifyOnComplete;
            return this;
        }

        public Downloader setSourceType(YMKPrimitiveData.SourceType sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public DownloadTask startDownload() {
            File folder = new File(DownloadFolderHelper.getItemFolderPath(fromLooks, guid));
            File zip = DownloadFolderHelper.createDownloadFile(zipUri);
            FileDownloadRequest request = new FileDownloadRequest().setPriority(priority)
                    .setUri(zipUri).setFile(zip);
            if (key != null) {
                request.setKey(key);
            }
            DownloadTask download = request.submit();
            DownloadMakeupHandle handle = new DownloadMakeupHandle(download, zip, folder, sourceType, cacheEnabled);
            if (key != null) {
                DownloadManager.register(key, handle);
            }
            if (notifyOnComplete) {
                download.toSingle().subscribe(done -> {
                    handle.install();
                    DownloadNotifier.notifyStored(done);
                }, error -> { });
            }
            return handle;
        }
    }

    /** Downloads and stores the item now; its guid once stored. */
    public static Single<String> store(Downloader downloader) {
        DownloadMakeupHandle handle = (DownloadMakeupHandle) downloader.setNotifyOnComplete(false).startDownload();
        return handle.toSingle().map(done -> {
            handle.install();
            DownloadNotifier.notifyStored(done);
            return downloader.guid;
        });
    }

    /** Downloads and stores the look of the guid (its metadata asked of the server); the look's guid once stored. */
    public static Single<String> downloadLook(String lookGuid) {
        return download(lookGuid, true);
    }

    /** Downloads and stores the look (fromLooks) or feature item of the guid (its metadata asked of the server); its guid once stored. */
    public static Single<String> download(String guid, boolean fromLooks) {
        return new NetworkRequests.MakeupItemsRequest(
                java.util.Collections.singletonList(guid)).build()
                .flatMap(items -> {
                    if (items.isEmpty() || items.get(0) == null) {
                        throw new java.util.NoSuchElementException("no item " + guid);
                    }
                    return store(Downloader.create(items.get(0)).setFromLooks(fromLooks));
                });
    }

    /** Downloads and stores the look of the guid from its zip's address. */
    public static Single<String> downloadLook(String zipUrl, String lookGuid) {
        return store(Downloader.create(java.net.URI.create(zipUrl), lookGuid).setFromLooks(true));
    }

    /** The look, once its parts are stored: at once when it is, else after it is downloaded by its guid. */
    public static ListenableFuture<YMKPrimitiveData.LookData> checkLookAndDownloadMissingComponent(YMKPrimitiveData.LookData look) {
        if (PanelDataCenter.isLookAvailable(look.getGuid())) {
            return com.google.common.util.concurrent.Futures.immediateFuture(look);
        }
        com.google.common.util.concurrent.SettableFuture<YMKPrimitiveData.LookData> result = com.google.common.util.concurrent.SettableFuture.create();
        downloadLook(look.getGuid()).subscribe(guid -> result.set(look), result::setException);
        return result;
    }

    /** Told what the template of a downloaded look stored. */
    public interface OnFinishedParsingListener {
        void onFinishedParsing(TemplateUtils.ProcessResult processResult);
    }

    /** A look download from its zip address, with progress and the stored template's result told. */
    public static final class LookDownloader {
        private final String zipUrl;
        private final String lookGuid;
        private Consumer<DownloadProgressEvent> progress = event -> { };
        private OnFinishedParsingListener listener;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

        private LookDownloader(String zipUrl, String lookGuid) {
            this.zipUrl = zipUrl;
            this.lookGuid = lookGuid;
        }

        public static LookDownloader create(String zipUrl, String lookGuid) {
            return new LookDownloader(zipUrl, lookGuid);
        }

        public LookDownloader setProgressConsumer(Consumer<DownloadProgressEvent> progress) {
            this.progress = progress;
            return this;
        }

        public LookDownloader setOnFinishedParsingListener(OnFinishedParsingListener listener) {
            this.listener = listener;
            return this;
        }

        public LookDownloader setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public LookDownloader build() {
            return this;
        }

        /** The look's guid once stored; a stored look is not fetched again unless forced. */
        public Single<String> download(boolean force) {
            if (!force && PanelDataCenter.isLookAvailable(lookGuid)) {
                return Single.just(lookGuid);
            }
            DownloadMakeupHandle handle = (DownloadMakeupHandle) Downloader.create(java.net.URI.create(zipUrl), lookGuid)
                    .setFromLooks(true).setPriority(priority).setNotifyOnComplete(false).startDownload();
            return handle.toSingle(progress).map(done -> {
                handle.install();
                DownloadNotifier.notifyStored(done);
                if (listener != null) {
                    listener.onFinishedParsing(handle.getProcessResult());
                }
                return lookGuid;
            });
        }
    }

    /** Told when a download ends. */
    public interface DownloadCallback {
        void onComplete(DownloadCompleteEvent event);

        void onError(Throwable error);
    }

    /** Sets up an item download step by step (a look in the LOOKS category), then starts it. */
    public static final class TaskBuilder {
        private final Downloader downloader;
        private DownloadCallback callback;

        private TaskBuilder(MakeupItemMetadata metadata) {
            downloader = Downloader.create(metadata);
        }

        public static TaskBuilder of(MakeupItemMetadata metadata) {
            return new TaskBuilder(metadata);
        }

        /** The store category (by name): the LOOKS category keeps the item among the looks. */
        public TaskBuilder category(String category) {
            downloader.setFromLooks(CategoryType.LOOKS.name().equals(category));
            return this;
        }

        /** Unpacks and stores the item as soon as it is downloaded. */
        public TaskBuilder unzip(boolean unzip) {
            downloader.setNotifyOnComplete(unzip);
            return this;
        }

        public TaskBuilder key(Key key) {
            downloader.setDownloadKey(key);
            return this;
        }

        public TaskBuilder toTaskBuilder() {
            return this;
        }

        public TaskBuilder priority(NetworkTaskManager.TaskPriority priority) {
            downloader.setPriority(priority);
            return this;
        }

        public TaskBuilder callback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public DownloadTask build() {
            DownloadTask task = downloader.startDownload();
            if (callback != null) {
                task.toSingle().subscribe(callback::onComplete, callback::onError);
            }
            return task;
        }
    }
}
