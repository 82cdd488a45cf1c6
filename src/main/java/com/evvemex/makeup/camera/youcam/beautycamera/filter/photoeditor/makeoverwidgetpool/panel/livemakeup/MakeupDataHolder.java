/*
 * Supplies the eye shadow specifics to PatternColorLivePanel. These are the beauty mode its colour
 * and pattern are applied under, the event feature sent when the panel opens, the edit record
 * MakeupDataFactory builds from the live session's eye shadow choice, and the panel's layout
 * resource.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

/** The live eye shadow panel when the consultation has no eye shadow SKUs: colours and built-in patterns. */
public final class MakeupDataHolder extends PatternColorLivePanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_SHADOW;
    }

    @Override
    YMKFeatures.EventFeature getEventFeature() {
        return YMKFeatures.EventFeature.EyeShadow;
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        return MakeupDataFactory.createEyeShadowData();
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_shadow;
    }
}
