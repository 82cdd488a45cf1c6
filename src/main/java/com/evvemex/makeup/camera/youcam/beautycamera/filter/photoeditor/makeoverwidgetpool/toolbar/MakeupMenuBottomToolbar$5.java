package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

/**
 * Click listener for the face reshaper sub-item. The mode goes to the outer toolbar's base
 * listener.
 */
class MakeupMenuBottomToolbar$5 extends MakeupMenuBottomToolbar.BaseSubItemClickListener {
    MakeupMenuBottomToolbar$5(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    /**
     * Entering the room logs FaceReshaper twice: once to the all-features click stream and once to
     * the face click stream.
     */
    @Override
    void onFeatureRoomEntered() {

        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceReshaper).send();

        new FaceClicksEvent(YMKFeatures.EventFeature.FaceReshaper).sendEvent();
    }
}
