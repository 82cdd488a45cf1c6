/*
 * Gives the one-brand live panel base its blush settings: the makeup mode, the SKU feature mode,
 * the event feature and the edit record. Everything else comes from OneBrandLivePanel.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Live blush panel of a one-brand consultation.
 */
public final class OneBrandBlushPanel extends OneBrandLivePanel {

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLUSH;
    }

    @Override
    SkuBeautyMode.FeatureMode getFeatureMode() {
        // The SKU side uses its own feature enum, which names blush separately from BeautyMode.
        return SkuBeautyMode.FeatureMode.BLUSH;
    }

    @Override
    YMKFeatures.EventFeature getEventFeature() {
        return YMKFeatures.EventFeature.Blush;
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        // The record is built by the shared makeup data factory for blush.
        return MakeupDataFactory.createBlushData();
    }
}
