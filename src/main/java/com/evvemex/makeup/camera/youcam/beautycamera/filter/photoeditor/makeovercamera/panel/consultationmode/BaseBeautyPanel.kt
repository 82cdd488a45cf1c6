package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment
import com.pf.makeupcam.camera.CameraSessionManager
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The AI recommendation panels: the recommended products (the AI result the consultation holds,
 * ConsultationModeUnit.AiRecommendHelper.getCurrent()) over the patterns they take; a tap picks products
 * and the preview shows their colours.
 */
abstract class BaseBeautyPanel : LiveBaseFragment() {
    protected val colorMap = HashMap<String, YMKPrimitiveData.DetectedColor>()
    private var products: AIProductAdapter? = null
    private var patterns: AIPatternAdapter? = null
    private var panel: View? = null
    @Volatile
    private var chosenPattern: String? = null

    /** Products can be picked together (else one at a time). */
    open val isCheckable: Boolean
        get() = true

    /** The panel of all recommended modes has no mode of its own. */
    override fun getBeautyMode(): BeautyMode = BeautyMode.UNDEFINED

    override fun getLiveTag(): String? = null

    override fun getPanelView(): View? = panel

    fun productAdapter(): AIProductAdapter? = products

    fun patternAdapter(): AIPatternAdapter? = patterns

    /** The palette ids of the picked products (shared by the AI panels). */
    fun selectedCodes(): MutableList<String> = ColorCodeResolver.selected

    open fun getSortedProducts(): List<AIProductAdapter.ProductItem> =
        ColorCodeResolver.allProducts().filter { it.beautyMode == beautyMode }

    open fun clearCache() {}

    /** Applies the picked products' colours (isAiProduct) or the modes' default ones to every recommended mode. */
    open fun applyColors(isAiProduct: Boolean) {
        for (mode in ConsultationModeUnit.AiRecommendHelper.RECOMMENDED_MODES) {
            val codes = if (isAiProduct) ColorCodeResolver.codesFor(mode) else ColorCodeResolver.defaultCodesFor(mode)
            if (codes.isEmpty()) continue
            val items = ColorCodeResolver.allProducts().filter { it.beautyMode == mode && (!isAiProduct || it.paletteId in selectedCodes()) }
            val colors = codes.map { colorMap[ColorCodeResolver.stripPrefix(it)] ?: ColorCodeResolver.colorFor(mode, it) }
            camera.cameraSettings.apply(camera.cameraSettings.applyEffectCtrl.forMode(mode)
                .setPatternGuid(chosenPattern?.takeIf { it in ColorCodeResolver.patternIdsOf(items) } ?: resolvePatternId(items))
                .setPaletteGuid("ai_product").setColors(colors).build()).get()
        }
    }

    /** A tap picks the product: added to (or taken from) the picks when checkable, else the only pick. */
    open fun loadAiProducts() {
        products?.setOnItemTriggerListener { event ->
            val position = event.adapterPosition
            val paletteId = products!!.getItem(position).paletteId
            val picked = paletteId in selectedCodes()
            if (!isCheckable) selectedCodes().removeAll((0 until products!!.itemCount).map { products!!.getItem(it).paletteId })
            if (picked && isCheckable) selectedCodes().remove(paletteId) else if (!picked || !isCheckable) selectedCodes().add(paletteId)
            refreshSelection(true)
            updateMakeupPreview(false)
            true
        }
    }

    /** Marks the products whose palette is picked; notify redraws the list. */
    fun refreshSelection(notify: Boolean) {
        val adapter = products ?: return
        adapter.setChecked((0 until adapter.itemCount).filter { adapter.getItem(it).paletteId in selectedCodes() }, notify)
    }

    /** Shows the colours on the preview (off the main thread): the mode defaults, or the picked products. */
    fun updateMakeupPreview(useDefaults: Boolean) {
        addDisposable(Completable.fromAction { applyColors(!useDefaults && selectedCodes().isNotEmpty()) }
            .subscribeOn(Schedulers.io()).onErrorComplete().subscribe())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL
        val items = getSortedProducts()
        for (item in items) ColorCodeResolver.mapColors(item, colorMap)
        val patternIds = ColorCodeResolver.patternIdsOf(items)
        ColorCodeResolver.lookup = PatternLookup(patternIds)
        patterns = AIPatternAdapter(requireActivity(), patternIds.map { AIPatternAdapter.PatternItem(PanelDataCenter.getPattern(it)) })
        products = AIProductAdapter(requireActivity(), items, colorMap)
        if (patternIds.isNotEmpty()) patterns!!.setSelectedPosition(0)
        patterns!!.setOnItemTriggerListener(ActionTriggers.OnItemTriggerListener { event ->
            patterns!!.setSelectedPosition(event.adapterPosition)
            chosenPattern = patternIds.getOrNull(event.adapterPosition)
            updateMakeupPreview(selectedCodes().isEmpty())
            true
        })
        loadAiProducts()
        refreshSelection(false)
        for (adapter in listOf<RecyclerView.Adapter<*>>(patterns!!, products!!)) {
            val list = RecyclerView(inflater.context)
            list.layoutManager = LinearLayoutManager(inflater.context, LinearLayoutManager.HORIZONTAL, false)
            list.adapter = adapter
            layout.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        panel = layout
        return layout
    }

    /** The pattern guids a lookup was made for. */
    class PatternLookup(private val ids: List<String>) {
        fun patternIds(): List<String> = ids
    }

    /** The AI recommendation's products and their colour codes ("#RRGGBB", several joined by commas). */
    object ColorCodeResolver {
        internal val selected = CopyOnWriteArrayList<String>()
        internal var lookup = PatternLookup(emptyList())

        fun allProducts(): MutableList<AIProductAdapter.ProductItem> =
            ConsultationModeUnit.AiRecommendHelper.getCurrent().filteredProducts.map {
                AIProductAdapter.ProductItem(it.skuItemGuid, it.name, it.thumbnailUrl,
                    it.colorCode.split(',').map { c -> c.trim() }.filter { c -> c.isNotEmpty() }.toMutableList(),
                    SkuTemplateUtils.getBeautyMode(it.skuTypeName))
            }.toMutableList()

        /** The colour codes of the picked products of the mode. */
        fun codesFor(mode: BeautyMode): List<String> =
            allProducts().filter { it.beautyMode == mode && it.paletteId in selected }.flatMap { it.colorCodes }

        /** The colour codes of the mode's first recommended product. */
        fun defaultCodesFor(mode: BeautyMode): List<String> =
            allProducts().firstOrNull { it.beautyMode == mode }?.colorCodes ?: emptyList()

        fun colorFor(mode: BeautyMode, code: String): YMKPrimitiveData.DetectedColor =
            YMKPrimitiveData.DetectedColor(YMKPrimitiveData.DetectedColor(Color.parseColor("#" + stripPrefix(code))), defaultWeight(mode))

        fun stripPrefix(code: String): String = code.trim().removePrefix("#")

        fun defaultWeight(mode: BeautyMode): Int = CameraSessionManager.getDefaultIntensity(mode)

        /** The patterns of the panel shown last. */
        fun patternLookup(): PatternLookup = lookup

        internal fun patternIdsOf(items: List<AIProductAdapter.ProductItem>): List<String> = items.flatMap {
            YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), it.paletteId, null)
        }.distinct()

        /** Keys the palette's colours by the product's colour codes, in order. */
        internal fun mapColors(item: AIProductAdapter.ProductItem, colorMap: MutableMap<String, YMKPrimitiveData.DetectedColor>) {
            val colors = PanelDataCenter.getColors(PanelDataCenter.getPalette(item.paletteId))
            item.colorCodes.forEachIndexed { i, code -> if (i < colors.size) colorMap[stripPrefix(code)] = colors[i] }
        }
    }

    companion object {
        fun resolveColorCode(code: String): String = ColorCodeResolver.stripPrefix(code)

        /** The first pattern of the first product's palette; "" when none. */
        fun resolvePatternId(items: List<AIProductAdapter.ProductItem>): String =
            ColorCodeResolver.patternIdsOf(items.take(1)).firstOrNull() ?: ""
    }
}
