package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

class MakeupMenuBottomToolbar$7 extends MakeupMenuBottomToolbar.BaseSubItemClickListener {
    MakeupMenuBottomToolbar$7(MakeupMenuBottomToolbar toolbar, BeautyMode mode) {
        toolbar.super(mode);
    }

    /**
     * Besides the two click events, this also sends a room page view for Mustache. The other
     * listeners shown send only the click events.
     */
    @Override
    void onFeatureRoomEntered() {

        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.Mustache).send();

        new FaceClicksEvent(YMKFeatures.EventFeature.Mustache).sendEvent();

        new FeatureRoomPageView(YMKFeatures.EventFeature.Mustache).sendEvent();
    }
}
