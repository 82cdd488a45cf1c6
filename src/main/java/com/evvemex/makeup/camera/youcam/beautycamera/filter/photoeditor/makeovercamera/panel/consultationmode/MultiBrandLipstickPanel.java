/*
 * Live lipstick try-out panel for consultation mode, working in LIP_STICK mode with the lipstick
 * palette adapter and edit record. applyEffect reads the selected palette and pattern from the
 * inherited adapters, resolves the detected colors through the SKU controller, stores the effect
 * in PanelDataCenter, then blocks until the camera settings have applied the request.
 * loadSkuTemplate refills the palette list from the SKU controller and refreshes the panel. The
 * panel's LipColorListener is handed out as the default SKU mode.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.CameraBasePanel;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;
import java.util.concurrent.ExecutionException;

public final class MultiBrandLipstickPanel extends ConsultationLivePanel {

    /**
     * Built with this panel as its enclosing instance; getDefaultSkuMode returns this same object
     * on every call instead of a new listener.
     */
    SkuPanel.SkuPanelListener lipColorListener = new LipColorListener(this);

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.LIP_STICK;
    }

    @Override
    protected CLMakeupLiveFilter applyEffect() {
        CLMakeupLiveFilter filter = camera.getCameraSettings().getLiveMakeupCtrl().getLiveFilter();

        // Without a live filter, or when the current item is disabled, nothing is applied and null
        // is returned; the cast below requires the palette selection to be a ColorItem.
        if (filter != null && isCurrentItemEnabled()) {
            ColorAdapter.ColorItem colorItem = (ColorAdapter.ColorItem) paletteAdapter.getSelectedItem();
            BaseFragmentListAdapter.PatternItem pattern = patternAdapter.getSelectedItem();
            String itemId = colorItem.getPalette().getId();
            String patternKey = pattern.getPattern().getId();
            List<YMKPrimitiveData.DetectedColor> detectedColors = resolveColors(skuController, getBeautyMode(), paletteAdapter);
            // When no colors resolve, buildApplyFuture is still called for the mode, and no
            // request is built.
            if (detectedColors == null) {
                CameraBasePanel.buildApplyFuture(camera, getBeautyMode());
                return null;
            }
            // These params are built only to supply getSource to the effect builder below.
            ApplyEffectCtrl.ApplyParams params = new ApplyEffectCtrl.ApplyParams.Builder()
                .setBeautyMode(this.getBeautyMode())
                .setPaletteId(itemId)
                .setPatternId(patternKey)
                .build();

            ApplyEffectCtrl.ApplyEffectBuilder builder = camera.getCameraSettings().getApplyEffectCtrl().newBuilder()
                .setBeautyMode(this.getBeautyMode())
                .setPatternGuid(patternKey)
                .setPaletteGuid(itemId)
                .setColors(detectedColors)
                .setSource(params.getSource());

            // The builder's first effect is stored for this mode before the request is built and
            // sent.
            PanelDataCenter.putEffect(getBeautyMode(), builder.getEffect(0));
            ApplyEffectCtrl.ApplyEffectRequest request = builder.build();

            try {
                // get() blocks until the apply finishes; interruption or a failed apply is logged
                // and yields null, so null means nothing was applied.
                camera.getCameraSettings().apply(request).get();
                return filter;
            } catch (InterruptedException | ExecutionException e) {
                Log.e("MultiBrandLipstickPanel", "", e);
                return null;
            }
        }
        return null;
    }

    @Override
    protected boolean canFling() {
        // Fling is allowed only when an adapter exists and its selected position is unlocked; the
        // cast needs the LipstickPaletteAdapter2 that getSecondaryAdapter creates.
        return paletteAdapter != null && !((MultiBrandPaletteAdapter.LipstickPaletteAdapter2) paletteAdapter).isLocked(paletteAdapter.getSelectedPosition());
    }

    @Override
    protected ColorAdapter<?, ?> getSecondaryAdapter() {
        return new MultiBrandPaletteAdapter.LipstickPaletteAdapter2(getActivity());
    }

    @Override
    void loadSkuTemplate() {
        SkuItemActionUnit actionUnit = new SkuItemActionUnit(skuController.getPanel());
        actionUnit.bindItem(paletteAdapter);
        // Emptying the list first keeps entries from an earlier SKU template from staying next to
        // the new palettes.
        paletteAdapter.replaceItems(java.util.Collections.emptyList());
        paletteAdapter.setItems(skuController.getPalettes());
        colorRecyclerView.setAdapter(paletteAdapter);
        refreshPanel();
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditCenter() {
        return MakeupDataFactory.createLipstickData();
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return this.lipColorListener;
    }
}
