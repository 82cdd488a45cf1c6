/*
 * Static helpers that keep makeup categories in one table, each row an Id and the category's JSON
 * as text. insert and update write the JSON; getById and findIdByName parse it back. Read failures
 * are logged, and the caller then gets null or -1 rather than an exception. Every method uses the
 * database the caller passes and leaves it open.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.utility.Log;

import org.json.JSONObject;

/** Stores the "more makeup" categories, as JSON, in the MakeupCategory table. */
public final class MakeupCategoryRepository {
    private static final String TAG = "MakeupCategoryRepo";
    private static final String TABLE = "MakeupCategory";

    private MakeupCategoryRepository() {
    }

    public static void insert(SQLiteDatabase db, long id, MakeupCategory category) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Category", category.toJson().toString());
        // CONFLICT_REPLACE makes this an upsert: a row with the same Id is overwritten. The key
        // comes from the id argument, not from the category.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void update(SQLiteDatabase db, MakeupCategory category) {
        ContentValues values = new ContentValues();
        values.put("Category", category.toJson().toString());
        // The row is matched by the category's own id; when no row has it, nothing is written.
        db.update(TABLE, values, "Id=?", new String[]{String.valueOf(category.getId())});
    }

    public static MakeupCategory getById(SQLiteDatabase db, long id) {
        try (Cursor cursor = db.query(TABLE, new String[]{"Category"}, "Id=?", new String[]{String.valueOf(id)}, null, null, null)) {
            // Returns null both when no row matches and, through the catch, when the stored JSON
            // cannot be parsed.
            return cursor.moveToFirst() ? new MakeupCategory(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            Log.e(TAG, "getById " + id, e);
            return null;
        }
    }

    /** The id of the category of that name (any case), or -1 when the table has none. */
    public static long findIdByName(SQLiteDatabase db, String name) {
        try (Cursor cursor = db.query(TABLE, new String[]{"Id", "Category"}, null, null, null, null, null)) {
            // Parses every row's JSON in cursor order, and the first match wins. A single
            // unreadable row, or a null name, ends the scan through the catch with -1.
            while (cursor.moveToNext()) {
                if (name.equalsIgnoreCase(new JSONObject(cursor.getString(1)).optString("name"))) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "findIdByName " + name, e);
        }
        return -1L;
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }
}
