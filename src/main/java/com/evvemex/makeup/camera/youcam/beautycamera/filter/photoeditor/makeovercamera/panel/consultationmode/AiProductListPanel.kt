/*
 * Shows the AI-recommended products as a list that cannot be checked item by item, and orders them
 * by beauty mode. loadAiProducts installs a trigger listener on the product adapter. When a
 * trigger fires and not every item is selected, the listener selects all positions, records each
 * product's palette id in selectedCodes, and then refreshes the selection and the makeup preview.
 * getSortedProducts passes a fixed mode order to BeautyModeComparator, so the list reads eye
 * shadow, lip stick, then blush.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.text.TextUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.pf.common.utility.CollectionUtils2
import com.pf.ymk.model.BeautyMode
import java.util.Comparator
import java.util.HashMap

class AiProductListPanel : BaseBeautyPanel() {
    private var cache: HashMap<Any, Any>? = null

    override val isCheckable: Boolean
        get() = false

    override fun loadAiProducts() {
        productAdapter()?.setOnItemTriggerListener(object : ActionTriggers.OnItemTriggerListener {
            override fun onTrigger(event: ActionTriggers.TriggerEvent): Boolean {
                val selectedPositions = productAdapter()?.selectedPositions()?.size
                // When every item is already selected there is nothing to add, so the trigger is
                // consumed without changes. A null adapter makes both sides null and also ends
                // here.
                if (selectedPositions == productAdapter()?.itemCount) {
                    return true
                }
                // Collect every position and remember each product's palette id once
                val allPositions =  arrayListOf<Int>().apply {
                    // Each palette id is added once; empty ids and ids already in selectedCodes
                    // are skipped.
                    for (i in 0 until productAdapter()!!.itemCount) {
                        add(i)
                        val paletteId = productAdapter()?.getItem(i)?.paletteId ?: ""
                        if (!TextUtils.isEmpty(paletteId) && !selectedCodes().contains(paletteId)) {
                            selectedCodes().add(paletteId)
                        }
                    }
                }
                if (CollectionUtils2.isEmpty(productAdapter()!!.selectedPositions())
                    || productAdapter()!!.selectedPositions().size < allPositions.size
                ) {
                    // Selecting all positions comes first, then refreshSelection, then
                    // updateMakeupPreview(false).
                    productAdapter()!!.addItems(allPositions)
                    refreshSelection(true)
                    updateMakeupPreview(false)
                }
                return true
            }
        })
    }

    override fun getSortedProducts(): List<AIProductAdapter.ProductItem> {
        val modeOrder =  arrayOf(
            BeautyMode.EYE_SHADOW,
            BeautyMode.LIP_STICK,
            BeautyMode.BLUSH
        )
        // allProducts returns a new mutable list, which sortWith sorts in place.
        val products = BaseBeautyPanel.ColorCodeResolver.allProducts()
        products.sortWith(BeautyModeComparator(modeOrder))
        return products
    }

    override fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    // Orders products by the position of their beauty mode in the given array
    internal class BeautyModeComparator(private val modes: Array<BeautyMode>) :
        Comparator<AIProductAdapter.ProductItem> {
        override fun compare(o1: AIProductAdapter.ProductItem, o2: AIProductAdapter.ProductItem): Int {
            return compareProducts(o1, o2)
        }

        private fun compareProducts(o1: AIProductAdapter.ProductItem, o2: AIProductAdapter.ProductItem): Int {
            // indexOf gives -1 for a mode outside the array, so such products sort before eye
            // shadow. For example, BLUSH (index 2) against LIP_STICK (index 1) returns 1. Equal
            // indices return 0, and the stable sort keeps those products in their list order.
            val firstIndex = modes.indexOf(o1.beautyMode)
            val secondIndex = modes.indexOf(o2.beautyMode)
            return if (firstIndex > secondIndex) 1 else if (firstIndex < secondIndex) -1 else 0
        }

    }
}
