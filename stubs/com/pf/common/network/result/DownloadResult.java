package com.pf.common.network.result;

import java.io.File;

/** Stands in for the maker's download result: the file a download wrote. */
public class DownloadResult {
    private final File file;

    public DownloadResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
