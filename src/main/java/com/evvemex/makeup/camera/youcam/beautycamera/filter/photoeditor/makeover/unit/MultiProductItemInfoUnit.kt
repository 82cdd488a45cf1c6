/*
 * Lists product details for a set of palette ids in a RecyclerView under the given root view, one
 * row per id. Each row starts with the shared placeholder ProductInfo and stays invisible. On its
 * first bind, the row's info is built on an io thread from SkuManager2 and the palette and
 * category lookups, stored on the row item, and then notifyItemChanged is called. The next bind
 * fills the brand, product and item name views. show and hide only toggle the list's visibility.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.PaletteDao
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter
import com.pf.common.rx.RxSchedulers2
import com.pf.common.utility.CollectionUtils2
import com.pf.ymk.model.BeautyMode

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable

/**
 * root must not be null, because the !! below throws during construction.
 */
class MultiProductItemInfoUnit(
    activity: Activity,
    beautyMode: BeautyMode,
    root: View?,
    paletteIds: MutableList<String>,
    showBrandName: Boolean
) {
    /**
     * Null when root has no productItemsInfo view; then no adapter is set and show and hide do
     * nothing.
     */
    private val productItemsView: RecyclerView? = root!!.findViewById(R.id.productItemsInfo)

    init {
        productItemsView?.let {
            it.adapter = MultiProductItemInfoAdapter(activity, beautyMode, paletteIds, showBrandName)
        }
    }

    fun show() {
        productItemsView?.visibility = View.VISIBLE
    }

    fun hide() {
        // INVISIBLE rather than GONE, so the list keeps its space in the layout.
        productItemsView?.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * Runs on an io thread from bindItem. A "Perfect" GUID, or an empty GUID or palette id,
         * yields four empty strings, and bindProductTexts then hides all three text views. The
         * metadata is kept either way.
         */
        private fun buildProductInfo(mode: BeautyMode, paletteId: String): ProductInfo {
            val metadata = SkuManager2.getSkuDownloadCompletable().getSkuMetadata(mode.featureType.toString(), paletteId, SkuUnit.getWhiteListSkuIds())
            val skuGuId = metadata.guid
            val featureType: String
            val itemName: String
            val productName: String
            val brandName: String
            if ("Perfect" == skuGuId || TextUtils.isEmpty(skuGuId) || TextUtils.isEmpty(paletteId)) {
                featureType = ""
                itemName = ""
                productName = ""
                brandName = ""
            } else {
                featureType = mode.featureType.toString()
                // Falls back to a mode-specific name when the SKU data has no item name
                itemName = SkuManager2.getSkuDownloadCompletable().getItemLongName(skuGuId, paletteId, SkuUnit.isSkuWhiteListed(skuGuId)).takeIf {
                    !TextUtils.isEmpty(it)
                } ?: run {
                    resolveItemName(mode, skuGuId, paletteId)
                }
                // The product name prefers the metadata's long name. The brand is the vendor name
                // as stored, and bindProductTexts hides it when it is empty.
                productName = resolveSkuName(metadata)
                brandName = metadata.vendorName
            }
            return ProductInfo(metadata, itemName, productName, brandName, featureType)
        }

        /**
         * Color-based modes read the palette's color number and accessory modes read the localized
         * category name. Every other mode, including the three listed explicitly, uses the SKU's
         * short item name.
         */
        private fun resolveItemName(mode: BeautyMode, skuGuId: String, paletteId: String): String =
            when (mode) {
                BeautyMode.BLUSH,
                BeautyMode.SKIN_TONER,
                BeautyMode.EYE_LINES,
                BeautyMode.EYE_LASHES,
                BeautyMode.EYE_BROW,
                BeautyMode.LIP_STICK,
                BeautyMode.HAIR_DYE -> getColorNumber(paletteId)
                BeautyMode.WIG,
                BeautyMode.EYE_WEAR,
                BeautyMode.HAIR_BAND,
                BeautyMode.NECKLACE,
                BeautyMode.EARRINGS,
                BeautyMode.HAT -> getLocaleName(paletteId)
                BeautyMode.FACE_CONTOUR,
                BeautyMode.EYE_SHADOW,
                BeautyMode.EYE_CONTACT -> SkuManager2.getSkuDownloadCompletable().getItemShortName(skuGuId, paletteId, SkuUnit.isSkuWhiteListed(skuGuId))
                else -> SkuManager2.getSkuDownloadCompletable().getItemShortName(skuGuId, paletteId, SkuUnit.isSkuWhiteListed(skuGuId))
            }

        /**
         * Returns longName unless it is null or empty; for example, longName "" with name "Ruby"
         * gives "Ruby".
         */
        private fun resolveSkuName(metadata: SkuMetadata): String {
            metadata.longName.let { sName ->
                return if (TextUtils.isEmpty(sName)) {
                    metadata.name
                } else {
                    sName
                }
            }
        }

        /**
         * Reads the palette row from the readable database. An unknown palette id gives "", which
         * bindProductTexts treats as no item name.
         */
        private fun getColorNumber(paletteId: String?): String {
            val palettePanel = PaletteDao.Lookup.getPaletteInfo(AppContextHolder.getReadableDatabase(), paletteId)
            if (palettePanel == null) {
                return ""
            }
            return palettePanel.colorNumber
        }

        /**
         * Looks the palette id up as a category and localizes its name through
         * PanelDataCenter.LocalizedText; no match gives "".
         */
        private fun getLocaleName(paletteId: String?): String {
            val categoryInfo = YmkDatabase.Lookup.getCategoryInfo(AppContextHolder.getReadableDatabase(), paletteId)
            if (categoryInfo != null) {
                val sku = PanelDataCenter.LocalizedText(categoryInfo.name)
                return sku.localeText
            }
            return ""
        }
    }

    /**
     * Result of buildProductInfo. metadata and featureType are private and not read anywhere here.
     */
    class ProductInfo(
        private val metadata: SkuMetadata,
        val itemName: String,
        val productName: String,
        val brandName: String,
        private val featureType: String
    ) {
        companion object {
            /**
             * One shared placeholder. ProductInfo is a plain class, so bindItem's == matches only
             * this exact object, not another instance with equal fields.
             */
            private val DEFAULT = ProductInfo(SkuManager2.PERFECT_SKU, "", "", "", "")

            fun getDefault() = DEFAULT
        }
    }

    /**
     * Row items are created once from paletteIds at construction. showBrandName decides whether
     * the brand view can ever appear.
     */
    class MultiProductItemInfoAdapter(
        activity: Activity,
        private val beautyMode: BeautyMode,
        paletteIds: MutableCollection<String>,
        private val showBrandName: Boolean
    ) : ListAdapter<MultiProductItemInfoAdapter.PaletteItem, MultiProductItemInfoAdapter.ProductViewHolder>(activity, listOf(*ViewType.values())) {

        init {
            loadPaletteItems(paletteIds)
        }

        /**
         * An empty collection still calls replaceItems with an empty list. Duplicate ids give
         * separate rows, each loaded on its own.
         */
        private fun loadPaletteItems(paletteIds: MutableCollection<String>) {
            val items = arrayListOf<PaletteItem>()
            if (!CollectionUtils2.isEmpty(paletteIds)) {
                for (paletteId in paletteIds) {
                    items.add(PaletteItem(paletteId, beautyMode))
                }
            }
            replaceItems(items)
        }

        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            bindItem(holder, getItem(position), position)
        }

        /**
         * A row normally binds twice: the first bind starts the load and hides the row, and the
         * notifyItemChanged it triggers binds again with the loaded info.
         */
        fun bindItem(holder: ProductViewHolder, item: PaletteItem, position: Int) {
            val productInfo = item.productInfo
            if (productInfo == ProductInfo.getDefault()) {
                // Not loaded yet: resolve the product info in the background, then rebind this row
                val session = (activity as BaseFragmentActivity).openDefaultSession()
                // Hidden rather than removed, so the row keeps its size while its texts are unset
                // or left over from a recycled row.
                holder.itemView.visibility = View.INVISIBLE
                Single
                    .fromCallable(Callable {
                        buildProductInfo(item.beautyMode, item.paletteId)
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        session.close()
                    })
                    .subscribe(RxSchedulers2.asObserver<ProductInfo>(Consumer {
                        item.productInfo = it
                        notifyItemChanged(position)
                    }))
            } else {
                // Made visible again, because a recycled holder may have been hidden while an
                // earlier item was loading.
                holder.itemView.visibility = View.VISIBLE
                bindProductTexts(holder, productInfo)
            }
        }

        /**
         * Each view is shown only with non-empty text and is otherwise GONE, so an empty field
         * leaves no gap. The brand also needs showBrandName.
         */
        private fun bindProductTexts(holder: ProductViewHolder, productInfo: ProductInfo) {
            if (showBrandName && !TextUtils.isEmpty(productInfo.brandName)) {
                holder.brandNameView.text = productInfo.brandName
                holder.brandNameView.visibility = View.VISIBLE
            } else {
                holder.brandNameView.visibility = View.GONE
            }
            if (!TextUtils.isEmpty(productInfo.productName)) {
                holder.productNameView.text = productInfo.productName
                holder.productNameView.visibility = View.VISIBLE
            } else {
                holder.productNameView.visibility = View.GONE
            }
            if (!TextUtils.isEmpty(productInfo.itemName)) {
                holder.itemNameView.text = productInfo.itemName
                holder.itemNameView.visibility = View.VISIBLE
            } else {
                holder.itemNameView.visibility = View.GONE
            }
        }

        override fun getItemViewType(position: Int): Int {
            return MultiProductItemInfoAdapter.ViewType.PRODUCT_ITEM.ordinal
        }

        class PaletteItem(val paletteId: String, val beautyMode: BeautyMode) : ListAdapter.ListItem {
            /**
             * Starts as the shared default until bindItem replaces it on the main thread.
             */
            var productInfo: ProductInfo = ProductInfo.getDefault()
        }

        class ProductViewHolder(itemView: View) : ActionTriggers.TriggerEvent(itemView) {
            val brandNameView: TextView = itemView.findViewById(R.id.productBrandName)
            val productNameView: TextView = itemView.findViewById(R.id.productName)
            val itemNameView: TextView = itemView.findViewById(R.id.productItemName)
        }

        /**
         * The only view type; getItemViewType returns its ordinal, and the adapter receives all
         * values at construction.
         */
        enum class ViewType : ActionTriggers.ViewTypeFactory<ProductViewHolder?> {
            PRODUCT_ITEM {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                    return createHolder(inflater, parent)
                }

                private fun createHolder(inflater: LayoutInflater, parent: ViewGroup): ProductViewHolder {
                    // Inflates into parent without attaching, since RecyclerView attaches the row
                    // itself.
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.unit_multi_product_item_info, parent, false)
                    return ProductViewHolder(view)
                }
            }
        }
    }
}
