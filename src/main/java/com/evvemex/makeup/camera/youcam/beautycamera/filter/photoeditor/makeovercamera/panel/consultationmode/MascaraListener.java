/*
 * Reports an Eyelashes feature-room page event each time the mascara try-out panel is entered, and
 * is tied to the panel that creates it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.pf.ymk.model.YMKFeatures;

class MascaraListener extends MultiBrandBasePanel.TryoutPanelListener {
    final MultiBrandMascaraPanel panel;

    MascaraListener(MultiBrandMascaraPanel panel) {
        // TryoutPanelListener is an inner class of MultiBrandBasePanel, so the qualified super
        // call makes the given panel the enclosing instance.
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onPanelEnter() {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Eyelashes).send();
    }
}
