package com.pf.common.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pf.common.network.key.Key;

/** Part of the stand-in for the maker's download registry: keeps a running download in {@link DownloadManager} until it ends. */
public final class DownloadRegistry {
    private DownloadRegistry() {
    }

    public static void register(Key key, DownloadTask task, ListenableFuture<?> end) {
        DownloadManager.register(key, task);
        end.addListener(() -> DownloadManager.unregister(key, task), MoreExecutors.directExecutor());
    }
}
