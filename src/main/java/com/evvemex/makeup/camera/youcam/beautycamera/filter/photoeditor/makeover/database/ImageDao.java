/*
 * Both getters use one media store query by _ID that differs only in its columns. Each maps the
 * first matching row into its record type.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.pf.common.AppContext;

/** Reads pictures of the platform's media store by id: the library's record and the file record. */
public class ImageDao {
    public MediaRecord getMediaRecord(long id) {
        try (Cursor c = query(MediaRecord.COLUMNS, id)) {
            // Returns null when the resolver gives no cursor or no row matches. The
            // try-with-resources closes a non-null cursor either way.
            return c != null && c.moveToFirst() ? new MediaRecord(c) : null;
        }
    }

    public PhotoMeta getPhotoMeta(long id) {
        try (Cursor c = query(PhotoMeta.COLUMNS, id)) {
            return c != null && c.moveToFirst() ? new PhotoMeta(c) : null;
        }
    }

    /**
     * Each column array must be in the order its record's constructor reads by index.
     */
    private static Cursor query(String[] columns, long id) {
        return AppContext.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Images.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
    }
}
