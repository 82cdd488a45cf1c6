/*
 * Sets up the face contour consultation panel for highlight. It reports ItemSubType.HIGHLIGHT and
 * supplies a SKU panel listener that sends a FaceHighlight feature-room page-view event each time
 * the panel is entered.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightConsultationPanel extends FaceContourConsultationPanel {
    /**
     * Each instance holds its own listener, and getDefaultSkuMode returns it.
     */
    SkuPanel.SkuPanelListener skuListener = new TryoutPanelListener() {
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
        return this.skuListener;
    }
}
