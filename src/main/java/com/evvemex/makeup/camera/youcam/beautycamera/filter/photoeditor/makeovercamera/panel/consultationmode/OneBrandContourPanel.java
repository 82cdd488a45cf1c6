/*
 * Gives the one-brand live panel base its face contour settings: the sub-type, the makeup mode,
 * the pattern feature mode, the event feature and the edit record.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.MakeupDataFactory;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Live contour panel of a one-brand consultation; OneBrandHighlightPanel narrows it to the highlight sub-type.
 */
public class OneBrandContourPanel extends OneBrandLivePanel {

    @Override
    public ItemSubType getItemSubType() {
        // getEditRecord reads this value, so a subclass that overrides it, as the highlight panel
        // does, also gets an edit record for its own sub-type.
        return ItemSubType.CONTOUR;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    SkuBeautyMode.FeatureMode getFeatureMode() {
        // Contour is listed in SKUs by its pattern feature, not by a plain contour mode.
        return SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN;
    }

    @Override
    YMKFeatures.EventFeature getEventFeature() {
        return YMKFeatures.EventFeature.FaceContourPattern;
    }

    @Override
    protected DataEditCenter.DataEditRecord getEditRecord() {
        // Passing the sub-type keeps the record in step with getItemSubType.
        return MakeupDataFactory.createFaceContourData(getItemSubType());
    }
}
