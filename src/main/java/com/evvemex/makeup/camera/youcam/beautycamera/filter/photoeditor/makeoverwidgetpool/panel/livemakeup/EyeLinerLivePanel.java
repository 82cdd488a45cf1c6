/*
 * Binds the shared pattern-and-colour live panel to eye liner by overriding four hooks: the
 * eye-lines beauty mode, the EyeLiner event feature, an edit record from MakeupDataFactory and its
 * own eye liner layout. All other panel behaviour stays in the base class.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

/** The live eye liner panel when the consultation has no eye liner SKUs: colours and built-in patterns. */
public final class EyeLinerLivePanel extends PatternColorLivePanel {
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LINES;
    }

    @Override
    YMKFeatures.EventFeature getEventFeature() {
        return YMKFeatures.EventFeature.EyeLiner;
    }

    @Override
    DataEditCenter.DataEditRecord getDataEditor() {
        // The factory is called on every invocation; no record is cached here.
        return MakeupDataFactory.createEyeLinesData();
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_liner;
    }
}
