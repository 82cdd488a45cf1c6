/*
 * Static helpers read, add and remove EventTemplate rows on a SQLiteDatabase that the caller
 * supplies and owns. getTemplateGuids and deleteTemplate catch every failure, log it and return an
 * empty set or false. insertTemplate returns null when SQLite reports a failed insert and rethrows
 * exceptions as runtime exceptions.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.DbCursorUtils;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.ExceptionUtils;
import com.pf.ymk.template.Contract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class EventTemplateDao
{
    private static final String TAG = "EventTemplateDao";

    public static Collection<String> getTemplateGuids(SQLiteDatabase db, String eventId)
    {
        Cursor cursor = null;
        try {
            // Matches rows by EventId only and sets no ordering, so rows come back in whatever
            // order SQLite returns them.
            cursor = db.query("EventTemplate", Contract.EventTemplateTable.getProjection(), "EventId=?", new String[]{eventId}, null, null, null);
            if (!DbCursorUtils.moveToFirst(cursor))
            {
                // An event with no rows gets the shared immutable empty set, so callers must not
                // add to the result.
                return Collections.emptySet();
            }
            // The HashSet merges duplicate GUIDs, so two rows with the same template give one
            // entry, and order is not kept.
            Collection<String> guids = new HashSet<String>();
            do
            {
                guids.add(cursor.getString(cursor.getColumnIndex("TemplateGUID")));
            }
            while (cursor.moveToNext());
            return guids;
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
            // A query error also returns an empty set, so callers cannot tell a failure from an
            // event with no templates.
            return Collections.emptySet();
        }
        finally
        {
            // Runs on every path, including both early returns, so the cursor is released.
            IO.close(cursor);
        }
    }

    public static EventTemplate insertTemplate(SQLiteDatabase db, EventTemplate eventTemplate)
    {
        ContentValues contentValues = eventTemplate.toContentValues();
        try
        {
            Log.trace(TAG, "db.insert to EventTemplate: " + contentValues);
            long result = db.insert(AppContextHolder.tableName(db, "EventTemplate"), null, contentValues);
            // SQLiteDatabase.insert returns -1 on error, so only a negative result is treated as
            // failure.
            if (result < 0) {
                Log.e(TAG, "db.insert failed. id: " + result);
                return null;
            }
            // On success the caller gets back the same object it passed in.
            return eventTemplate;
        } catch (Throwable e) {
            Log.e(TAG, "db.insert exception: " + e.getMessage());
            throw ExceptionUtils.toRuntimeException(e);
        }
    }

    public static boolean deleteTemplate(SQLiteDatabase db, String eventId, String templateGUID)
    {
        try
        {
            int rowsAffected = db.delete(AppContextHolder.tableName(db, "EventTemplate"), "EventId=? AND TemplateGUID=?", new String[]{eventId, templateGUID});
            // Only exactly one deleted row counts as success; 0 rows (no match) or 2 rows
            // (duplicates, which are still deleted) both return false.
            if (rowsAffected != 1)
            {
                Log.d(TAG, "[delete]  delete event id: " + eventId + ", templateGUID: " + templateGUID + ", rowsAffected != 1, rowsAffected: " + rowsAffected);
                return false;
            }
            return true;
        }
        catch (Throwable e)
        {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }
}
