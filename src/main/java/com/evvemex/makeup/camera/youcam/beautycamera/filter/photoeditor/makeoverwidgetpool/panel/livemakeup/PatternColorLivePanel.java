/*
 * Applies one chosen colour on the selected pattern to the live camera for the subclass's beauty
 * mode, and sends a page-view event when the panel is entered. applyEffect reads the selections of
 * colorRecyclerView and patternAdapter. It keeps the session's stored colour when it equals the
 * chosen one, records the effect in PanelDataCenter, then hands the built effect to the camera
 * settings with callback. Subclasses supply the beauty mode and event feature.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

/**
 * A live panel without SKUs for a feature drawn as one colour on a built-in pattern (eye liner,
 * eye shadow), applied as the blush panel applies its colour and pattern.
 */
abstract class PatternColorLivePanel extends LivePanelBase {

    abstract YMKFeatures.EventFeature getEventFeature();

    @Override
    void applyEffect() {
        int colorPosition = colorRecyclerView.getSelectedIndex();
        YMKPrimitiveData.DetectedColor color = colorRecyclerView.getItemColor(colorPosition);
        YMKPrimitiveData.DetectedColor savedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
        // Reusing the saved object when it equals the chosen colour keeps the intensity already on
        // it. A different colour starts at the mode's default intensity below.
        if (savedColor != null && savedColor.equals(color)) {
            color = savedColor;
        }
        // No colour at the selected index clears the effect instead of applying one.
        if (color == null) {
            clearEffect();
            return;
        }
        PatternCellView.PatternItemData pattern = patternAdapter.getPatternItem(patternAdapter.getSelectedIndex());
        // Reference comparison: true whenever the saved object was not taken above, including when
        // there is no saved colour.
        if (color != savedColor) {
            color.setIntensity(CameraSessionManager.getDefaultIntensity(getBeautyMode()));
        }
        ApplyEffectCtrl.ApplyEffectBuilder builder = applyEffectCtrl.forMode(getBeautyMode())
                .setPatternGuid(pattern != null ? pattern.guid : null)
                .setPaletteGuid(colorRecyclerView.getPrimitiveKey(colorPosition))
                .setColors(Collections.singletonList(color));
        // The effect is stored before the camera apply starts, so it is recorded whatever the
        // apply's outcome.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        FutureBinder.bind(camera.getCameraSettings().apply(builder.build()), callback, CallingThread.ANY);
    }

    private final SkuPanel.SkuPanelListener listener = new PanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(getEventFeature()).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return listener;
    }
}
