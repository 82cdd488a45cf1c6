/*
 * Keeps skin diary records as rows in a local SQLite database reached through the single instance
 * returned by get(). The record table's key is kind plus uid, and each row's body is the record
 * turned to JSON with Gson. save writes or overwrites one row, and load reads back the rows of one
 * kind, filtered by the deleted flag and sorted by date. The schema is at version 1, and onUpgrade
 * does nothing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.unit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.pf.common.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The skin diary's database: skin and acne records, one row each (kind, uid, date, deleted, JSON).
 */
final class SkinDiaryStore extends SQLiteOpenHelper {

    static final Gson GSON = new Gson();
    private static SkinDiaryStore instance;

    private SkinDiaryStore() {
        super(AppContext.get(), "skin_diary.db", null, 1);
    }

    /**
     * Synchronized so that two threads calling first at the same time still create only one
     * helper.
     */
    static synchronized SkinDiaryStore get() {
        if (instance == null) {
            instance = new SkinDiaryStore();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE record (kind TEXT NOT NULL, uid TEXT NOT NULL, date INTEGER NOT NULL,"
                + " deleted INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (kind, uid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void save(String kind, String uid, long date, boolean deleted, Object record) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("uid", uid);
        values.put("date", date);
        values.put("deleted", deleted ? 1 : 0);
        values.put("json", GSON.toJson(record));
        // Saving the same kind and uid again replaces the row, so marking a record deleted
        // overwrites it instead of adding a second row.
        getWritableDatabase().insertWithOnConflict("record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Records of kind, oldest first; with deleted, only the deleted ones, else only the kept ones. */
    <T> List<T> load(String kind, boolean deleted, Class<T> type) {
        List<T> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("record", new String[]{"json"}, "kind=? AND deleted=?",
                new String[]{kind, deleted ? "1" : "0"}, null, null, "date")) {
            while (cursor.moveToNext()) {
                // Gson fills the given type from the stored JSON, so type should match the class
                // that save wrote.
                records.add(GSON.fromJson(cursor.getString(0), type));
            }
        }
        return records;
    }
}
