/*
 * Builds an after-save event holding only the chosen feature's enum name, sent as is rather than
 * lower-cased, so Share goes as "Share"; a null feature throws NullPointerException.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/** What the user went on to after saving a photo. */
public class YMKAfterSavePhotoEvent extends CLFlurryEvent {
    public YMKAfterSavePhotoEvent(FeatureName feature) {
        super("YMK_After_Save_Photo");
        Map<String, String> params = new HashMap<>();
        params.put("FeatureName", feature.name());
        attachParams(params);
    }

    public enum FeatureName {
        Share, U, BeautyCircle, ddCropMakeupCollage
    }
}
