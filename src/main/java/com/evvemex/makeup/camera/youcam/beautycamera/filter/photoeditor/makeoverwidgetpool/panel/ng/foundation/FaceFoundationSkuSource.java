package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.foundation;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.ymk.model.YMKFeatures;

/**
 * SKU panel callbacks bound to one FoundationPanel.
 */
class FaceFoundationSkuSource extends BaseMakeupPanel.BaseSkuPanelListener {
    private final FoundationPanel panel;

    FaceFoundationSkuSource(FoundationPanel panel) {
        // BaseSkuPanelListener needs an enclosing BaseMakeupPanel, so the panel is passed as the
        // outer instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onPanelEnter() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
    }

    @Override
    public SkuUnit getPrimarySku() {
        // Returns null if called before the panel's views are initialized.
        return panel.skuController;
    }
}
