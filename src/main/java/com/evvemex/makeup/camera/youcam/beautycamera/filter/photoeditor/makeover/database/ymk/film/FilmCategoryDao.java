/*
 * Keeps the film categories as JSON text in the FilmCategory table, one row per list position:
 * insert writes a category at its position, getAll parses them back sorted by Position, and clear
 * empties the table.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.film;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

/** Stores the film categories in list order, in the FilmCategory table. */
public final class FilmCategoryDao {
    private static final String TABLE = "FilmCategory";

    private FilmCategoryDao() {
    }

    /** All categories in their list order; empty when none are stored. */
    public static Collection<FilmCategory> getAll(SQLiteDatabase db) {
        Collection<FilmCategory> categories = new ArrayList<>();
        // Sorted ascending by Position, so the list comes back in the order of the positions given
        // to insert.
        try (Cursor cursor = db.query(TABLE, new String[]{"Category"}, null, null, null, null, "Position")) {
            while (cursor.moveToNext()) {
                categories.add(new FilmCategory(new JSONObject(cursor.getString(0))));
            }
        } catch (Exception e) {
            Log.e("FilmCategoryDao", "getAll", e);
        }
        return categories;
    }

    public static void insert(SQLiteDatabase db, int position, FilmCategory category) {
        ContentValues values = new ContentValues();
        values.put("Position", position);
        values.put("Category", category.toJson().toString());
        // A row that conflicts on a table constraint is replaced rather than failing the insert.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
