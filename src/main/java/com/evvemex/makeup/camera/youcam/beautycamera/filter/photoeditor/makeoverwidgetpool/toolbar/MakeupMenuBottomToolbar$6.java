package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Click listener for the face art sub-item. The mode goes to the outer toolbar's base listener.
 */
class MakeupMenuBottomToolbar$6 extends MakeupMenuBottomToolbar.BaseSubItemClickListener {
    MakeupMenuBottomToolbar$6(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    /**
     * Entering the room logs FaceArt to both the all-features and the face click streams.
     */
    @Override
    void onFeatureRoomEntered() {

        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceArt).send();

        new FaceClicksEvent(YMKFeatures.EventFeature.FaceArt).sendEvent();
    }
}
