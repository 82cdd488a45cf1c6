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

    /** The completion, with progress told on the scheduler. */
    default Single<DownloadCompleteEvent> awaitCompletion(Consumer<DownloadProgressEvent> progress, Scheduler scheduler) {
        return toSingle(progress, scheduler);
    }

    /** The toolbar's name for awaitCompletion. */
    default Single<DownloadCompleteEvent> onProgress(Consumer<DownloadProgressEvent> progress, Scheduler scheduler) {
        return awaitCompletion(progress, scheduler);
    }
}
