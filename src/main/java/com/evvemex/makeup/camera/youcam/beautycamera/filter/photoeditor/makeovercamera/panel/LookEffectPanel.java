package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupCamKernel;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * Looks of the live camera's look panels: turns a stored look into the request that applies it.
 */
public final class LookEffectPanel {
    private LookEffectPanel() {
    }

    /** The request for the look, built on the camera's apply thread. */
    public static ListenableFuture<ApplyEffectCtrl.ApplyEffectRequest> decodeLook(ApplyEffectCtrl applyEffectCtrl, YMKPrimitiveData.Look look) {
        return MakeupCamKernel.APPLY_EXECUTOR.submit(() -> applyEffectCtrl.newBuilder().setSource(look).build());
    }
}
