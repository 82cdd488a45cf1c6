/*
 * Applies the selected blush pattern to the live camera, using the AI product codes or the default
 * codes for blush. Each code is resolved to a detected color, and the effect is built for the
 * selected pattern guid under the "ai_product" palette. The call then blocks until the camera
 * applies the effect, and only a successful apply records the pattern guid in
 * CameraSessionManager.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter
import com.pf.common.utility.CollectionUtils2
import com.pf.makeupcam.camera.CameraSessionManager
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutionException
import android.util.Log

class BlushPatternPanel : BaseBeautyPanel() {
    private var cache: HashMap<Any, Any>? = null

    override fun getBeautyMode(): BeautyMode
        = BeautyMode.BLUSH

    override fun applyColors(isAiProduct: Boolean) {
        val codes =
            (if (isAiProduct) ColorCodeResolver.codesFor(beautyMode) else ColorCodeResolver.defaultCodesFor(
                beautyMode
            ))
        // With no codes, or with a pattern position that is not selectable, the camera is left
        // untouched.
        if (CollectionUtils2.isEmpty(codes))
            return
        val position = patternAdapter()?.selectedPosition() ?: -1
        if (!patternAdapter()!!.isSelectable(position))
            return
        val colors = ArrayList<YMKPrimitiveData.DetectedColor>()
        for (code in codes) {
            colors.add(ColorCodeResolver.colorFor(beautyMode, code))
        }
        // The block runs only when there is a selected item with a pattern guid; inside it, this
        // is that guid.
        patternAdapter()?.selectedItem?.pattern?.guid?.apply {
            val effect = camera.cameraSettings.applyEffectCtrl.forMode(beautyMode).setPatternGuid(this)
                .setPaletteGuid("ai_product")
                .setColors(colors)
                .build()
            try {
                // get() blocks until the effect is applied. The pattern id is saved to the session
                // only after the apply succeeds; the method returns normally either way.
                camera.cameraSettings.apply(effect).get()
                CameraSessionManager.getInstance().setPatternGuid(
                    beautyMode,
                    this
                )
            } catch (e: InterruptedException) {
                // Restores the interrupt flag, which catching the exception cleared, so callers
                // further up the stack can still see it.
                Thread.currentThread().interrupt()
            } catch (e: ExecutionException) {
                Log.w("BlushPatternPanel", "Failed to apply blush pattern", e)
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
}
