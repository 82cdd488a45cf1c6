package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Live eye colour panel of a one-brand consultation: one brand's lens colours and patterns.
 */
public final class OneBrandEyeColorPanel extends AbstractLivePatternPanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    protected ColorAdapter<?, ?> createPaletteAdapter() {
        return new OneBrandPaletteAdapter.LivePaletteAdapter(getActivity(), SkuBeautyMode.FeatureMode.EYE_CONTACT);
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        final MakeupCamKernel kernel = getCamera().getCameraSettings();
        final CLMakeupLiveFilter liveFilter = kernel.getLiveMakeupCtrl().getLiveFilter();
        if (liveFilter == null || !isCurrentItemEnabled()) {
            return null;
        }
        String colorId = ((ColorAdapter.ColorItem) paletteAdapter.getSelectedItem()).getKey();
        String patternId = ((BaseFragmentListAdapter.PatternItem) patternAdapter.getSelectedItem()).getKey();
        final YMKPrimitiveData.DetectedColor skuColor = buildDetectedColor(skuController, getBeautyMode(), paletteAdapter);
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
            kernel.apply(request).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e("OneBrandEyeColorPanel", "", e);
            return null;
        }
        return liveFilter;
    }

    @Override
    protected boolean isFlingEnabled() {
        return paletteAdapter != null && !((OneBrandPaletteAdapter.LivePaletteAdapter) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        return MakeupDataFactory.createEyeContactData();
    }

    SkuPanel.SkuPanelListener listener = new TryoutEventListener() {
        @Override
        public void onTryoutEvent() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.EyeColor).send();
        }
    };

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return listener;
    }
}
