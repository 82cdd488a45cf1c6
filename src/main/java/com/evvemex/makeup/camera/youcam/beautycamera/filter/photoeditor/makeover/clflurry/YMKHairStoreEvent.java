/*
 * Builds and sends the YMK_Hair_Store event with the operation "show" and the source in lower
 * case, so FEATURE_ROOM becomes "feature_room". The constructor is private, so the static send is
 * the only way to create one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The hair store opened, by where it was opened from. */
public class YMKHairStoreEvent extends CLFlurryEvent {
    private YMKHairStoreEvent(Source source) {
        super("YMK_Hair_Store", "1");
        Map<String, String> params = createParamsForOperation("show");
        params.put("source", source.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    public static void send(Source source) {
        new YMKHairStoreEvent(source).send();
    }

    public enum Source {
        FEATURE_ROOM
    }
}
