/*
 * Builds an event whose fb parameter is "1" when the package named in the string is installed and
 * "0" otherwise, checked with the app-wide Globals instance during construction.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.pf.common.android.PackageUtils;

import java.util.HashMap;
import java.util.Map;

public final class FbStatusEvent extends CLFlurryEvent {
    public FbStatusEvent() {
        super("All_FB_Status");
        Map<String, String> params = new HashMap();
        params.put("fb", String.valueOf(PackageUtils.isInstalled(Globals.getInstance(), "com.facebook.katana") ? 1 : 0));
        params.put("ver", "1");
        attachParams(params);
    }
}
