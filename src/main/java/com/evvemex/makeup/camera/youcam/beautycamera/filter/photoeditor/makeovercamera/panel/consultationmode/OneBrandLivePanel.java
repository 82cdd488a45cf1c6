/*
 * Abstract live-camera panel that applies one brand's selected palette, pattern and SKU colour to
 * the camera through MakeupCamKernel. Subclasses supply only the feature mode handed to the
 * palette adapter and the event feature reported when the SKU panel is entered. applyEffect reads
 * the adapters' current selections, builds one apply request and waits for it, returning the live
 * filter only on success. Flinging is gated on whether the selected palette is locked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Live panel of a one-brand consultation: one brand's palettes and patterns, applied with the
 * selected SKU colour (blush, eye colour, contour).
 */
abstract class OneBrandLivePanel extends AbstractLivePatternPanel {

    /**
     * Handed to the live palette adapter when it is created.
     */
    abstract SkuBeautyMode.FeatureMode getFeatureMode();

    /**
     * Sent as a LiveCamFeatureRoomPageView each time the default SKU listener's onPanelEnter runs.
     */
    abstract YMKFeatures.EventFeature getEventFeature();

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), getFeatureMode());
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        final MakeupCamKernel kernel = getCamera().getCameraSettings();
        final CLMakeupLiveFilter liveFilter = kernel.getLiveMakeupCtrl().getLiveFilter();
        // With no live filter or a disabled current item, nothing is applied and null tells the
        // caller no effect is active.
        if (liveFilter == null || !isCurrentItemEnabled()) {
            return null;
        }
        String colorId = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
        String patternId = patternAdapter.getSelectedItem().getPattern().getId();
        final YMKPrimitiveData.DetectedColor skuColor = resolveColor(skuController, getBeautyMode(), paletteAdapter);
        // Without a resolved SKU colour no request is built; buildApplyFuture is called for this
        // beauty mode instead and null is returned.
        if (skuColor == null) {
            CameraBasePanel.buildApplyFuture(getCamera(), getBeautyMode());
            return null;
        }
        ApplyEffectCtrl.ApplyEffectRequest request = kernel.requestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(skuColor))
                .build();
        try {
            // get() blocks the calling thread until the kernel finishes applying; on interruption
            // or failure the error is logged and null returned.
            kernel.apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(getClass().getSimpleName(), "", e);
            return null;
        }
        return liveFilter;
    }

    @Override
    protected boolean isFlingEnabled() {
        // The cast holds because createPaletteAdapter always builds a LivePaletteAdapter.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    SkuPanel.SkuPanelListener listener = new TryoutEventListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(getEventFeature()).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return listener;
    }
}
