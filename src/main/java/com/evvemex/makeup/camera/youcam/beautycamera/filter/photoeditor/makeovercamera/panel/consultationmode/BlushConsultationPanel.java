/*
 * Applies the blush effect for the consultation live panel. applyEffect reads the selected palette
 * and pattern ids and resolves one detected color. It builds an apply request for
 * BeautyMode.BLUSH, stores the request's first effect in PanelDataCenter, and blocks until the
 * camera settings finish the apply before returning the current live filter. Flinging is refused
 * while the selected palette entry is locked, and entering the panel sends a Blush feature
 * page-view event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

public final class BlushConsultationPanel extends ConsultationLivePanel {

    /**
     * Only onPanelEnter is overridden here, so the tryout and pause callbacks keep
     * TryoutPanelListener's behaviour. This same instance is what getDefaultSkuMode hands out.
     */
    SkuPanel.SkuPanelListener panelListener = new TryoutPanelListener(){
        @Override
        public void onPanelEnter() {
            LiveCamFeatureRoomPageView view = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Blush);
            view.send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        // With no live filter, or with the selected primary item disabled, nothing is applied and
        // null is returned.
        CLMakeupLiveFilter cur = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        if (cur != null && isCurrentItemEnabled()) {
            // The cast assumes the palette adapter's selected item is a ColorItem; any other item
            // type throws ClassCastException here.
            String colorId = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
            String patternId = patternAdapter.getSelectedItem().getPattern().getId();
            YMKPrimitiveData.DetectedColor item3dName = resolveColor(skuController, getBeautyMode(), paletteAdapter);

            // dont apply if there is no color to apply
            if (item3dName == null) {
                // The apply future built here is discarded rather than awaited, so the method
                // returns null right away.
                CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
                return null;
            }

            ApplyEffectCtrl.ApplyEffectBuilder builder = this.camera.getCameraSettings().requestBuilder()
                                                                  .setBeautyMode(getBeautyMode())
                                                                  .setPatternGuid(patternId)
                                                                  .setPaletteGuid(colorId)
                                                                  .setColors(Collections.singletonList(item3dName));

            // getEffect(0) is read before build(); the request carries exactly one color, the
            // singleton list above.
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

            ApplyEffectCtrl.ApplyEffectRequest request = builder.build();

            try {
                // get() blocks the calling thread until the apply finishes. On success the filter
                // fetched at the start is returned, not a value taken from the future.
                this.camera.getCameraSettings().apply(request).get();
                return cur;
            } catch (InterruptedException | ExecutionException e) {
                // An interrupted or failed apply is only logged, and null goes back to the caller
                // as if nothing was applied.
                Log.e("MultiBrandBlushPanel", "", e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected boolean canFling() {
        // The cast relies on getSecondaryAdapter having produced a MultiBrandPaletteExAdapter; a
        // null adapter also blocks flinging.
        return paletteAdapter != null &&
               !((MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        // A new adapter instance is created on every call.
        return new MultiBrandPaletteAdapter.MultiBrandPaletteExAdapter(
                getActivity(),
                SkuBeautyMode.FeatureMode.BLUSH);
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createBlushData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return panelListener;
    }
}
