package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.pf.common.AppContext;

/** The photo files of the platform's media store by the time they were added. */
public class FileDao {
    /** The newest photo added at or after the time (milliseconds), or -1 when there is none. */
    public long getPhotoId(long sinceMillis) {
        try (Cursor c = AppContext.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATE_ADDED + ">=?",
                new String[]{String.valueOf(sinceMillis / 1000)}, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
        }
    }
}
