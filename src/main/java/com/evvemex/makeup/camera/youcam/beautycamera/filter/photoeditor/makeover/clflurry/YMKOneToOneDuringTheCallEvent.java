/*
 * Builds the YMK_1to1_During_The_Call event for an action in a call, with the operation
 * lower-cased using Locale.US, so SWITCH_CAM is recorded as "switch_cam".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** What the user did during a one-to-one call. */
public class YMKOneToOneDuringTheCallEvent extends CLFlurryEvent {
    public YMKOneToOneDuringTheCallEvent(Operation operation) {
        super("YMK_1to1_During_The_Call", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Operation {
        SWITCH_CAM
    }
}
