/*
 * Builds the YMK_Makeup_StayTime event, whose operation is the button name lower-cased with
 * Locale.US, so BACK gives "back".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;

/** Leaving the makeup camera, by the button used. */
public class YMKMakeupStayTimeEvent extends CLFlurryEvent {
    public YMKMakeupStayTimeEvent(Button operation) {
        super("YMK_Makeup_StayTime", "1");
        attachParams(createParamsForOperation(operation.name().toLowerCase(Locale.US)));
    }

    public enum Button {
        BACK
    }
}
