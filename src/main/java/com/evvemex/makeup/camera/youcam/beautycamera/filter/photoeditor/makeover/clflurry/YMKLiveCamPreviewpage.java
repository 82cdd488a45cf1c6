package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** The live camera's photo preview page: shown, and what the user did there. */
public class YMKLiveCamPreviewpage extends CLFlurryEvent {
    public YMKLiveCamPreviewpage(Operation operation) {
        super("YMK_LiveCam_Previewpage", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Operation {
        SHOW, SAVE, SHARE, RETAKE, MAKEUP, COLLAGE
    }
}
