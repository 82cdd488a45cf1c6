/*
 * Drives the live-camera foundation panel under the SKIN_TONER mode, applying one chosen color
 * with no pattern. applyEffect prefers the session's matching color object, sets its intensity
 * from the session's SKIN_TONER level, stores the first effect in PanelDataCenter and sends the
 * request to the camera. A missing swatch clears the effect. The listener reports entry into the
 * Foundation feature.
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

public final class FoundationLivePanel extends LivePanelBase
{
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.SKIN_TONER;
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_foundation;
    }

    @Override
    void applyEffect() {
        final int selectedIndex = colorRecyclerView.getSelectedIndex();
        YMKPrimitiveData.DetectedColor selectedColor = colorRecyclerView.getItemColor(selectedIndex);
        // When the session's selected color equals the swatch, the session's object is the one
        // given intensity and sent.
        final YMKPrimitiveData.DetectedColor detectedColor = CameraSessionManager.getInstance().getSelectedColor(getBeautyMode());
        if (detectedColor != null && detectedColor.equals(selectedColor)) {
            selectedColor = detectedColor;
        }
        // With no color at the selected index, the effect is cleared and nothing is applied.
        if (selectedColor == null) {
            clearEffect();
            return;
        }
        // Intensity comes from the session's stored SKIN_TONER level, not from a slider.
        selectedColor.setIntensity(CameraSessionManager.getLevel(BeautyMode.SKIN_TONER));

        // Only the palette key and the single color are set; no pattern guid is set for this mode.
        final ApplyEffectCtrl.ApplyEffectBuilder builder = applyEffectCtrl.forMode(getBeautyMode())
                .setPaletteGuid(colorRecyclerView.getPrimitiveKey(selectedIndex))
                .setColors(Collections.singletonList(selectedColor));
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        FutureBinder.bind(camera.getCameraSettings().apply(request), callback, CallingThread.ANY);
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createSkinTonerData();
    }

    @Override
    public SkuPanel.SkuPanelListener getListener() {
        return listener;
    }

    SkuPanel.SkuPanelListener listener = new PanelListener() {

        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
        }
    };

    /**
     * Beauty-camera status changes are ignored here; the body is empty.
     */
    @Override
    void onStateChanged(int beautyCamStatus) {

    }
}
