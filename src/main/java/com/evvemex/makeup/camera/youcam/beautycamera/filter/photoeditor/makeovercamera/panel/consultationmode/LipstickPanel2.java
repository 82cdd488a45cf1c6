/*
 * Drives the live lipstick try-on panel. It fills the palette list from the SKU controller. When
 * an effect is applied, it turns the selected palette and pattern into an apply request on the
 * camera settings and blocks until the camera has applied it. The chosen effect is also stored in
 * PanelDataCenter under LIP_STICK. A shared listener logs a lip-color page view when the panel is
 * entered, and flinging is allowed only while the selected palette is unlocked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class LipstickPanel2 extends AbstractLivePatternPanel {
    /**
     * Returned by getDefaultSkuMode; entering the panel sends one page-view event tagged with the
     * lip-color feature.
     */
    SkuPanel.SkuPanelListener featureListener = new TryoutEventListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.LipColor).send();
        }
    };

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    // Applies the selected palette and pattern to the live filter and waits until it is done.
    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter effectFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        // Returns null without applying anything when the camera has no live filter or the current
        // item is disabled, so callers get the same null here as on a failed apply below.
        if (effectFilter == null || !isCurrentItemEnabled()) {
            return null;
        }
        // Both adapters must have a selected item, since the palette and pattern ids are read from
        // them without a null check.
        ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) this.paletteAdapter.getSelectedItem();
        BaseFragmentListAdapter.PatternItem patternItem = this.patternAdapter.getSelectedItem();
        String colorId = colorItem
                .getPalette().getId();
        String patternId = patternItem
                .getPattern().getId();
        List<YMKPrimitiveData.DetectedColor> yMKDetectedColors = resolveColors(this.skuController, getBeautyMode(), this.paletteAdapter);
        // When no colors can be resolved, buildApplyFuture is called for this mode and no effect
        // request is sent.
        if (yMKDetectedColors == null) {
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }
        // These params are built only to supply the source value that is passed to the effect
        // builder below.
        ApplyEffectCtrl.ApplyParams makeupParams = new ApplyEffectCtrl.ApplyParams.Builder()
                .setBeautyMode(getBeautyMode())
                .setPaletteId(colorId)
                .setPatternId(patternId)
                .build();
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder().setBeautyMode(getBeautyMode()).setPatternGuid(patternId).setPaletteGuid(colorId).setColors(yMKDetectedColors).setSource(makeupParams.getSource());
        // Effect 0 is recorded in PanelDataCenter before the request is built, so the stored
        // effect is the one being sent.
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
        ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // get() blocks the calling thread until the apply finishes; an interrupt or a failed
            // apply is logged and reported as null.
            camera.getCameraSettings().apply(request).get();
            return effectFilter;
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandLipstickPanel", "", e);
            return null;
        }
    }

    @Override
    protected boolean isFlingEnabled() {
        // The cast holds because createPaletteAdapter always makes a LipstickPaletteAdapter. For
        // example, when the selected position holds a locked palette, flinging is off.
        return this.paletteAdapter == null ? false : !((OneBrandPaletteAdapter.LipstickPaletteAdapter) this.paletteAdapter).isLocked(this.paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LipstickPaletteAdapter(getActivity());
    }

    @Override
    void loadLiveFilterAsync() {
        new SkuItemActionUnit(this.skuController.getPanel()).bindItem(this.paletteAdapter);
        // Old items are cleared before the controller's palettes are set, and loadDeepLinkState
        // runs last, once the filled adapter is attached to the recycler.
        this.paletteAdapter.replaceItems(java.util.Collections.emptyList());
        this.paletteAdapter.setItems(this.skuController.getPalettes());
        this.paletteRecycler.setAdapter(this.paletteAdapter);
        loadDeepLinkState();
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createLipstickData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.featureListener;
    }
}
