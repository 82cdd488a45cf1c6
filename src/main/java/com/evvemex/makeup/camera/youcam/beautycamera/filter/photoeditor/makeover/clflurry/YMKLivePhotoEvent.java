package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** A photo taken, by the camera it came from. */
public class YMKLivePhotoEvent extends CLFlurryEvent {
    public YMKLivePhotoEvent(Operation operation) {
        super("YMK_Live_Photo", "1");
        attachParams(createParamsForOperation(operation.name()));
    }

    public enum Operation {
        LiveCam
    }
}
