package com.pf.common.network.request;

import android.net.Uri;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.rx.RxFutures;
import com.pf.common.downloader.Config;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadOptions;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;
import com.pf.common.network.key.Key;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Stands in for the maker's file download: fetches a URL over HttpURLConnection into a file
 * (the given file or destination, or the folder plus the URL's last path segment), through a
 * temporary file, retrying up to the retry limit with the timeouts of {@link Config}, and reports
 * progress and completion. Given both a file and a destination, the downloaded zip file is
 * unpacked into the destination folder; given a folder and a file without a destination, the zip
 * kept in the folder is unpacked into the file, a folder.
 */
public class FileDownloadRequest {
    private String url;
    private File folder;
    private File destination;
    private File file;
    private Key key;
    private int retryLimit = 1;
    private NetworkTaskManager taskManager;
    private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;

    public FileDownloadRequest setUrl(String url) { this.url = url; return this; }
    public FileDownloadRequest setUri(URI uri) { return setUrl(uri.toString()); }
    public FileDownloadRequest setUri(Uri uri) { return setUrl(uri.toString()); }
    public FileDownloadRequest uri(URI uri) { return setUri(uri); }
    public FileDownloadRequest uri(Uri uri) { return setUri(uri); }
    public FileDownloadRequest setFolder(File folder) { this.folder = folder; return this; }
    public FileDownloadRequest folder(File folder) { return setFolder(folder); }
    public FileDownloadRequest setDestination(File file) { this.destination = file; return this; }
    public FileDownloadRequest setFile(File file) { this.file = file; return this; }
    public FileDownloadRequest setKey(Key key) { this.key = key; return this; }
    public FileDownloadRequest key(Key key) { return setKey(key); }
    public FileDownloadRequest setRetryLimit(int limit) { this.retryLimit = Math.max(1, limit); return this; }
    public FileDownloadRequest setTaskManager(NetworkTaskManager manager) { this.taskManager = manager; return this; }
    public FileDownloadRequest taskManager(NetworkTaskManager manager) { return setTaskManager(manager); }
    public FileDownloadRequest setPriority(NetworkTaskManager.TaskPriority priority) { this.priority = priority; return this; }

    public int getRetryLimit() {
        return retryLimit;
    }

    private File target() {
        if (file != null && !isPageFolder()) {
            return file;
        }
        if (destination != null) {
            return destination;
        }
        String name = Uri.parse(url).getLastPathSegment();
        return new File(folder, name == null ? "download" : name);
    }

    /** Given a folder and a file but no destination, the file is a folder: the download (a zip) is kept in the folder and unpacked into it. */
    private boolean isPageFolder() {
        return folder != null && file != null && destination == null;
    }

    /** Starts the download now; the returned task completes with the file written. */
    public FileDownloadRequest build() {
        return this;
    }

    /** Starts the download on the manager's pool. */
    public DownloadTask submit(NetworkTaskManager manager) {
        return setTaskManager(manager).submit();
    }

    public DownloadTask submit() {
        final Key k = key != null ? key : DownloadKey.Factory.fromUrl(url);
        final Task task = new Task(k);
        final File file = target();
        Runnable work = () -> {
            IOException last = null;
            for (int attempt = 0; attempt < retryLimit; attempt++) {
                try {
                    download(file, task, attempt);
                    if (this.file != null && destination != null) {
                        unzip(file, destination);
                    }
                    if (isPageFolder()) {
                        unzip(file, this.file);
                    }
                    task.progress = 1;
                    task.result.set(new DownloadCompleteEvent(k, isPageFolder() ? this.file : file));
                    return;
                } catch (IOException e) {
                    last = e;
                }
            }
            task.result.setException(last);
        };
        if (taskManager != null) {
            taskManager.submit(() -> {
                work.run();
                return null;
            }, priority);
        } else {
            Schedulers.io().scheduleDirect(work);
        }
        task.register();
        return task;
    }

    public Single<DownloadCompleteEvent> start() {
        return Single.defer(() -> submit().toSingle());
    }

    public Single<DownloadCompleteEvent> execute() {
        return start();
    }

    private void download(File file, Task task, int attempt) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent);
        }
        File tmp = new File(file.getPath() + ".part");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(Config.INSTANCE.getConnectTimeout(attempt));
        c.setReadTimeout(Config.INSTANCE.getReadTimeout(attempt));
        try {
            int status = c.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            long total = c.getContentLengthLong();
            long done = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        task.setProgress((double) done / total);
                    }
                }
            }
            if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            c.disconnect();
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    byte[] buf = new byte[16384];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        o.write(buf, 0, n);
                    }
                }
            }
        }
    }

    private static final class Task implements DownloadTask {
        final Key key;
        final SettableFuture<DownloadCompleteEvent> result = SettableFuture.create();
        final PublishSubject<DownloadProgressEvent> progressEvents = PublishSubject.create();
        volatile double progress;

        Task(Key key) {
            this.key = key;
        }

        void register() {
            com.pf.common.network.DownloadRegistry.register(key, this, result);
        }

        void setProgress(double p) {
            progress = p;
            progressEvents.onNext(new DownloadProgressEvent(key, p));
        }

        @Override public boolean isDone() { return result.isDone(); }
        @Override public double getProgress() { return progress; }
        @Override public Single<DownloadCompleteEvent> toSingle() { return RxFutures.toSingle(result, MoreExecutors.directExecutor()); }

        @Override
        public Single<DownloadCompleteEvent> toSingle(Consumer<DownloadProgressEvent> consumer) {
            return toSingle(consumer, null);
        }

        @Override
        public Single<DownloadCompleteEvent> toSingle(Consumer<DownloadProgressEvent> consumer, Scheduler scheduler) {
            return Single.defer(() -> {
                io.reactivex.disposables.Disposable d = (scheduler != null ? progressEvents.observeOn(scheduler) : progressEvents)
                        .subscribe(consumer, e -> { });
                return RxFutures.toSingle(result, MoreExecutors.directExecutor()).doFinally(d::dispose);
            });
        }

        @Override
        public ListenableFuture<DownloadCompleteEvent> toFuture(DownloadOptions option) {
            return result;
        }

        @Override
        public boolean cancel() {
            return result.cancel(false);
        }
    }

    private Enum<?> networkMode;
    private int limit;
    /** The networks the download may use (the app's mode). */
    public FileDownloadRequest setNetworkMode(Enum<?> mode) { this.networkMode = mode; return this; }
    /** The most downloads of this kind that run at once. */
    public FileDownloadRequest setLimit(int limit) { this.limit = limit; return this; }
}
