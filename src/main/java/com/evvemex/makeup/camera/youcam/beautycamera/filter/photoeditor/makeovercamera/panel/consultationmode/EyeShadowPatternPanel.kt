/*
 * Applies the selected eye shadow pattern to the live camera, using AI product codes or default
 * color codes. For AI products, a code whose stripped form is a key of colorMap reuses that color;
 * any other code is resolved through ColorCodeResolver. Every color then gets the mode's default
 * weight as its intensity. buildPatternData turns the colors into one eye shadow item per layer,
 * which becomes the effect's source. The effect stored in PanelDataCenter is read from the builder
 * before build() is called.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils2
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.EyeShadowSource
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import android.util.Log
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutionException

class EyeShadowPatternPanel : BaseBeautyPanel() {
    private var cache: HashMap<Any, Any>? = null

    override fun getBeautyMode(): BeautyMode
        = BeautyMode.EYE_SHADOW

    override fun applyColors(isAiProduct: Boolean) {
        val codes =
            if (isAiProduct) ColorCodeResolver.codesFor(beautyMode) else ColorCodeResolver.defaultCodesFor(
                beautyMode
            )
        // With no codes, or with a pattern position that is not selectable, the whole apply is
        // skipped.
        if (CollectionUtils2.isEmpty(codes))
            return
        val position = patternAdapter()?.selectedPosition() ?: -1
        if (!patternAdapter()!!.isSelectable(position))
            return
        patternAdapter()?.selectedItem?.pattern?.guid?.apply{
            val colors = ArrayList<YMKPrimitiveData.DetectedColor>()
            for (code in codes.iterator()) {
                val color: YMKPrimitiveData.DetectedColor
                val nonPrefixColorCode = ColorCodeResolver.stripPrefix(code)
                if (isAiProduct && colorMap.keys.contains(nonPrefixColorCode)) {
                    color = colorMap[nonPrefixColorCode]!!
                } else {
                    color = ColorCodeResolver.colorFor(beautyMode, code)
                }
                // Intensity is overwritten on colorMap colors too, so both paths end with the same
                // weight.
                color.intensity = ColorCodeResolver.defaultWeight(beautyMode)
                colors.add(color)
            }
            val key = "ai_product"
            val effectBuilder =
                camera.cameraSettings.applyEffectCtrl.forMode(beautyMode).setPatternGuid(this)
                    .setPaletteGuid(key)
                    .setColors(colors)
                    .setSource(buildPatternData(this, key, colors))
            // The setting is saved only after the effect has been applied.
            val savedEffect = effectBuilder.getEffect(0)
             val effect = effectBuilder.build()
                    try {
                  // Blocks until the effect is applied.
                  camera.cameraSettings.apply(effect).get()
                  PanelDataCenter.putEffect(
                      beautyMode,
                      savedEffect
                  )
                } catch (e: InterruptedException) {
                  // Restores the interrupt flag that catching the exception cleared. The effect is
                  // not stored in this case.
                  Thread.currentThread().interrupt()
                  Log.w("EyeShadowPatternPanel", "Applying the effect was interrupted", e)
                } catch (e: ExecutionException) {
                  // A failed apply is logged, and PanelDataCenter is left unchanged.
                  Log.e("EyeShadowPatternPanel", "Applying the effect failed", e)
                }
        }

    }

    override fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object {
        // Builds one eye shadow layer per palette color
        fun buildPatternData(
            patternId: String,
            paletteId: String,
            paletteColors: List<YMKPrimitiveData.DetectedColor>
        ): Any {
            val shadowItems: MutableList<EyeShadowSource.EyeShadowItem> =  ArrayList()
            // Item i carries color i as its only color, with a layer index equal to that color's
            // list position. For example, three colors give items 0, 1 and 2.
            for (i in paletteColors.indices) {
                shadowItems.add(
                    EyeShadowSource.EyeShadowItem(
                        patternId, paletteId, 0,
                        i,
                         listOf(paletteColors[i])
                    )
                )
            }
            // Only the source of the built params is returned, which applyColors hands to
            // setSource.
            return (
               ApplyEffectCtrl.ApplyParams
                    .Builder()
                    .setEyeShadowItems(shadowItems)
                    .setPaletteId(paletteId)
                    .setBeautyMode(BeautyMode.EYE_SHADOW)
                    .build().source
            )
        }
    }
}
