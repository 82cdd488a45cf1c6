package com.pf.common.network.event;

import com.pf.common.network.key.Key;

import java.io.File;

/** Stands in for the maker's download-complete event: the key and the file written. */
public class DownloadCompleteEvent {
    private final Key key;
    private final File file;

    public DownloadCompleteEvent(Key key, File file) {
        this.key = key;
        this.file = file;
    }

    public Key getKey() {
        return key;
    }

    public File getFile() {
        return file;
    }

    public String getResultPath() {
        return file.getPath();
    }
}
