package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.torletro.clgpuimage.CLMakeupLiveFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The request that takes every live effect off before a look is applied: each mode that the live
 * camera applies is set to no pattern and no palette, and the live filter's intensity to none.
 */
public final class ResetEffectHelper {
    private ResetEffectHelper() {
    }

    public static ApplyEffectCtrl.ApplyEffectRequest createRequest(CLMakeupLiveFilter filter) {
        ApplyEffectCtrl ctrl = new ApplyEffectCtrl();
        List<ApplyEffectCtrl.ApplyEffectRequest> requests = new ArrayList<>();
        for (BeautyMode mode : ApplyEffectCtrl.SUPPORTED_MODES) {
            requests.add(ctrl.forMode(mode).build());
        }
        if (filter != null) {
            filter.setIntensity(0f);
        }
        return new ApplyEffectCtrl.MultiRequest(requests);
    }
}
