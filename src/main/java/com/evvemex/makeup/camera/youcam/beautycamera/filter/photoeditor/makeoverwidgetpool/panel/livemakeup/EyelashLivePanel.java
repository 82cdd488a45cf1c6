/*
 * Drives the live-camera eyelash panel, turning the selected color swatch and selected pattern
 * into an effect request for the camera. applyEffect takes the color intensity from the session's
 * stored eyelash level rather than a slider, records the first effect in PanelDataCenter and sends
 * the built request. A missing swatch clears the effect instead. The listener reports entry into
 * the Eyelashes feature.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureBinder;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.CameraSessionManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;

public final class EyelashLivePanel extends LivePanelBase
{
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eyelashes;
    }

    @Override
    void applyEffect() {
        // When the session's selected color equals the swatch, the session's object is the one
        // given intensity and sent.
        final int selectedIndex = colorRecyclerView.getSelectedIndex();
        YMKPrimitiveData.DetectedColor selectedColor = colorRecyclerView.getItemColor(selectedIndex);
        final YMKPrimitiveData.DetectedColor detectedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
        if (detectedColor != null && detectedColor.equals(selectedColor)) {
            selectedColor = detectedColor;
        }
        // With no color at the selected index, the effect is cleared and nothing is applied.
        if (selectedColor == null) {
            clearEffect();
            return;
        }

        final int selectedSkuId = patternAdapter.getSelectedIndex();
        final PatternCellView.PatternItemData patternItemData = patternAdapter.getPatternItem(selectedSkuId);
        // Intensity is the session's level for EYE_LASHES, because this panel has no slider.
        selectedColor.setIntensity(CameraSessionManager.getLevel(BeautyMode.EYE_LASHES));
        // The pattern guid is null when no pattern item is selected; the palette key comes from
        // the chosen color swatch.
        final ApplyEffectCtrl.ApplyEffectBuilder builder = applyEffectCtrl.forMode(getBeautyMode())
                .setPatternGuid(patternItemData != null ? patternItemData.guid : null)
                .setPaletteGuid(colorRecyclerView.getPrimitiveKey(selectedIndex))
                .setColors(Collections.singletonList(selectedColor));
        // The first effect is stored for this mode before the request is built and sent.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        FutureBinder.bind(camera.getCameraSettings().apply(request), callback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createEyeLashesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return listener;
    }

    SkuPanel.SkuPanelListener listener = new PanelListener() {

        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
        }
    };

    /**
     * Beauty-camera status changes are ignored here; the body is empty.
     */
    @Override
    void onStateChanged(int beautyCamStatus) {

    }
}
