/*
 * Reads and writes CollectionInfo rows in the MakeupCollection table through a given
 * SQLiteDatabase. Reads map each cursor row into a CollectionInfo and close the cursor in finally.
 * Writes build ContentValues through CollectionInfo.toContentValues and key rows by
 * CollectionGUID. Reads query the plain table name, while writes pass it through
 * AppContextHolder.tableName. Every method except insert catches any Throwable, logs it and
 * returns an empty, false or null result; insert logs and rethrows through
 * ExceptionUtils.unchecked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.f

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AlbumStore
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.DbCursorUtils
import com.pf.common.io.IO
import com.pf.common.utility.ExceptionUtils
import com.pf.common.utility.Log
import com.pf.ymk.template.Contract
import java.util.Collections

/**
 * Database access for the MakeupCollection table.
 */
class MakeupCollectionInfoDao {

    companion object Dao {

        /**
         * Returns every row in query order. An empty table, a failed moveToFirst and any exception
         * all give an empty list, so callers cannot tell an error from having no rows.
         */
        @JvmStatic
        fun getAll(db: SQLiteDatabase): Collection<CollectionInfo> {
            var cursor: Cursor? = null
            try {
                val table = "MakeupCollection"
                cursor = db.query(table,
                    Contract.MakeupCollection.getColumns(), null, null, null, null, null, null)
                // Returning here still runs the finally block, so the cursor is closed on this
                // path too.
                if (DbCursorUtils.moveToFirst(cursor) == false)
                    return Collections.emptyList()
                val rtn: ArrayList<CollectionInfo> = ArrayList()
                do {
                    val collectionGuid = cursor!!.getString(cursor.getColumnIndex("CollectionGUID"))
                    val collectionMeta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                    // Any is_read value above 0 reads as true.
                    val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                    rtn.add(CollectionInfo(collectionGuid, collectionMeta, isRead))
                } while (cursor.moveToNext())
                return rtn
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getAll failed", t)
            } finally {
                IO.closeQuietly(cursor)
            }

            return Collections.emptyList()
        }

        /**
         * Looks up a single row by CollectionGUID with AlbumStore.ONE as the limit. Returns null
         * both when no row matches and when the query throws.
         */
        @JvmStatic
        fun getById(db: SQLiteDatabase, id: String): CollectionInfo? {
            var cursor: Cursor? = null
            try {
                cursor = db.query(
                     "MakeupCollection", Contract.MakeupCollection.getColumns(),
                     "CollectionGUID=?",
                     arrayOf(id), null, null, null,
                    AlbumStore.ONE)
                if (DbCursorUtils.moveToFirst(cursor) == false)
                    return null
                val collectionGuid = cursor!!.getString(cursor.getColumnIndex("CollectionGUID"))
                val collectionMeta = cursor.getString(cursor.getColumnIndex("CollectionMeta"))
                val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                return CollectionInfo(collectionGuid, collectionMeta, isRead)
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getById id: $id", t)
            } finally {
                IO.closeQuietly(cursor)
            }

            return null
        }

        /**
         * Returns the same info object on success. A negative row id from db.insert gives null,
         * while an exception is rethrown unchecked instead of being swallowed.
         */
        @JvmStatic
        fun insert(db: SQLiteDatabase, info: CollectionInfo): CollectionInfo? {
            val cv = info.toContentValues()
            try {
                Log.verbose("MakeupCollectionInfoDao", "db.insert to MakeupCollection: $cv")
                val id = db.insert(AppContextHolder.tableName(db, "MakeupCollection"), null, cv)
                if (id < 0) {
                    Log.e("MakeupCollectionInfoDao", "db.insert failed. id: $id")
                    return null
                }
                return info
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "db.insert exception: ${t.message}")
                throw ExceptionUtils.unchecked(t)
            }
        }

        @JvmStatic
        fun deleteByIds(db: SQLiteDatabase, ids: List<String>): Boolean {
            try {
                // The IN list is built by DbCursorUtils.toInClause from ids and joined into the
                // SQL text. True means only that execSQL did not throw, not that any row was
                // deleted.
                db.execSQL("DELETE FROM " + AppContextHolder.tableName(db, "MakeupCollection") + " WHERE CollectionGUID IN (" + DbCursorUtils.toInClause(ids) + ")")
                return true
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "delete by ids", t)
            }

            return false
        }

        /**
         * Marks the row whose CollectionGUID equals id. Returns true only when at least one row
         * was changed, and false when none matched or on an exception.
         */
        @JvmStatic
        fun setRead(db: SQLiteDatabase, id: String): Boolean {
            try {
                val cv = ContentValues()
                cv.put("is_read", true)
                return db.update(AppContextHolder.tableName(db, "MakeupCollection"), cv,
                     "CollectionGUID=?", arrayOf(id)) > 0
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "setMakeupCollectionIsRead", t)
            }

            return false
        }

        /**
         * Overwrites all three columns of the row whose CollectionGUID equals info.collectionGuid.
         * Returns false when no row matches or on any exception, and never inserts a missing row.
         */
        @JvmStatic
        fun update(db: SQLiteDatabase, info: CollectionInfo): Boolean {
            try {
                Log.debug("MakeupCollectionInfoDao", "begin update makeup collection: " + info.collectionGuid)
                val cv = info.toContentValues()
                val update = db.update(AppContextHolder.tableName(db, "MakeupCollection"), cv,
                     "CollectionGUID=?", arrayOf(info.collectionGuid)) > 0
                Log.debug("MakeupCollectionInfoDao", "begin update makeup collection: " + info.collectionGuid + " success: " + update)

                return update
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "update makeup collection error", t)
            }

            return false
        }
    }
}
