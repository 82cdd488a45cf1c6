/*
 * Wraps DownloadMakeupHelper.Downloader in a small builder. builder(metadata) creates the
 * downloader at once, setKey passes a download key straight to it, and build starts the download
 * and returns its task. The key is set on the same downloader that build later starts.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.download;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.key.Key;

/** Starts the download of a makeup item of its metadata (DownloadMakeupHelper.Downloader). */
public final class MakeupItemDownload {
    private final DownloadMakeupHelper.Downloader downloader;

    private MakeupItemDownload(MakeupItemMetadata metadata) {
        downloader = DownloadMakeupHelper.Downloader.create(metadata);
    }

    public static MakeupItemDownload builder(MakeupItemMetadata metadata) {
        return new MakeupItemDownload(metadata);
    }

    /**
     * Returns this so that setKey and build can be chained.
     */
    public MakeupItemDownload setKey(Key key) {
        downloader.setDownloadKey(key);
        return this;
    }

    public DownloadTask build() {
        return downloader.startDownload();
    }
}
