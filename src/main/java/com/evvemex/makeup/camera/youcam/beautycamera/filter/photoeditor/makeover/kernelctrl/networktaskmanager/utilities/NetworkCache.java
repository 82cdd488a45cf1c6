package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.pf.common.utility.FileUtils2;

import java.io.File;

/** The downloads kept as a cache (temporary and cached downloads, DownloadFolderHelper's root). */
public final class NetworkCache {
    private NetworkCache() {
    }

    /** Deletes every cached download. */
    public static void clearAll() {
        FileUtils2.delete(new File(DownloadFolderHelper.getRootFolderPath()));
    }
}
