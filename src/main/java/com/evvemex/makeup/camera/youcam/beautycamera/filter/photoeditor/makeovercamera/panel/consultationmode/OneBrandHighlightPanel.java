/*
 * Reuses the contour panel for the highlight item subtype and sends a face highlight feature-room
 * page view when the SKU panel is entered.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class OneBrandHighlightPanel extends OneBrandContourPanel {
    /**
     * getDefaultSkuMode returns this listener, so it replaces the parent's default for this panel.
     */
    SkuPanel.SkuPanelListener skuPanelListener = new TryoutEventListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return skuPanelListener;
    }
}
