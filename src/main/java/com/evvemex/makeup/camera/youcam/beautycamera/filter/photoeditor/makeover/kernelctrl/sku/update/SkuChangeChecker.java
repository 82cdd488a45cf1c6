package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.update;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Whether the SKU store must be filled from the server. */
public final class SkuChangeChecker {
    private SkuChangeChecker() {
    }

    /** True while no SKU metadata is stored (nothing to check changes against). */
    public static boolean needsUpdate(SQLiteDatabase db) {
        if (db == null) {
            return true;
        }
        try (Cursor cursor = db.rawQuery("SELECT Guid FROM SkuMetadata LIMIT 1", null)) {
            return !cursor.moveToFirst();
        }
    }
}
