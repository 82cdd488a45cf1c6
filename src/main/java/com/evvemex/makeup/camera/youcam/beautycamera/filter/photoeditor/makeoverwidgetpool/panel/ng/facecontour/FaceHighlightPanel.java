/*
 * Narrows the face contour panel to highlight: its SKU list takes highlight and highlight-contour
 * items, it reports the highlight subtype, and entering the panel sends a FaceHighlight page-view
 * event.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.BaseMakeupPanel;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class FaceHighlightPanel extends FaceContourPanel {

    /**
     * The listener hands back this panel's skuUnit as the primary SKU, so the SKU panel works on
     * the same unit.
     */
    private final SkuPanel.SkuPanelListener panelListener = new BaseMakeupPanel.BaseSkuPanelListener() {
        @Override
        public SkuUnit getPrimarySku() {
            return skuUnit;
        }
        @Override
        public void onPanelEnter() {
            (new FeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight)).send();
        }
    };

    @Override
    protected SkuUnit.Builder createSkuUnitBuilder(){
        // Adds both highlight subtypes to the base builder, so combined highlight-contour items
        // are listed too while getItemSubType reports only HIGHLIGHT.
        return super.createSkuUnitBuilder().setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuPanelListener getSkuPanelListener() {
        return panelListener;
    }

}
