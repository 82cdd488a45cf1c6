/*
 * Holds one collection sub-item row and maps each field to its own column in ContentValues. Every
 * field defaults to an empty string, so empty has all its columns set to empty strings.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.f

import android.content.ContentValues

class CollectionSubItem(
    val collectionGuid: String = "",
    val apiType: String = "",
    val type: String = "",
    val guid: String = "",
    val skuGuid: String = "",
    private val skuItemGuid: String = "",
    private val collectionSubItemMeta: String = "") {

    fun toContentValues(): ContentValues {
        val cv = ContentValues()
        cv.put("CollectionGUID", collectionGuid)
        cv.put("ApiType", apiType)
        cv.put("Type", type)
        cv.put("GUID", guid)
        cv.put("SkuGUID", skuGuid)
        cv.put("SkuItemGUID", skuItemGuid)
        cv.put("CollectionSubItemMeta", collectionSubItemMeta)
        return cv
    }

    companion object {

        /**
         * Created once with the companion object, so every use shares this same instance.
         */
        val empty = CollectionSubItem()
    }
}
