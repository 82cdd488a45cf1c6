/*
 * Ranks skin-toner shades against a reference colour through the shared Venus engine and keeps the
 * resulting shade categories in process-wide maps for the UI. fetchBestShadeMatch drives the main
 * path on an IO thread. SkinTonerSkuLoader clears the SKU cache and whitelist and queries
 * skin-toner SKUs. ShadeMatchMapper then turns each SKU's palettes into samples, sorts them with
 * sortPaletteDatas, picks the best match and its neighbours with getBestMatchAndNeighbors, and
 * stores the categories per item through cacheShadeMap. Readers such as getShadeCategories and
 * getItemShadeLabel fall back to NONE or an empty string, and itemCategories is a separate map
 * filled only through addItemCategory.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility

import android.graphics.Color
import com.torletro.youcammakeup.jniproxy.ShadeFinderMode
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shade.ShadePalette
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shadefinder.PaletteSample
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shadefinder.ShadeMatchResult
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.core.VenusModelFile
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuQuery
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.SkuTemplateUtils
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit
import com.pf.common.AppContext
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.engine.ShadeFinderNeighborResult
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

import kotlin.Pair

/**
 * All state and behaviour live in the companion object, and instances carry nothing.
 */
class ShadeFinderUtils {

    /**
     * Each category carries a string resource for its label and a name for events; NONE, with
     * resource 0 and an empty name, is what the lookups below return when nothing is stored.
     */
    enum class ShadeFinderCategory(private val stringRes: Int, private val eventName: String) {
        COOLER(R.string.shade_finder_category_cooler, "cooler"),
        LIGHTER(R.string.shade_finder_category_lighter, "lighter"),
        BEST_MATCH(R.string.shade_finder_category_best_match, "recommended"),
        DARKER(R.string.shade_finder_category_darker, "darker"),
        WARMER(R.string.shade_finder_category_warmer, "warmer"),
        NONE(0, "");

        fun getStringResource() = stringRes
        fun getEventName() = eventName
    }

    companion object {

        /**
         * Keyed by SKU GUID, then by SKU item GUID; it is filled and cleared on the IO thread by
         * ShadeMatchMapper and SkinTonerSkuLoader and read through the static getters.
         */
        private val skuShadeMaps: MutableMap<String, Map<String, List<ShadeFinderCategory>>> = ConcurrentHashMap()
        /**
         * Keyed by SKU item GUID; mutableMapOf keeps insertion order, which decides which item
         * findSkuGuidByCategory returns when several items share a category.
         */
        private val itemCategories: MutableMap<String, MutableList<ShadeFinderCategory>> = mutableMapOf()

        fun cacheShadeMap(
            skuGuid: String,
            shadeFinderMap: Map<String, List<ShadeFinderCategory>>
        ) {
            // The first write wins, so a later map for the same SKU is ignored until
            // SkinTonerSkuLoader or resetShadeData clears the cache.
            if (!skuShadeMaps.containsKey(skuGuid)) {
                skuShadeMaps[skuGuid] = shadeFinderMap
            }
        }

        @JvmStatic
        fun getShadeCategories(
            skuGuid: String,
            skuItemGuid: String
        ): List<ShadeFinderCategory> {
            // Every missing or empty level (the SKU, its map, the item, the item's list) collapses
            // to a one-element list holding NONE, so callers never receive an empty list.
            return (if (skuShadeMaps.containsKey(skuGuid)) {
                skuShadeMaps[skuGuid]?.let { skuShadeCategories ->
                    if (!CollectionUtils.isEmpty(skuShadeCategories)) {
                        if (skuShadeCategories.containsKey(skuItemGuid)) {
                            skuShadeCategories[skuItemGuid]?.let { categories ->
                                if (!CollectionUtils.isEmpty(categories)) {
                                    // Returns a copy rather than the stored list.
                                    categories.toList()
                                } else null
                            } ?: listOf(ShadeFinderCategory.NONE)
                        } else listOf(ShadeFinderCategory.NONE)
                    } else null
                } ?: listOf(ShadeFinderCategory.NONE)
            } else {
                listOf(ShadeFinderCategory.NONE)
            })
        }

        /**
         * True once at least one SKU has been cached since the last clear.
         */
        @JvmStatic
        fun hasSkuShadeMaps() = !CollectionUtils.isEmpty(skuShadeMaps)

        /**
         * Hands out the live map under a read-only type, so later addItemCategory calls show
         * through it.
         */
        fun getItemCategories(): Map<String, List<ShadeFinderCategory>> {
            return itemCategories
        }

        fun addItemCategory(
            skuItemGuid: String,
            shadeCategory: ShadeFinderCategory
        ) {
            // Appends without checking for duplicates, so adding DARKER twice stores it twice; an
            // absent or empty entry is replaced by a fresh one-element list.
            itemCategories[skuItemGuid]?.let { categories ->
                if (CollectionUtils.isEmpty(categories)) {
                    itemCategories[skuItemGuid] = mutableListOf(shadeCategory)
                } else {
                    categories.add(shadeCategory)
                }
            } ?: run {
                itemCategories[skuItemGuid] = mutableListOf(shadeCategory)
            }
        }

        @JvmStatic
        fun getItemShadeCategories(skuItemGuid: String): List<ShadeFinderCategory> {
            // Same fallback as getShadeCategories: an unknown item or an empty list gives a list
            // holding only NONE.
            return (if (itemCategories.containsKey(skuItemGuid)) {
                itemCategories[skuItemGuid]?.let { categories ->
                    if (!CollectionUtils.isEmpty(categories)) categories.toList() else null
                } ?: listOf(ShadeFinderCategory.NONE)
            } else {
                listOf(ShadeFinderCategory.NONE)
            })
        }

        @JvmStatic
        fun getItemShadeLabel(skuItemGuid: String): String {
            return if (itemCategories.containsKey(skuItemGuid)) {
                itemCategories[skuItemGuid]?.let { categories ->
                    if (!CollectionUtils.isEmpty(categories)) {
                        // Pairs are tested in a fixed order, so an item holding DARKER, LIGHTER
                        // and COOLER gets the darker-cooler label; the lighter pairs are reached
                        // only when no darker pair matches.
                        when {
                            categories.containsAll(
                                listOf(
                                    ShadeFinderCategory.DARKER, ShadeFinderCategory.COOLER
                                )
                            ) -> {
                                AppContext.getApplication()
                                    .getString(R.string.shade_finder_category_darker_cooler)
                            }

                            categories.containsAll(
                                listOf(
                                    ShadeFinderCategory.DARKER, ShadeFinderCategory.WARMER
                                )
                            ) -> {
                                AppContext.getApplication()
                                    .getString(R.string.shade_finder_category_darker_warmer)
                            }

                            categories.containsAll(
                                listOf(
                                    ShadeFinderCategory.LIGHTER, ShadeFinderCategory.COOLER
                                )
                            ) -> {
                                AppContext.getApplication()
                                    .getString(R.string.shade_finder_category_lighter_cooler)
                            }

                            categories.containsAll(
                                listOf(
                                    ShadeFinderCategory.LIGHTER, ShadeFinderCategory.WARMER
                                )
                            ) -> {
                                AppContext.getApplication()
                                    .getString(R.string.shade_finder_category_lighter_warmer)
                            }

                            else -> {
                                // With no recognised pair, the first stored category decides the
                                // label, e.g. [BEST_MATCH, WARMER] shows the best-match text.
                                AppContext.getApplication().getString(categories[0].getStringResource())
                            }
                        }
                    } else ""
                } ?: ""
            } else ""
        }

        fun clearItemCategories() {
            itemCategories.clear()
        }

        /**
         * Scans itemCategories in insertion order and returns the first item GUID whose list holds
         * the category, or an empty string when none does.
         */
        fun findSkuGuidByCategory(shadeCategory: ShadeFinderCategory): String {
            for ((skuItemGuid, categories) in getItemCategories()) {
                if (categories.contains(shadeCategory)) {
                    return skuItemGuid
                }
            }
            return ""
        }

        fun getSkuSeriesImagePath(
            sku: SkuMetadata,
            mode: SkuBeautyMode.FeatureMode
        ): String {
            Log.d("ShadeFinderUtils", "[getSkuSeriesImagePath] sku: $sku")
            // Perfect SKUs use the template room image for the feature mode; other SKUs ask the
            // data handler and pass whether the SKU is on the whitelist that ShadeMatchMapper
            // fills.
            return if (SkuManager2.isPerfectSku(sku)) {
                SkuTemplateUtils.getPerfectRoomImage(mode)
            } else {
                SkuManager2.getDataHandler().getSkuSeriesImagePath(
                    sku.guid, SkuUnit.isSkuWhiteListed(sku.guid)
                )
            }
        }

        @JvmStatic
        fun resetShadeData() {
            // Clears both caches, then returns the consultation camera to its default mode.
            itemCategories.clear()
            skuShadeMaps.clear()
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT)
        }

        fun flattenPalettes(
            palettes: List<YMKPrimitiveData.ColorPrimitive>
        ): List<PaletteSample> {
            Log.d(
                "ShadeFinderUtils",
                "[flattenPalettes] Flatten all palettes. palettes#size()=${palettes.size}"
            )
            val palettesSkuItems = mutableListOf<PaletteSample>()
            // Every colour of a palette becomes its own sample, tagged with PERFECT_SKU and its
            // position in the palette, so a palette of three colours yields indexes 0, 1 and 2.
            palettes.forEach {
                val colors = PanelDataCenter.getColors(it)
                if (CollectionUtils.isEmpty(colors)) {
                    Log.d(
                        "ShadeFinderUtils",
                        "[flattenPalettes] Skip palette=\"${it.getGuid()}\" since it has no color."
                    )
                    // A palette without colours adds no samples instead of failing the whole
                    // flattening.
                    return@forEach
                }
                colors.forEachIndexed { index, color ->
                    palettesSkuItems.add(
                        PaletteSample(SkuManager2.PERFECT_SKU, it, index, color.getColor())
                    )
                }
            }
            Log.d(
                "ShadeFinderUtils",
                "[flattenPalettes] All palettes are flattened. palettes#size()=${palettesSkuItems.size}"
            )
            return palettesSkuItems
        }

        fun flattenSkuItems(
            skuMetadata: SkuMetadata,
            palettes: List<YMKPrimitiveData.ColorPrimitive>
        ): List<PaletteSample> {
            Log.d(
                "ShadeFinderUtils",
                "[flattenSkuItems] Flatten all palettes. palettes#size()=${palettes.size}"
            )
            val results = mutableListOf<PaletteSample>()
            palettes.forEach { palette ->
                val paletteColor = skuMetadata.getPaletteColorMap()[palette.getGuid()]
                // The SKU's colour for this palette is a hex string parsed in base 16, e.g.
                // "C0A080" becomes 12624000; a missing entry, a non-hex string or a value above
                // Int.MAX_VALUE yields null and the palette is skipped. Each sample uses index 0
                // because each palette contributes one colour.
                paletteColor?.toIntOrNull(16)?.let {
                    val skuItem = PaletteSample(skuMetadata, palette, 0, it)
                    results.add(skuItem)
                }
            }
            return results
        }

        fun sortPaletteDatas(
            presetSkuIndex: Int,
            paletteDatas: List<PaletteSample>
        ): List<PaletteSample> {
            // Returning early keeps the engine from ever being called with an empty colour array.
            if (paletteDatas.isEmpty()) {
                Log.d("ShadeFinderUtils", "[sortPaletteDatas] paletteDatas is empty")
                return emptyList()
            }

            Log.d(
                "ShadeFinderUtils",
                "[sortPaletteDatas] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}"
            )
            // Colours are collected in list order, so colour i belongs to sample i when the engine
            // reads both arrays.
            val paletteColors = paletteDatas.map {
                it.getColor()
            }.toIntArray()

            Log.d("ShadeFinderUtils", "[sortPaletteDatas] Get matching results.")
            // The engine gets the same sample objects in a new array, so whatever it sets on them
            // is visible through paletteDatas; the sort below relies on the order values those
            // samples hold afterwards. A failure throws and ends this call.
            runShadeFinderMatch(presetSkuIndex, paletteColors, paletteDatas.toTypedArray())
            Log.d("ShadeFinderUtils", "[sortPaletteDatas] paletteDatas=$paletteDatas")

            Log.d("ShadeFinderUtils", "[sortPaletteDatas] Sort data by order.")
            // sortedWith returns a new list and is stable, so samples with equal order keep their
            // input order.
            val sortedPaletteDatas = paletteDatas.sortedWith(PaletteDataComparator())
            Log.d("ShadeFinderUtils", "[sortPaletteDatas] sortedPaletteDatas=$sortedPaletteDatas")

            Log.d("ShadeFinderUtils", "[sortPaletteDatas] Return result.")
            return sortedPaletteDatas
        }

        private fun runShadeFinderMatch(
            presetSkuIndex: Int,
            paletteColors: IntArray,
            paletteDatas: Array<PaletteSample>
        ) {
            val venusFile = VenusModelFile.getVenusModel()
            // Locks the shared model so that setting the mode and running the match cannot
            // interleave with another caller locking the same model, such as getNeighborShades.
            synchronized(venusFile) {
                venusFile.setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
                val isVenusOk = venusFile.getShadeFinderMatchingResult(presetSkuIndex, paletteColors, paletteDatas)
                if (!isVenusOk) {
                    Log.e("ShadeFinderUtils", "Get shade finder matching result failed.")
                    // Inside the Single built by fetchBestShadeMatch this ends the stream with an
                    // error instead of returning unsorted data.
                    throw RuntimeException("Can't get shade finder matching result.")
                }
            }
        }

        fun getBestMatchAndNeighbors(
            paletteDatas: List<PaletteSample>
        ): List<ShadeMatchResult> {
            // An empty list returns no results and never reaches the engine.
            if (paletteDatas.isEmpty()) {
                Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] skuDatas is empty")
                return emptyList()
            }

            Log.d(
                "ShadeFinderUtils",
                "[getBestMatchAndNeighbors] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}"
            )
            val paletteColors = paletteDatas.mapIndexed { index, data ->
                data.getColor()
            }.toIntArray()

            Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] Get neighbor shade result.")
            // Index 0 is passed as the default because the list is expected to be sorted with the
            // best match first.
            val result = getNeighborShades(paletteColors, 0)
            Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] result=$result")

            val products = mutableListOf<ShadeMatchResult>()
            // A neighbour counts only when the engine found one (the index is not negative) and
            // its delta E is at most MaxDeltaE. For example, cooler index 2 with delta 1.5 adds
            // sample 2 as COOLER, while lighter index -1 or a darker delta of 4.2 adds nothing.
            // The delta is written back onto the chosen sample.
            if (result.cooler_item_index >= 0 && result.cooler_item_delta_e <= MaxDeltaE) {
                val shade = paletteDatas[result.cooler_item_index]
                shade.setDeltaE(result.cooler_item_delta_e)
                products.add(
                    ShadeMatchResult(
                        shade.getSkuGuid(),
                        shade.getSkuItemGuid(),
                        ShadeFinderCategory.COOLER
                    )
                )
            }

            if (result.lighter_item_index >= 0 && result.lighter_item_delta_e <= MaxDeltaE) {
                val shade = paletteDatas[result.lighter_item_index]
                shade.setDeltaE(result.lighter_item_delta_e)
                products.add(
                    ShadeMatchResult(
                        shade.getSkuGuid(),
                        shade.getSkuItemGuid(),
                        ShadeFinderCategory.LIGHTER
                    )
                )
            }

            // The best match is the first sorted sample and its delta E is not set here; whatever
            // value it already holds is compared, and above 3 it is left out.
            paletteDatas[0].let { shade ->
                if (shade.getDeltaE() <= MaxDeltaE) {
                    products.add(
                        ShadeMatchResult(
                            shade.getSkuGuid(),
                            shade.getSkuItemGuid(),
                            ShadeFinderCategory.BEST_MATCH
                        )
                    )
                }
            }

            if (result.darker_item_index >= 0 && result.darker_item_delta_e <= MaxDeltaE) {
                val shade = paletteDatas[result.darker_item_index]
                shade.setDeltaE(result.darker_item_delta_e)
                products.add(
                    ShadeMatchResult(
                        shade.getSkuGuid(),
                        shade.getSkuItemGuid(),
                        ShadeFinderCategory.DARKER
                    )
                )
            }

            if (result.warmer_item_index >= 0 && result.warmer_item_delta_e <= MaxDeltaE) {
                val shade = paletteDatas[result.warmer_item_index]
                shade.setDeltaE(result.warmer_item_delta_e)
                products.add(
                    ShadeMatchResult(
                        shade.getSkuGuid(),
                        shade.getSkuItemGuid(),
                        ShadeFinderCategory.WARMER
                    )
                )
            }

            // Results come in the order cooler, lighter, best match, darker, warmer, and one
            // sample may appear under several categories.
            Log.d("ShadeFinderUtils", "[getBestMatchAndNeighbors] Return result. products=${products}")
            return products
        }

        private fun getNeighborShades(
            paletteColors: IntArray,
            defaultIndex: Int
        ): ShadeFinderNeighborResult {
            // Takes the same lock as runShadeFinderMatch; the engine fills result in place, and a
            // false return becomes a RuntimeException.
            val venusFile = VenusModelFile.getVenusModel()
            val result = ShadeFinderNeighborResult()
            synchronized(venusFile) {
                val isVenusOk =
                    venusFile.getShadeFinderNeighborShadeResult(paletteColors, defaultIndex, result)
                if (!isVenusOk) {
                    Log.e("ShadeFinderUtils", "Get shade finder neighbor shade result failed.")
                    throw RuntimeException("Can't get shade finder neighbor shade result.")
                }
            }
            return result
        }

        /**
         * Matches the queried SKUs against reference index matchIndex: each SKU's palettes are
         * matched and ranked, its categories are cached, and the SKU is whitelisted when it has a
         * best match.
         */
        private class ShadeMatchMapper(private val matchIndex: Int) :
            Function<List<SkuMetadata>, Pair<String, String>> {
            override fun apply(skuMetadataList: List<SkuMetadata>): Pair<String, String> {
                var firstSkuGuid = ""
                var firstBestMatchSkuGuid = ""
                // An empty SKU list leaves both strings empty.
                if (!CollectionUtils.isEmpty(skuMetadataList)) {
                    var firstUpdateSpotlightSkuGuid = false
                    skuMetadataList.forEach {
                        val colors = mutableListOf<String>()
                        // Ordinary SKUs use their own palette ids; perfect SKUs use the skin-toner
                        // palettes that have exactly one colour.
                        if (!SkuManager2.isPerfectSku(it)) {
                            colors.addAll(PanelDataCenter.getSkuPaletteIdsForSubTypes(it.getGuid(), emptyList()))
                        } else {
                            colors.addAll(PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.SKIN_TONER, 1))
                        }
                        val colorPrimitives = mutableListOf<YMKPrimitiveData.ColorPrimitive>()
                        // Palettes that SkuUnit marks to skip never become samples.
                        colors.forEach { color ->
                            if (!SkuUnit.shouldSkipPalette(
                                    color,
                                    SkuManager2.isPerfectSku(it)
                                )
                            ) {
                                colorPrimitives.add(
                                    PanelDataCenter.getColorPrimitive(color)
                                )
                            }
                        }
                        val paletteFlattenData =
                            Companion.flattenSkuItems(
                                it, colorPrimitives
                            )
                        // An engine failure here throws out of apply and stops the remaining SKUs,
                        // so the Single ends with an error.
                        val sortedDatas =
                            Companion.sortPaletteDatas(
                                matchIndex, paletteFlattenData
                            )
                        val shadeCategories = mutableMapOf<String, MutableList<ShadeFinderCategory>>()
                        val bestMatchAndNeighbors =
                            Companion.getBestMatchAndNeighbors(
                                sortedDatas
                            )
                        // Groups categories by item GUID, so an item that is both the best match
                        // and the darker neighbour ends up with [BEST_MATCH, DARKER].
                        bestMatchAndNeighbors.forEach { shadeMatchResult ->
                            shadeCategories[shadeMatchResult.getSkuItemGuid()]?.let { categories ->
                                if (CollectionUtils.isEmpty(categories)) {
                                    shadeCategories[shadeMatchResult.getSkuItemGuid()] =
                                        mutableListOf(shadeMatchResult.getCategory())
                                } else {
                                    categories.add(shadeMatchResult.getCategory())
                                }
                            } ?: run {
                                shadeCategories[shadeMatchResult.getSkuItemGuid()] =
                                    mutableListOf(shadeMatchResult.getCategory())
                            }
                        }
                        // Despite its name this holds the SKU GUID; every sample here comes from
                        // the same SKU, so the first result is enough.
                        val skuItemGuid = if (!CollectionUtils.isEmpty(bestMatchAndNeighbors))
                            bestMatchAndNeighbors[0].getSkuGuid()
                        else ""
                        if (skuItemGuid.isNotEmpty() && hasBestMatch(shadeCategories)) {
                            // Only the first SKU with a best match fills the returned pair; later
                            // SKUs are still cached and whitelisted.
                            if (!firstUpdateSpotlightSkuGuid) {
                                firstBestMatchSkuGuid = getBestMatchSku(shadeCategories)
                                firstSkuGuid = skuItemGuid
                                firstUpdateSpotlightSkuGuid = true
                            }
                            cacheShadeMap(skuItemGuid, shadeCategories)
                            SkuUnit.addSkuToWhiteList(skuItemGuid)
                        }
                    }
                }
                // The pair is the first matched SKU GUID and the item GUID of its best match, both
                // empty when no SKU qualified.
                return Pair(firstSkuGuid, firstBestMatchSkuGuid)
            }
        }

        private fun getBestMatchSku(
            shadeCategories: Map<String, List<ShadeFinderCategory>>
        ): String {
            // Follows the grouping order built in the mapper and returns the first item holding
            // BEST_MATCH, or an empty string when there is none.
            shadeCategories.forEach { (skuItemGuid, categories) ->
                if (categories.contains(ShadeFinderCategory.BEST_MATCH)) {
                    return skuItemGuid
                }
            }
            return ""
        }

        private fun hasBestMatch(
            shadeCategories: Map<String, List<ShadeFinderCategory>>
        ): Boolean {
            // True when at least one item lists BEST_MATCH; the collected map is used only for
            // that emptiness check.
            val bestMatchesMap = mutableMapOf<String, List<ShadeFinderCategory>>()
            shadeCategories.forEach { (skuItemGuid, categories) ->
                if (categories.contains(ShadeFinderCategory.BEST_MATCH)) {
                    bestMatchesMap[skuItemGuid] = categories
                }
            }
            return !CollectionUtils.isEmpty(bestMatchesMap)
        }

        // Constants
        private const val MaxDeltaE = 3

        // Emits the first matched SKU GUID and the item GUID of its best match.
        fun fetchBestShadeMatch(matchIndex: Int): Single<Pair<String, String>> {
            // Nothing runs until subscription; loading and matching then both run on an IO thread,
            // and a failing engine call reaches the subscriber as an error.
            return Single.fromCallable(SkinTonerSkuLoader)
                .map(ShadeMatchMapper(matchIndex))
                .subscribeOn(Schedulers.io())
        }

        /** Each shade as a palette of ARGB colours (the shade group finder's rows). */
        fun getShadePalettes(shadeItems: List<YMKPrimitiveData.ShadeItem>): List<ShadePalette> {
            // Keeps the input order, one palette per shade item, with each colour converted to its
            // int value.
            return shadeItems.map { item -> ShadePalette(item.paletteGuid, item.colors.map { it.getColor() }) }
        }

        /**
         * Sets each palette's distance to the colour: Euclidean RGB distance to its nearest colour
         * (a palette without colours is farthest).
         */
        fun calculateDistances(color: Int, palettes: List<ShadePalette>): List<ShadePalette> {
            // Mutates each palette's distance in place and returns the same list; alpha is
            // ignored. For example, colour (200,150,120) against palette colours (210,150,120) and
            // (190,140,130) gives 10 and about 17.3, so the distance is 10.
            palettes.forEach { palette ->
                palette.distance = palette.colors.map { c ->
                    val r = Color.red(c) - Color.red(color)
                    val g = Color.green(c) - Color.green(color)
                    val b = Color.blue(c) - Color.blue(color)
                    Math.sqrt((r * r + g * g + b * b).toDouble()).toFloat()
                }.minOrNull() ?: Float.MAX_VALUE
            }
            return palettes
        }

        /**
         * Sorts ascending by order, so samples with lower order values come first.
         */
        private class PaletteDataComparator : Comparator<PaletteSample> {
            override fun compare(o1: PaletteSample, o2: PaletteSample): Int {
                return compareValues(o1.getOrder(), o2.getOrder())
            }
        }

        /**
         * Serves as the Callable behind fetchBestShadeMatch, so it runs on the IO thread.
         */
        private object SkinTonerSkuLoader : Callable<List<SkuMetadata>> {
            override fun call(): List<SkuMetadata> {
                return loadSkinTonerSkus()
            }

            private fun loadSkinTonerSkus(): List<SkuMetadata> {
                // Clears the shade cache and the whitelist before every query, so a new fetch
                // replaces earlier results despite the first-write rule in cacheShadeMap.
                skuShadeMaps.clear()
                SkuUnit.clearSkuWhiteList()
                // Queries skin-toner SKUs in the default supported modes, narrowed by the current
                // SkuUnit filter.
                return SkuManager2.getDataHandler()
                    .querySkus(SkuQuery.SkuQueryBuilder()
                        .setFeatureType(BeautyMode.SKIN_TONER.featureType.toString())
                        .setSupportedModes(SupportedMode.DEFAULT_MODES)
                        .setFilter(SkuUnit.getSkuQueryFilter())
                        .build()
                    )
            }
        }
    }
}
