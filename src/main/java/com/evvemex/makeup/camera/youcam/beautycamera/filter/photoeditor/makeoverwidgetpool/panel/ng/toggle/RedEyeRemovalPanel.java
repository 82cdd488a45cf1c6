/*
 * Connects a toggle panel to the red-eye-removal flag in the edit data. It supplies the flag
 * accessors that the base panel uses to load, reset and save the switch state. It also provides
 * the task info and stylist type for the style request, the event sent when an item is applied,
 * and the beauty mode.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.toggle;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class RedEyeRemovalPanel extends TogglePanelBase {

    @Override
    void logFeatureEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.RedEyeRemoval).send();
    }

    @Override
    protected void saveValue(DataEditCenter data, boolean value) {
        data.setRedEyeRemoval(value);
    }

    @Override
    boolean hasValue(DataEditCenter value) {
        // A null edit center or a null flag counts as having no value, which makes the base panel
        // reset the switch to off.
        return value != null && value.getRedEyeRemoval() != null;
    }

    @Override
    void loadValue(DataEditCenter value) {
        // The unboxing requires a non-null stored flag.
        setUnitEnabled(value.getRedEyeRemoval());
    }

    @Override
    void resetValue(DataEditCenter data) {
        data.setRedEyeRemoval(false);
        // The data is set to false before the switch, so the two agree afterwards.
        setUnitEnabled(false);
    }

    @Override
    Stylist.StyleType getStylistOption() {
        return Stylist.getInstance().redEyeRemoval;
    }

    @Override
    BeautifierTaskInfo createTaskInfo() {
        return BeautifierTaskInfo.builder().withPreview().withPreview().updateState().build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.RED_EYE_REMOVAL;
    }

    @Override
    protected int getEditingVisibility() {
        // Unlike blemish removal, this panel keeps the manual editing button shown.
        return View.VISIBLE;
    }
}
