/*
 * Wraps a cancellable download worker with the SKU metadata it serves so it can run as a
 * prioritized task whose run just hands off to the worker. Equality and hashing use only the
 * metadata GUID, so a withPriority copy still matches the original, and since both hold the same
 * worker, cancelling either sets one shared flag.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.pf.common.check.ActivityIntentSource;
import com.pf.common.network.NetworkTaskManager;

final class SkuDownloadTask extends PrioritizedTask implements Runnable {
    static abstract class CancellableWorker implements Cancellable, Runnable {
        /**
         * Volatile so a cancel issued on one thread is seen by a worker running on another without
         * locking.
         */
        private volatile boolean cancelled = false;
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
        public void cancel() {
            cancelled = true;
        }
    }

    private final SkuMetadata metadata;
    private final CancellableWorker worker;

    SkuDownloadTask(final CancellableWorker worker, final SkuMetadata metadata, final NetworkTaskManager.TaskPriority priority) {
        super(priority);
        this.worker = worker;
        this.metadata = metadata;
    }

    @Override
    public void run() {
        worker.run();
    }

    SkuMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(final Object obj) {
        // TextUtils.equals also counts two null GUIDs as equal, so tasks with no GUID match each
        // other.
        return (obj instanceof SkuDownloadTask
                && android.text.TextUtils.equals(metadata.getGuid(), ((SkuDownloadTask)obj).metadata.getGuid()));
    }

    @Override
    public int hashCode() {
        return ActivityIntentSource.hashOf(metadata.getGuid());
    }

    void cancel() {
        try {
            worker.cancel();
        } catch (final Exception ignore) {
        }
    }

    static SkuDownloadTask withPriority(final SkuDownloadTask task, final NetworkTaskManager.TaskPriority priority) {
        return new SkuDownloadTask(task.worker, task.metadata, priority);
    }
}
