package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.DatabaseOpenHelper;

/** The app's stored data. */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** Before the system wipes the app's data: closes the makeup database, so nothing writes to it during the wipe. */
    public static void prepareClearData() {
        DatabaseOpenHelper.Holder.INSTANCE.getHelper().close();
    }
}
