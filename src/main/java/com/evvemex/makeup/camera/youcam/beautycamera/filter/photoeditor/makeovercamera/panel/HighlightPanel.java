package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SupportedMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.EditTemplate;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class HighlightPanel extends CameraFaceContourPanel {

    @Override
    SkuUnit.Builder createSkuBuilder(EditTemplate template) {
        // The SKU unit is limited to highlight mode, and both the plain and the contour highlight
        // subtypes are listed.
        return super.createSkuBuilder(template).setSupportedMode(SupportedMode.HIGHLIGHT).setSubTypes(ItemSubType.HIGHLIGHT, ItemSubType.HIGHLIGHT_CONTOUR);
    }

    @Override
    public ItemSubType getItemSubType() {
        // The panel opens on plain highlight, not the contour variant.
        return ItemSubType.HIGHLIGHT;
    }

    @Override
    public SkuPanel.SkuPanelListener getDefaultSkuMode() {
        return listener;
    }

    /**
     * Sends the FaceHighlight page-view event when reporting.
     */
    SkuPanel.SkuPanelListener listener = new TryoutListener() {
        @Override
        public void onPanelEnter() {
            new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();
        }
    };
}
