package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.pf.common.AppContext;

/**
 * The folder of the cloud album's files (the metadata of exported photos), kept across exports in
 * the app's files.
 */
public final class CloudAlbumFolderHelper {

    private CloudAlbumFolderHelper() {
    }

    public static String getFolderPath() {
        return AppContext.get().getFilesDir().getPath() + "/cloud_album";
    }
}
