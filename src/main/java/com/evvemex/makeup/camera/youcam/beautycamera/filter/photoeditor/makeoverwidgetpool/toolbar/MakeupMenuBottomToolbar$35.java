package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Click listener for the skin smoothener sub-item. The mode goes to the outer toolbar's base
 * listener.
 */
class MakeupMenuBottomToolbar$35 extends MakeupMenuBottomToolbar.BaseSubItemClickListener {
    MakeupMenuBottomToolbar$35(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    /**
     * Entering the room logs SkinSmoothener twice: once to the all-features click stream and once
     * to the face click stream.
     */
    @Override
    void onFeatureRoomEntered() {

        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.SkinSmoothener).send();

        new FaceClicksEvent(YMKFeatures.EventFeature.SkinSmoothener).sendEvent();
    }
}
