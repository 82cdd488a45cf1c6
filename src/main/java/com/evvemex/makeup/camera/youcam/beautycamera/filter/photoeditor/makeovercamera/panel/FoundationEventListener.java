package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.pf.ymk.model.YMKFeatures;

// sends the foundation feature event
class FoundationEventListener extends CameraBasePanel.TryoutListener
{
    final MakeupColorPanel panel;

    FoundationEventListener(final MakeupColorPanel panel)
    {
        // TryoutListener is an inner class of CameraBasePanel, so its constructor needs the
        // enclosing panel instance, passed through panel.super().
        panel.super();
        this.panel = panel;
    }

    @Override
    public void onPanelEnter()
    {
        new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.Foundation).send();
    }
}
