/*
 * Gives the one-brand live panel base its eye colour settings: the makeup mode, the SKU feature
 * mode, the event feature and the edit record.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Live eye colour panel of a one-brand consultation: one brand's lens colours and patterns.
 */
public final class OneBrandEyeColorPanel extends OneBrandLivePanel {

    @Override
    public BeautyMode getBeautyMode() {
        // The makeup mode is the contact lens mode, while the event feature below is named
        // EyeColor; both refer to this same panel.
        return BeautyMode.EYE_CONTACT;
    }

    @Override
    SkuBeautyMode.FeatureMode getFeatureMode() {
        return SkuBeautyMode.FeatureMode.EYE_CONTACT;
    }

    @Override
    YMKFeatures.EventFeature getEventFeature() {
        return YMKFeatures.EventFeature.EyeColor;
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        // The record comes from the factory's eye contact data, which matches the mode above.
        return MakeupDataFactory.createEyeContactData();
    }
}
