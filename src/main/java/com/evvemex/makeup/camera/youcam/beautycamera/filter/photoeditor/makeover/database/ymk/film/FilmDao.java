/*
 * Keeps films as JSON text in the Film table, addressed by category id and position within that
 * category: get and insert use the same pair, and clear drops one category's films.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

/** Stores each category's films by their position in the list, in the Film table. */
public final class FilmDao {
    private static final String TABLE = "Film";

    private FilmDao() {
    }

    public static FilmEntity get(SQLiteDatabase db, int position, long categoryId) {
        try (Cursor cursor = db.query(TABLE, new String[]{"Film"}, "CategoryId=? AND Position=?",
                new String[]{String.valueOf(categoryId), String.valueOf(position)}, null, null, null)) {
            // No row at that category and position gives null.
            return cursor.moveToFirst() ? new FilmEntity(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            Log.e("FilmDao", "get " + categoryId + "/" + position, e);
            return null;
        }
    }

    public static void insert(SQLiteDatabase db, int position, long categoryId, FilmEntity film) {
        ContentValues values = new ContentValues();
        values.put("CategoryId", categoryId);
        values.put("Position", position);
        values.put("Film", film.toJson().toString());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void clear(SQLiteDatabase db, long categoryId) {
        // Only this category's rows are deleted, and other categories keep theirs.
        db.delete(TABLE, "CategoryId=?", new String[]{String.valueOf(categoryId)});
    }
}
