package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.pf.common.AppContext;

/** The photo files of the platform's media store by their file id (an export's file id). */
public class FileDao {
    /** The photo of the saved file with the id (a file and its photo are one media store row), or -1 when there is none. */
    public long getPhotoId(long fileId) {
        try (Cursor c = AppContext.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media._ID + "=?",
                new String[]{String.valueOf(fileId)}, null)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1L;
        }
    }
}
