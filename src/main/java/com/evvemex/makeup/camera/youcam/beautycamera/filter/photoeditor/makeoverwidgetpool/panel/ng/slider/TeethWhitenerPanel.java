/*
 * Binds a slider panel to the teeth-whitener value in the edit data. The slider's integer is
 * passed straight to the setter, negatives or a null edit center read as 0, applying sends a
 * page-view event, and the class names the stylist type and beauty mode.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.slider;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.FeatureRoomPageView;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.Stylist;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

public class TeethWhitenerPanel extends SliderPanel {

    @Override
    void applyChanges() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.TeethWhitener).send();
    }

    @Override
    protected void writeValue(DataEditCenter data, int value) {
        data.setTeethWhitener(value);
    }

    @Override
    protected float readValue(DataEditCenter value) {
        // A negative stored value is treated as unset. For example, -1 reads as 0, and so does a
        // null edit center.
        if (value != null && value.getTeethWhitener() >= 0) {
            return value.getTeethWhitener();
        }
        return 0;
    }

    @Override
    Stylist.StyleType getStylistType() {
        return Stylist.getInstance().teethWhitener;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.TEETH_WHITENER;
    }
}
