package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.pf.common.AppContext;

/**
 * The folder of temporary files (photos being exported, the AI adviser's images), in the app's
 * cache so the system may reclaim it.
 */
public final class TempFolderHelper {

    private TempFolderHelper() {
    }

    public static String getTempFolderPath() {
        return AppContext.get().getCacheDir().getPath() + "/temp";
    }
}
