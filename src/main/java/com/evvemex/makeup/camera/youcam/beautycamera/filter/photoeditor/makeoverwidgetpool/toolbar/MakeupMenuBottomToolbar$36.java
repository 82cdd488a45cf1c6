package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Click listener for the blemish removal sub-item. The mode goes to the outer toolbar's base
 * listener.
 */
class MakeupMenuBottomToolbar$36 extends MakeupMenuBottomToolbar.BaseSubItemClickListener {
    MakeupMenuBottomToolbar$36(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    /**
     * Entering the room logs BlemishRemoval twice: once to the all-features click stream and once
     * to the face click stream.
     */
    @Override
    void onFeatureRoomEntered() {

        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.BlemishRemoval).send();

        new FaceClicksEvent(YMKFeatures.EventFeature.BlemishRemoval).sendEvent();
    }
}
