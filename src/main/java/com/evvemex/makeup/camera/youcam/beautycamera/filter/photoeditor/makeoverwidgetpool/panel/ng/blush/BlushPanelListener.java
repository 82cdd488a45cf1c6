/*
 * Links the blush panel to the base SKU-panel listener: it reports the panel's SKU model as the
 * primary SKU, sends a blush page-view event when the panel is entered, and does nothing when a
 * style is applied.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.blush;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.ymk.model.YMKFeatures;

class BlushPanelListener extends BaseMakeupPanel.BaseSkuPanelListener {
    final BlushPanel panel;

    BlushPanelListener(BlushPanel panel) {
        // The base listener is an inner class of BaseMakeupPanel, so the given panel must be bound
        // as its enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public SkuUnit getPrimarySku() {
        return panel.skuPanelModel;
    }

    @Override
    public void onPanelEnter() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.Blush).send();
    }

    @Override
    public void onStyleApplied() {
    }
}
