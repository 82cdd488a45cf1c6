package com.pf.common.network;

import com.pf.common.network.key.Key;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stands in for the maker's download registry: the running download task of each key. */
public final class DownloadManager {
    private static final Map<Key, DownloadTask> tasks = new ConcurrentHashMap<>();

    private DownloadManager() {
    }

    /** The running task for the key, or null. */
    public static DownloadTask getTask(Key key) {
        return key == null ? null : tasks.get(key);
    }

    public static DownloadTask findHandle(Key key) {
        return getTask(key);
    }

    public static void register(Key key, DownloadTask task) {
        tasks.put(key, task);
    }

    static void unregister(Key key, DownloadTask task) {
        tasks.remove(key, task);
    }
}
