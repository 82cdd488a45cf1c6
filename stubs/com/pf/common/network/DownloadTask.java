package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.network.event.DownloadProgressEvent;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.Consumer;

/** Stands in for the maker's running download: its progress and its completion. */
public interface DownloadTask {
    boolean isDone();

    /** Progress from 0 to 1. */
    double getProgress();

    Single<DownloadCompleteEvent> toSingle();

    Single<DownloadCompleteEvent> toSingle(Consumer<DownloadProgressEvent> progress);

    Single<DownloadCompleteEvent> toSingle(Consumer<DownloadProgressEvent> progress, Scheduler scheduler);

    ListenableFuture<DownloadCompleteEvent> toFuture(DownloadOptions option);

    /** Stops the download; false when it can't be stopped. */
    default boolean cancel() {
        return false;
    }
    /** The completion, with progress reported on the scheduler. */
    default Single<DownloadCompleteEvent> onProgress(Consumer<DownloadProgressEvent> progress, Scheduler scheduler) {
        return toSingle(progress, scheduler);
    }
}
