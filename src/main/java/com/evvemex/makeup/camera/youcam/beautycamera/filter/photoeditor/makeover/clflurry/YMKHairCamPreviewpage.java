package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** The hair camera's photo preview page: shown, and what the user did there. */
public class YMKHairCamPreviewpage extends CLFlurryEvent {
    public YMKHairCamPreviewpage(Operation operation) {
        super("YMK_HairCam_Previewpage", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Operation {
        SHOW, SAVE, SHARE, RETAKE, MAKEUP
    }
}
