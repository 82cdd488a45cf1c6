/*
 * Holds one MakeupCollection row and converts it to ContentValues for insert or update, storing
 * isRead as 1 or 0 in is_read.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.f

import android.content.ContentValues

class CollectionInfo(val collectionGuid: String, val collectionMeta: String, val isRead: Boolean) {

    fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("CollectionGUID", collectionGuid)
        cv.put("CollectionMeta", collectionMeta)
        cv.put("is_read", if (isRead) 1 else 0)
        return cv
    }
}
