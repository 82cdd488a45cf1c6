/*
 * Connects a toggle panel to the blemish-removal flag in the edit data. The base panel calls
 * hasValue to choose between loadValue and resetValue, and calls saveValue when the switch flips.
 * It then uses createTaskInfo and getStylistOption to build the style request. This class supplies
 * the flag accessors, a preview task that updates state, its event, and its beauty mode.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.toggle;

import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class BlemishRemovalPanel extends TogglePanelBase {

    @Override
    void logFeatureEvent() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.BlemishRemoval).send();
    }

    @Override
    protected void saveValue(DataEditCenter data, boolean value) {
        data.setBlemishRemoval(value);
    }

    @Override
    boolean hasValue(DataEditCenter value) {
        // The flag is a nullable object, and null means nothing is stored. The base panel then
        // resets the switch to off.
        return value != null && value.getBlemishRemoval() != null;
    }

    @Override
    void loadValue(DataEditCenter value) {
        // The stored flag is unboxed here, so a caller must only reach this when the flag is
        // non-null.
        setUnitEnabled(value.getBlemishRemoval());
    }

    @Override
    void resetValue(DataEditCenter data) {
        data.setBlemishRemoval(false);
        // Both the data and the switch are turned off so that they stay in agreement.
        setUnitEnabled(false);
    }

    @Override
    Stylist.StyleType getStylistOption() {
        return Stylist.getInstance().currentPatternTask;
    }

    @Override
    BeautifierTaskInfo createTaskInfo() {
        return BeautifierTaskInfo.builder().withPreview().withPreview().updateState().build();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.BLEMISH_REMOVAL;
    }

    @Override
    protected int getEditingVisibility() {
        // The manual editing button is hidden but still keeps its space in the layout.
        return View.INVISIBLE;
    }
}
