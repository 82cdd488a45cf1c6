/*
 * Links the wig panel to the SKU panel: it sends a wig feature-room page view when the panel is
 * entered and names the panel's SKU unit as the primary SKU.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.wig;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.ymk.model.YMKFeatures;

class WigSkuPanelListener extends BaseMakeupPanel.BaseSkuPanelListener {
    final WigPanel wigPanel;

    WigSkuPanelListener(final WigPanel wigPanel) {
        // The base listener is an inner class, so the given panel is its enclosing instance.
        wigPanel.super();
        this.wigPanel = wigPanel;
    }

    @Override
    public void onPanelEnter() {
        (new FeatureRoomPageView(YMKFeatures.EventFeature.Wig)).send();
    }

    @Override
    public SkuUnit getPrimarySku() {
        return this.wigPanel.skuUnit;
    }

}
