/*
 * Turns a list of look GUIDs into panel look items in reverse order. While the shop is enabled,
 * shop GUIDs become in-place items built from shop metadata; every other GUID becomes a path-based
 * item.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop.ShopEventUtils
import io.reactivex.functions.Function

internal class LookGuidMapper : Function<MutableList<String>, ArrayList<LookEffectItem.BaseLookItem>> {

    override fun apply(lookGUIDs: MutableList<String>): ArrayList<LookEffectItem.BaseLookItem> = toLookItems(lookGUIDs)

    fun toLookItems(lookGUIDs: MutableList<String>): ArrayList<LookEffectItem.BaseLookItem> {
        // The reversal is done in place, so the caller's list is reordered too.
        lookGUIDs.reverse()
        val result = ArrayList<LookEffectItem.BaseLookItem>()
        val shopEnabled = ShopEventUtils.isShopEnabled()

        for (guid in lookGUIDs) {
            // The and operator does not short-circuit, so isShopItem is called even when the shop
            // is disabled.
            if (ShopEventUtils.isShopItem(guid) and shopEnabled) {
                val md = ShopEventUtils.findMetadata(guid, MakeupItemMetadata.EMPTY)
                // The metadata is compared by identity with the EMPTY fallback, so shop GUIDs with
                // no metadata are dropped. For example, with the shop enabled, [a, s1, b] becomes
                // [Path(b), Path(a)] when s1 has no metadata.
                if (md === MakeupItemMetadata.EMPTY) {
                    continue
                }
                result.add(LookEffectItem.InPlaceLookItem(md))
            }else {
                result.add(LookEffectItem.PathLookItem(guid))
            }

        }

        return result
    }

    companion object {
        val instance = LookGuidMapper()
    }
}
