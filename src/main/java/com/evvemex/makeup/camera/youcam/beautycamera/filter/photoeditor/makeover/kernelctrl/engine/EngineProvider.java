package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.engine;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.VenusHelper;

/** Gives the camera kernels the app's face engine. */
public final class EngineProvider {
    private EngineProvider() {
    }

    public static VenusHelper get() {
        return VenusHelper.getInstance();
    }
}
