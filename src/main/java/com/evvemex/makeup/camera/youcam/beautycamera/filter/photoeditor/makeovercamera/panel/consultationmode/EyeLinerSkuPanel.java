/*
 * Drives the eyeliner try-on in consultation mode. It reports EYE_LINES as its beauty mode and
 * builds the live effect from the selected palette, the selected pattern and one resolved colour.
 * applyEffect records the built effect in PanelDataCenter, then sends the request to the camera
 * settings and waits for it. It returns the live filter only when every step succeeds. Fling is
 * allowed only while the selected palette is unlocked, and entering the panel sends an eyeliner
 * feature page-view event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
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

public final class EyeLinerSkuPanel extends AbstractLivePatternPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_LINE);
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        final CLMakeupLiveFilter mLiveFilter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();
        // A missing live filter or a disabled current item ends the call with null before any
        // request is built.
        if (mLiveFilter == null) {
            return null;
        }
        if (!isCurrentItemEnabled()) {
            return null;
        }

        String colorId = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getId();
        BaseFragmentListAdapter.PatternItem patternItem = patternAdapter.getSelectedItem();
        String patternId = patternItem.getKey();
        // When no colour resolves, buildApplyFuture runs with the camera and this mode in place of
        // an effect request, and null is returned.
        final YMKPrimitiveData.DetectedColor skuColor = resolveColor(skuController, getBeautyMode(), paletteAdapter);
        if (skuColor == null) {
            CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
            return null;
        }

        // The request carries exactly one colour, the resolved one, in a single-element list,
        // while the palette id still names the whole selected palette.
        ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().requestBuilder()
                .setBeautyMode(getBeautyMode())
                .setPatternGuid(patternId)
                .setPaletteGuid(colorId)
                .setColors(Collections.singletonList(skuColor));

        // register values to PanelDataCenter
        PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));

        final ApplyEffectCtrl.ApplyEffectRequest request = builder.build();
        try {
            // get() blocks until the apply finishes; an interrupt or a failed apply is logged and
            // yields null instead of the filter.
            camera.getCameraSettings().apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyelinerPanel", "", e);
            return null;
        }

        return mLiveFilter;
    }

    @Override
    protected boolean isFlingEnabled() {
        // Fling needs an adapter whose selected position is not locked; the cast expects the
        // LivePaletteAdapter that createPaletteAdapter builds.
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createEyeLinesData();
    }


    /**
     * Returned as the default SKU mode; on panel entry it sends a page-view event tagged with the
     * eyeliner feature.
     */
    SkuPanel.SkuPanelListener listener = new TryoutEventListener() {

        @Override
        public void onPanelEnter() {
            LiveCamFeatureRoomPageView clEvent = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeLiner);
            clEvent.send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return listener;
    }
}
