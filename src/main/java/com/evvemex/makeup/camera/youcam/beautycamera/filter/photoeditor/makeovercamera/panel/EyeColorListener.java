/*
 * Tryout listener bound to a CameraEyeColorPanel that, each time the panel is entered, sends a
 * live-camera feature page-view event for the eye-color feature.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.LiveCamFeatureRoomPageView;
import com.pf.ymk.model.YMKFeatures;

class EyeColorListener extends CameraBasePanel.TryoutListener
{
    EyeColorListener(CameraEyeColorPanel panel)
    {
        panel.super();
    }

    @Override
    public void onPanelEnter()
    {
        YMKFeatures.EventFeature feature = YMKFeatures.EventFeature.EyeColor;
        new LiveCamFeatureRoomPageView(feature).send();
    }
}
