/*
 * Backs a list of product rows with multi-row selection; each row shows a name, a rounded
 * thumbnail and either one to three color swatches or a lipstick color with a pattern mask. Each
 * ProductItem picks a ViewType ordinal from its beauty mode and color count, and that ViewType
 * inflates the matching layout into a ColorViewHolder. On each bind the adapter sets the row's
 * selected state, works out the background shape from the neighbouring rows' selection, and hands
 * the item, the shared colorMap and the activity's image loader to the holder. Selection lives in
 * the sorted set `checked`, which setChecked replaces wholesale before an optional refresh.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.request.RequestOptions
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter
import com.google.common.base.Function
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.makeramen.roundedimageview.RoundedImageView
import com.pf.common.glide.transformation.GlideTransform
import com.pf.common.utility.ColorUtils
import com.pf.common.utility.Log
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import w.RoundedColorView
import w.TintableImageView
import java.util.Collections

/**
 * The ViewType values go to the base class in declaration order, so each ordinal returned by
 * getItemViewType equals that factory's index in this list. colorMap is keyed by resolved color
 * code and only decides whether a swatch shows its shimmer overlay.
 */
class AIProductAdapter(activity: Activity, items: List<ProductItem>, private var colorMap : HashMap<String, YMKPrimitiveData.DetectedColor>) : ListAdapter<AIProductAdapter.ProductItem, AIProductAdapter.ColorViewHolder>(activity, ViewType.values().toList()) {

    init
    {
        // Hands the constructor list to the base adapter.
        replaceItems(items)
    }

    /**
     * Delegates to the item, so one list can mix single-color rows and eye-shadow rows with
     * different layouts.
     */
    override fun getItemViewType(position: Int): Int {
        return getItem(position).getViewType()
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Both flags are set from the same set so that selector drawables keyed on either state
        // agree.
        holder.itemView.isActivated = isSelected(position)
        holder.itemView.isSelected = isSelected(position)
        // The background shape is computed per bind because it depends on whether the neighbours
        // are selected, not on this row alone.
        holder.bind(getItem(position), backgroundTypeAt(position), colorMap, ActivityImageLoader.getForActivity(getActivity()))
    }

    /**
     * Joins runs of adjacent selected rows into one visual strip: with checked = {2,3,4}, row 2
     * gets LEFT, 3 MIDDLE, 4 RIGHT and 5 SINGLE. A selected row with neither neighbour selected
     * falls through to the else branch and also gets SINGLE. Neighbour indices -1 or past the end
     * are simply looked up in the set.
     */
    private fun backgroundTypeAt(p : Int) : BackgroundType {
        val pPrevious = p - 1
        val pNext = p + 1
        return when {
            !isSelected(p) -> BackgroundType.SINGLE
            isSelected(pPrevious) && isSelected(pNext) -> BackgroundType.MIDDLE
            isSelected(pPrevious) && !isSelected(pNext) -> BackgroundType.RIGHT
            !isSelected(pPrevious) && isSelected(pNext) -> BackgroundType.LEFT
            else -> BackgroundType.SINGLE
        }
    }

    /**
     * colorCodes holds raw codes that are passed through BaseBeautyPanel.resolveColorCode before
     * they are drawn or looked up.
     */
    class ProductItem(
            val paletteId: String,
            val productName: String,
            val imagePath: String,
            val colorCodes: MutableList<String>,
            val beautyMode: BeautyMode) : ListAdapter.ListItem {
        /**
         * Eye shadow with one, two or three codes gets the layout with that many swatches. An
         * empty list or four or more codes falls back to the one-swatch layout, which matches bind
         * drawing only the first color in those cases. Every other mode uses ONE_COLOR.
         */
        fun getViewType(): Int {
            return if(beautyMode == BeautyMode.EYE_SHADOW){
                when {
                    colorCodes.size == 1 -> ViewType.MULTI_COLOR_1.ordinal
                    colorCodes.size == 2 -> ViewType.MULTI_COLOR_2.ordinal
                    colorCodes.size == 3 -> ViewType.MULTI_COLOR_3.ordinal
                    else -> ViewType.MULTI_COLOR_1.ordinal
                }
            }else{
                ViewType.ONE_COLOR.ordinal
            }
        }
    }

    /**
     * Each value maps to one selector drawable in bind, giving the shape of a row inside a run of
     * selected rows.
     */
    enum class BackgroundType {
        SINGLE,
        LEFT,
        RIGHT,
        MIDDLE
    }

    /**
     * Views are looked up once here. The swatch containers color1 to color3 and colorItemColor are
     * looked up on each bind, so a layout only needs the ones its view type uses.
     */
    class ColorViewHolder(itemView: View) : ActionTriggers.TriggerEvent(itemView) {
        private val productItemView : View = itemView.findViewById(R.id.productItem)
        private val seriesText      : TextView = itemView.findViewById(R.id.sku_series_text)
        private val seriesThumbnail : ImageView = itemView.findViewById(R.id.sku_series_thumbnail_image)
        private val colorItemMaskView   : TintableImageView = itemView.findViewById(R.id.colorItemMask)
        private val colorGlossMaskView  : View = itemView.findViewById(R.id.colorGlossMask)

        /**
         * Each holder has its own unbounded cache, so a palette is loaded at most once per holder.
         * A loader failure is not stored, so the next bind tries again.
         */
        private val paletteExtraCache: LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo> =
                CacheBuilder.newBuilder().build(CacheLoader.from(PaletteLoader))

        fun bind(
            item: ProductItem,
            type: BackgroundType,
            colorMap: HashMap<String, YMKPrimitiveData.DetectedColor>,
            worker: ActivityImageLoader){

            // The drawable is reset on every bind, so a recycled view never keeps the shape from
            // its previous row.
            when(type) {
                BackgroundType.SINGLE -> productItemView.background = ColorUtils.getDrawable(R.drawable.image_selector_multi_select_1)
                BackgroundType.LEFT -> productItemView.background = ColorUtils.getDrawable(R.drawable.image_selector_multi_select_2)
                BackgroundType.RIGHT -> productItemView.background = ColorUtils.getDrawable(R.drawable.image_selector_multi_select_3)
                BackgroundType.MIDDLE -> productItemView.background = ColorUtils.getDrawable(R.drawable.image_selector_multi_select_4)
            }

            seriesText.text = item.productName
            // The thumbnail is requested before the color checks, so it still loads when there are
            // no color codes.
            Glide.with(itemView).load(item.imagePath)
                    .apply(RequestOptions()
                            .transform(GlideTransform(cornerRatio(item)) as Transformation<Bitmap>)
                            .format(DecodeFormat.PREFER_ARGB_8888)).into(seriesThumbnail)

            val colorCount = item.colorCodes.size

            // Every branch below reads colorCodes[0], so an empty list has to stop here.
            if (colorCount <= 0)
                return

            when (item.beautyMode) {
                BeautyMode.EYE_SHADOW -> when (colorCount) {
                    1 -> bindFirstColor(BaseBeautyPanel.resolveColorCode(item.colorCodes[0]), colorMap)
                    2 -> {
                        bindFirstColor(BaseBeautyPanel.resolveColorCode(item.colorCodes[0]), colorMap)
                        bindSecondColor(BaseBeautyPanel.resolveColorCode(item.colorCodes[1]), colorMap)
                    }
                    3 -> {
                        bindFirstColor(BaseBeautyPanel.resolveColorCode(item.colorCodes[0]), colorMap)
                        bindSecondColor(BaseBeautyPanel.resolveColorCode(item.colorCodes[1]), colorMap)
                        bindThirdColor(BaseBeautyPanel.resolveColorCode(item.colorCodes[2]), colorMap)
                    }
                    else -> {
                        // Only the first color is drawn, because the fallback layout for this
                        // count has a single swatch.
                        Log.e(TAG, "color size is unexpected!")
                        bindFirstColor(BaseBeautyPanel.resolveColorCode(item.colorCodes[0]), colorMap)
                    }
                }
                BeautyMode.LIP_STICK -> {
                    // A code that isn't valid hex makes Color.parseColor throw, so a bad code
                    // fails the bind.
                    itemView.findViewById<View>(R.id.colorItemColor).setBackgroundColor(
                        Color.parseColor("#" + BaseBeautyPanel.resolveColorCode(item.colorCodes[0])))
                    // The pattern name is only looked up for a non-empty id, and the cached
                    // drawable only for a non-empty name. Any gap leaves patternDrawable null and
                    // sends the row to the plain branch.
                    val patternId = BaseBeautyPanel.resolvePatternId(Collections.singletonList(item))
                    val patternName = if (TextUtils.isEmpty(patternId)) {
                        null
                    } else {
                        YMKPrimitiveData.LipstickType.fromName(patternId).getName()
                    }
                    val patternDrawable = if (TextUtils.isEmpty(patternName))
                        null
                    else
                        worker.getCachedDrawable(patternName)
                    // A holographic pattern is drawn as a mask tinted with the palette's color, or
                    // with DEFAULT_COLOR when the palette can't be loaded, plus a gloss layer on
                    // top.
                    if (YMKPrimitiveData.isHolographic(patternId) && patternDrawable != null) {
                        val paletteInfo = loadPaletteInfo(item.paletteId, paletteExtraCache)
                        val defaultColor = if (paletteInfo != YmkDatabase.PaletteInfos.EMPTY)
                            paletteInfo.getColor()
                        else
                            YMKPrimitiveData.DEFAULT_COLOR
                        colorItemMaskView.setImageBitmap(patternDrawable.bitmap)
                        colorItemMaskView.setColorFilter(ColorStateList.valueOf(defaultColor))
                        // The gloss layer is always made visible; when the gloss bitmap isn't
                        // cached it gets a BitmapDrawable with a null bitmap.
                        val glossDrawable =
                            ActivityImageLoader.getForView(colorGlossMaskView).getCachedDrawable(YMKPrimitiveData.getGlossMaskId())
                        colorGlossMaskView.background =
                                BitmapDrawable(colorGlossMaskView.context.resources, if (glossDrawable != null) glossDrawable.bitmap else null)
                        colorGlossMaskView.visibility = View.VISIBLE
                    } else {
                        // The gloss layer is hidden and the tint cleared so a recycled view
                        // doesn't keep a holographic look from an earlier row.
                        colorGlossMaskView.visibility = View.GONE
                        colorItemMaskView.setImageDrawable(
                                BitmapDrawable(colorItemMaskView.context.resources, if (patternDrawable != null) patternDrawable.bitmap else null))
                        colorItemMaskView.resetTint()
                    }
                }
                else -> itemView.findViewById<View>(R.id.colorItemColor).setBackgroundColor(
                    Color.parseColor("#" + BaseBeautyPanel.resolveColorCode(item.colorCodes[0])))
            }
        }

        /**
         * Any error thrown by the cache, including one from PanelDataCenter or a null result, is
         * turned into EMPTY, which bind checks before using the color.
         */
        private fun loadPaletteInfo(
            paletteId: String,
            paletteExtraCache: LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo>): YmkDatabase.PaletteInfos.PaletteInfo {
            return try {
                paletteExtraCache.get(paletteId)
            } catch (e: Throwable) {
                YmkDatabase.PaletteInfos.EMPTY
            }
        }

        /**
         * Eye-shadow thumbnails use 0.7 and all other modes 0.75; the value is passed as-is to
         * GlideTransform.
         */
        private fun cornerRatio(item: ProductItem): Double {
            return when (item.beautyMode) {
                BeautyMode.EYE_SHADOW -> 0.7
                else -> 0.75
            }
        }

        /**
         * The overlay appears only when colorMap has an entry for the code and that entry reports
         * shimmer; a missing key hides it. The swatch color comes from the code itself, not from
         * the map.
         */
        private fun bindColorView(colorCode : String, colorContainer: View, colorMap: HashMap<String, YMKPrimitiveData.DetectedColor>) {
            val colorView = colorContainer.findViewById<RoundedColorView>(R.id.colorView)
            val textureShimmerImageView = colorContainer.findViewById<RoundedImageView>(R.id.textureShimmerImageView)
            val color = colorMap[colorCode]
            textureShimmerImageView.visibility = if(color?.isShimmer() ?: false) View.VISIBLE else View.GONE
            colorView.setColor(Color.parseColor("#" + colorCode))
        }

        private fun bindFirstColor(colorCode : String, colorMap: HashMap<String, YMKPrimitiveData.DetectedColor>) {
            val colorItemView = itemView.findViewById<View>(R.id.color1)
            bindColorView(colorCode, colorItemView, colorMap)
        }

        private fun bindSecondColor(colorCode : String, colorMap: HashMap<String, YMKPrimitiveData.DetectedColor>) {
            val colorItemView = itemView.findViewById<View>(R.id.color2)
            bindColorView(colorCode, colorItemView, colorMap)
        }

        private fun bindThirdColor(colorCode : String, colorMap: HashMap<String, YMKPrimitiveData.DetectedColor>) {
            val colorItemView = itemView.findViewById<View>(R.id.color3)
            bindColorView(colorCode, colorItemView, colorMap)
        }

        /**
         * Lets Guava's CacheLoader.from wrap this function; each palette id is looked up under the
         * holographic lipstick type.
         */
        private object PaletteLoader : Function<String, YmkDatabase.PaletteInfos.PaletteInfo> {
            override fun apply(paletteId: String?): YmkDatabase.PaletteInfos.PaletteInfo {
                return load(paletteId)
            }

            fun load(paletteId: String?): YmkDatabase.PaletteInfos.PaletteInfo {
                return PanelDataCenter.getPaletteInfo(
                    YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(),
                    paletteId
                )
            }
        }
    }

    /**
     * Each factory inflates with attachToRoot false, because RecyclerView attaches the returned
     * view itself.
     */
    enum class ViewType : ActionTriggers.ViewTypeFactory<ColorViewHolder> {
        ONE_COLOR {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup) : ColorViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_ai_product_color, parent, false)
                return ColorViewHolder(v)
            }
        },
        /**
         * Used for eye shadow with one code and for the fallback counts.
         */
        MULTI_COLOR_1 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup) : ColorViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_ai_product_color_eyeshadow_1_color, parent, false)
                return ColorViewHolder(v)
            }
        },
        MULTI_COLOR_2 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup) : ColorViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_ai_product_color_eyeshadow_2_color, parent, false)
                return ColorViewHolder(v)
            }
        },
        MULTI_COLOR_3 {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup) : ColorViewHolder {
                val v = LayoutInflater.from(parent.context).inflate(
                        R.layout.item_ai_product_color_eyeshadow_3_color, parent, false)
                return ColorViewHolder(v)
            }
        }
    }

    companion object {
        /**
         * Tag for the error logged when an eye-shadow item has an unexpected color count.
         */
        private const val TAG = "AIProductAdapter"
    }

    /** The picked rows: several at a time. */
    private val checked = java.util.TreeSet<Int>()

    /**
     * A position counts as selected only if it is in checked; negative and out-of-range positions
     * just return false.
     */
    fun isSelected(position: Int): Boolean = position in checked

    override fun isItemSelected(position: Int): Boolean = isSelected(position)

    /**
     * Returns the backing set itself, not a copy, so a caller that edits it changes the selection
     * without a refresh.
     */
    override fun getSelectedPositions(): MutableCollection<Int> = checked

    /**
     * A snapshot in ascending order, since checked is a TreeSet.
     */
    fun selectedPositions(): List<Int> = checked.toList()

    /**
     * The union is built before setChecked clears the set, so existing rows stay selected. The
     * list is refreshed, and the primary selection becomes the lowest previously checked row, or
     * the first new position if none was checked.
     */
    fun addItems(positions: List<Int>) = setChecked(checked + positions, true)

    /** Picks exactly these rows (the first is the selected one); notify redraws the list. */
    fun setChecked(positions: Collection<Int>, notify: Boolean) {
        // The set is cleared first, so positions replaces the whole selection. Duplicates collapse
        // and the set keeps the rows sorted.
        checked.clear()
        checked.addAll(positions)
        // An empty collection sets the primary selection to -1.
        setSelectedPosition(positions.firstOrNull() ?: -1)
        if (notify) refresh()
    }

}
