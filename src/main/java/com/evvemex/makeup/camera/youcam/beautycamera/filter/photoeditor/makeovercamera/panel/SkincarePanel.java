package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup.LiveBaseFragment;
import com.pf.ymk.model.BeautyMode;

import android.view.View;

/**
 * The skin care tab of the video consultation camera, on the user's side: no makeup feature, the
 * advisor leads it.
 */
public class SkincarePanel extends LiveBaseFragment {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public String getLiveTag() {
        return "Skincare";
    }

    @Override
    public View getPanelView() {
        return getView();
    }
}
