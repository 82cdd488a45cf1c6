package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** The AI camera page: shown, a poster snapped or a scan that succeeded. */
public class YMKAiCamEvent extends CLFlurryEvent {
    public YMKAiCamEvent(Operation operation) {
        super("YMK_AiCam", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Operation {
        SHOW, SNAP_POSTER, SCAN_SUCCESS
    }
}
