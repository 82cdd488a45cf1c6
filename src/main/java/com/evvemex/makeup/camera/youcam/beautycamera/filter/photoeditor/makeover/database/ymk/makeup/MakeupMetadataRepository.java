/*
 * Static helpers that store makeup item metadata under both a numeric Id and the item's Guid, with
 * the server JSON in Metadata. put replaces any conflicting row. getById and getByGuid share one
 * query that reads at most one row and rebuilds the item from it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.DatabaseOpenHelper;
import com.pf.common.utility.Log;

import org.json.JSONObject;

/** Stores the makeup items' metadata, as the server's JSON, in the MakeupItemMetadata table. */
public final class MakeupMetadataRepository {
    private static final String TAG = "MakeupMetadataRepo";
    private static final String TABLE = "MakeupItemMetadata";

    private MakeupMetadataRepository() {
    }

    /** Opens the content database, creating the table on first use. */
    public static void init(Context context) {
        // Called only to make the shared helper open the database, creating it if needed; the
        // returned handle is not kept.
        DatabaseOpenHelper.Holder.INSTANCE.getHelper().getWritableDatabase();
    }

    public static void put(SQLiteDatabase db, long id, MakeupItemMetadata item) {
        ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("Guid", item.getGuid());
        values.put("Metadata", item.toJson().toString());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static MakeupItemMetadata getById(SQLiteDatabase db, long id) {
        return query(db, "Id=?", String.valueOf(id));
    }

    public static MakeupItemMetadata getByGuid(SQLiteDatabase db, String guid) {
        return query(db, "Guid=?", guid);
    }

    public static void clear(SQLiteDatabase db) {
        db.delete(TABLE, null, null);
    }

    private static MakeupItemMetadata query(SQLiteDatabase db, String where, String arg) {
        // The limit "1" means that when several rows share a Guid, only the first one the query
        // returns is read.
        try (Cursor cursor = db.query(TABLE, new String[]{"Metadata"}, where, new String[]{arg}, null, null, null, "1")) {
            // The MakeupItemMetadata constructor throws ParseException for a missing guid or a
            // malformed link. The catch turns that into null, just like a missing row.
            return cursor.moveToFirst() ? new MakeupItemMetadata(new JSONObject(cursor.getString(0))) : null;
        } catch (Exception e) {
            Log.e(TAG, "query " + where + " " + arg, e);
            return null;
        }
    }
}
