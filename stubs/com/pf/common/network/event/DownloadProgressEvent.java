package com.pf.common.network.event;

import com.pf.common.network.key.Key;

/** Stands in for the maker's download-progress event: the key and the progress from 0 to 1. */
public class DownloadProgressEvent {
    private final Key key;
    private final double progress;

    public DownloadProgressEvent(Key key, double progress) {
        this.key = key;
        this.progress = progress;
    }

    public Key getKey() {
        return key;
    }

    public double getProgress() {
        return progress;
    }
}
