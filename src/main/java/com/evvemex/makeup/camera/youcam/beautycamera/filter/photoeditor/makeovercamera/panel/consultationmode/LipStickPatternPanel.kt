/*
 * Applies lipstick colors to the live camera using a pattern chosen by getPatternId. On the AI
 * path, getPatternId asks PanelDataCenter for the pattern tied to the selected product's palette;
 * otherwise it falls back to the first id from the pattern lookup. Colors come from colorMap or
 * ColorCodeResolver as in the eye shadow panel, but only resolved colors get the default weight.
 * Unlike the other pattern panels, this one stores the effect in PanelDataCenter before the camera
 * apply, so the effect is kept even when the apply fails.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import android.text.TextUtils
import android.util.Log
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils2
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutionException

class LipStickPatternPanel : BaseBeautyPanel() {
    private var cache: HashMap<Any, Any>? = null

    override fun getBeautyMode(): BeautyMode
        = BeautyMode.LIP_STICK

    override val isCheckable: Boolean
        get() = false

    override fun applyColors(isAiProduct: Boolean) {
        val codes = if (isAiProduct) ColorCodeResolver.codesFor(beautyMode) else ColorCodeResolver.defaultCodesFor(beautyMode)
        // With no codes there is no pattern lookup and no change to the effect.
        if (CollectionUtils2.isEmpty(codes)) return
        val pattern = getPatternId(isAiProduct)
        val params = ApplyEffectCtrl.ApplyParams.Builder()
            .setBeautyMode(beautyMode).setPaletteId("ai_product").setPatternId(pattern).build()
        val colors =  ArrayList<YMKPrimitiveData.DetectedColor>()
        for (code in codes.iterator()) {
               val color: YMKPrimitiveData.DetectedColor
            val nonPrefixColorCode = ColorCodeResolver.stripPrefix(code)
            // Colors taken from colorMap keep the intensity they already carry.
            if (isAiProduct && colorMap.keys.contains(nonPrefixColorCode)) {
                color = colorMap[nonPrefixColorCode]!!
            } else {
                color = ColorCodeResolver.colorFor(beautyMode, code)
                color.intensity = ColorCodeResolver.defaultWeight(beautyMode)
            }
            colors.add(color)
        }
        val effectBuilder =
            camera.cameraSettings.applyEffectCtrl.forMode(beautyMode).setPatternGuid(pattern)
                .setPaletteGuid("ai_product").setColors(colors)
                .setSource(params.source)
        PanelDataCenter.putEffect(
            beautyMode, effectBuilder.getEffect(0)
        )
        val effect = effectBuilder.build()
        try {
            // Blocks the calling thread until the camera finishes applying the effect.
            camera.cameraSettings.apply(effect).get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: ExecutionException) {
            Log.w("LipStickPatternPanel", "applyColors failed", e)
        }
    }

    fun getPatternId(israduct: Boolean): String {
        if (israduct) {
            val paletteId = productAdapter()?.selectedItem?.paletteId?:""
            if (!TextUtils.isEmpty(paletteId)) {
                // blockingGet waits for the palette lookup to finish, so this call blocks the
                // calling thread as well.
                return PanelDataCenter.getPatternForPalette(paletteId).blockingGet().guid
            }
        }
        val patternIds = ColorCodeResolver.patternLookup().patternIds()
        // An empty lookup gives an empty pattern id rather than an error.
        return if (CollectionUtils2.isEmpty(patternIds)) "" else patternIds[0]
    }

    override fun clearCache() {
        cache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
