package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;

/** Keeps an edit center in step with the engine. */
public final class EditCenterUtils {
    private EditCenterUtils() {
    }

    /** Gives the look's accessories the engine's current models (as LookApplyHelper does for a default look). */
    public static void sync(DataEditCenter look) {
        LookApplyHelper.restoreAccessories(look);
    }
}
