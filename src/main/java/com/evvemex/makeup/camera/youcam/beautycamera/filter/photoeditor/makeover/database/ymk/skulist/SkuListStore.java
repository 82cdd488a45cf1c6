package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skulist;

import android.database.sqlite.SQLiteDatabase;

/**
 * The SKU lists of the sku list (brand preview) mode, one row a SKU of a list, in the SkuList table
 * of the ymk database.
 */
public final class SkuListStore {
    private SkuListStore() {
    }

    /** Drops the list stored under the id. */
    public static void delete(SQLiteDatabase db, String listId) {
        db.delete("SkuList", "ListId = ?", new String[]{listId});
    }
}
