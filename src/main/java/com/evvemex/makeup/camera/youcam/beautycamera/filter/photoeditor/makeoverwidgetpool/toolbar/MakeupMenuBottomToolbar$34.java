package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Click listener for the shine removal sub-item. The mode goes to the outer toolbar's base
 * listener.
 */
class MakeupMenuBottomToolbar$34 extends MakeupMenuBottomToolbar.BaseSubItemClickListener {
    MakeupMenuBottomToolbar$34(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    /**
     * Entering the room logs ShineRemoval twice: once to the all-features click stream and once to
     * the face click stream.
     */
    @Override
    void onFeatureRoomEntered() {

        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.ShineRemoval).send();

        new FaceClicksEvent(YMKFeatures.EventFeature.ShineRemoval).sendEvent();
    }
}
