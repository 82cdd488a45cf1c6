/*
 * Drives the live eyeliner try-on using the pattern and palette lists from the consultation base
 * panel. applyEffect takes the selected pattern and palette ids and resolves a single color
 * through resolveColor. With no color it hands the mode to CameraBasePanel.buildApplyFuture;
 * otherwise it records the effect in PanelDataCenter and blocks until the camera applies it.
 * Flinging is refused while the selected palette is locked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class LiveEyelinerPanel extends ConsultationLivePanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter filter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        // With no live filter or a disabled item, nothing is built and null is returned.
        if (filter == null || !isCurrentItemEnabled()) {
            return null;
        }
        String mainColorGuid = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
        String styleGuid = patternAdapter.getSelectedItem().getPattern().getId();
        YMKPrimitiveData.DetectedColor colorFactor = resolveColor(skuController, getBeautyMode(), paletteAdapter);
        // No resolvable color: the mode goes to CameraBasePanel.buildApplyFuture, no effect is
        // recorded, and null is returned.
        if (colorFactor == null) {
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().forMode(getBeautyMode())
                .setPatternGuid(styleGuid)
                .setPaletteGuid(mainColorGuid)
                .setColors(Collections.singletonList(colorFactor));
        // Recorded before applying, so the stored effect remains if the apply call fails.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // Blocks until the apply future completes, and returns null after logging an
            // interruption or failure.
            camera.getCameraSettings().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("MultiBrandEyelinerPanel", "", e);
            return null;
        }
        return filter;
    }

    @Override
    protected boolean canFling() {
        // The cast holds because getSecondaryAdapter below creates a LivePaletteAdapter.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        // A new palette adapter is created on every call, set to the eyeliner feature mode.
        return new MultiBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createEyeLinesData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuCallback;
    }

    SkuPanel.SkuPanelListener skuCallback = new TryoutPanelListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner).send();
        }
    };
}
