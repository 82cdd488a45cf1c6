package com.pf.common.network;

/** Stands in for the maker's download options: the priority of the download task. */
public final class DownloadOptions {
    public final NetworkTaskManager.TaskPriority priority;

    public DownloadOptions(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
    }
}
