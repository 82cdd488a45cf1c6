package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/**
 * Show and click of the live-schedule card on the home page.
 */
public class YMKLauncherCardEvent extends CLFlurryEvent {
    public YMKLauncherCardEvent(Operation operation) {
        super("YMK_Launcher_Card", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(java.util.Locale.US)));
    }

    public enum Operation {
        SHOW, CLICK
    }
}
