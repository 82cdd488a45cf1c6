package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.YMKPrimitiveData;

/** Network work on looks. */
public final class NetworkTaskUtilities {
    private NetworkTaskUtilities() {
    }

    /** The look, once its parts are stored (downloaded when missing). */
    public static ListenableFuture<YMKPrimitiveData.LookData> loadAsync(YMKPrimitiveData.LookData look) {
        return DownloadMakeupHelper.checkLookAndDownloadMissingComponent(look);
    }
}
