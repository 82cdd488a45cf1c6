/*
 * Sku panel listener for the eyebrow consultation panel that sends an Eyebrows feature-room page
 * view each time onPanelEnter runs.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.pf.ymk.model.YMKFeatures;

class EyebrowEventListener extends MultiBrandBasePanel.TryoutPanelListener {
    EyebrowEventListener(EyebrowConsultationPanel panel) {
        // Qualified superclass constructor call: makes the panel the enclosing instance of the
        // inner TryoutPanelListener.
        panel.super();
    }

    @Override
    public void onPanelEnter() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyebrows).send();
    }
}
