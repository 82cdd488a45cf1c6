package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** A photo shared to an app, with the page it was shared from. */
public class YMKShareToEvent extends CLFlurryEvent {
    private static Source source = Source.LIVE_CAM_PREVIEW;

    public YMKShareToEvent(Operation operation, String target) {
        super("YMK_Share_To", "1");
        Map<String, String> params = createParamsForOperation(operation.name().toLowerCase(Locale.US));
        params.put("source", source.name().toLowerCase(Locale.US));
        params.put("share_to", target);
        attachParams(params);
    }

    public static void setSource(Source from) {
        source = from;
    }

    /** The share page opened from this source. */
    public static void log(Source from) {
        setSource(from);
        new YMKShareToEvent(Operation.SHOW, null).send();
    }

    public enum Source {
        LIVE_CAM_PREVIEW, HAIR_CAM_PREVIEW, BEFORE_AFTER
    }

    public enum Operation {
        SHOW, SHARE
    }
}
