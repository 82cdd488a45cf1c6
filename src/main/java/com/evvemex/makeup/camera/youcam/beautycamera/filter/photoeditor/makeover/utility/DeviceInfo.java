package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.pf.common.gl.GlConfig;

/** Facts of the device for the test settings: the GPU's largest texture side. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    public static int getTextureSize() {
        return GlConfig.MAX_TEXTURE_SIZE;
    }
}
