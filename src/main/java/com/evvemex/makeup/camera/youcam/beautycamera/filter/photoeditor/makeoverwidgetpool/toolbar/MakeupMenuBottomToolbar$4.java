package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.toolbar;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKAllFeaturesClicksEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FaceClicksEvent;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;

class MakeupMenuBottomToolbar$4 extends MakeupMenuBottomToolbar.BaseSubItemClickListener {

    /**
     * Unlike the other listeners shown, this one also passes an item subtype to the base listener
     * along with the mode.
     */
    MakeupMenuBottomToolbar$4(MakeupMenuBottomToolbar toolbar, BeautyMode mode, ItemSubType subType) {
        toolbar.super(mode, subType);
    }

    /**
     * Entering the room logs FaceContourPattern to both the all-features and the face click
     * streams.
     */
    @Override
    void onFeatureRoomEntered() {

        new YMKAllFeaturesClicksEvent.FeatureClickEvent(YMKFeatures.EventFeature.FaceContourPattern).send();

        new FaceClicksEvent(YMKFeatures.EventFeature.FaceContourPattern).sendEvent();
    }
}
