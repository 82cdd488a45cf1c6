/*
 * Reuses the contour panel for highlight: hideCloseButton reports the HIGHLIGHT subtype, and each
 * resume sends a FaceHighlight page-view event after the base class resumes.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

public class LiveHighlightPanel extends LiveContourPanel {
    @Override
    public ItemSubType hideCloseButton() {
        return ItemSubType.HIGHLIGHT;
    }


    @Override
    public void onResume() {
        super.onResume();
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceHighlight).send();

    }
}
