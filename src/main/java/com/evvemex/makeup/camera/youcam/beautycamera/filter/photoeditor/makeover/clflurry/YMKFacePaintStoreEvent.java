/*
 * Sends a face paint store event, always with the "show" operation and the lower-cased source; the
 * constructor is private, so send is the only way in, and FEATURE_ROOM is the only source.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The face paint store opened, by where it was opened from. */
public class YMKFacePaintStoreEvent extends CLFlurryEvent {
    private YMKFacePaintStoreEvent(Source source) {
        super("YMK_Face_Paint_Store", "1");
        Map<String, String> params = createParamsForOperation("show");
        params.put("source", source.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    public static void send(Source source) {
        new YMKFacePaintStoreEvent(source).send();
    }

    public enum Source {
        FEATURE_ROOM
    }
}
