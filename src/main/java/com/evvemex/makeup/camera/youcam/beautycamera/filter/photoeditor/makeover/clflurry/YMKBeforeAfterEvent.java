package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The before/after compare page's event, by page id; sent only while the page is tracked. */
public class YMKBeforeAfterEvent extends CLFlurryEvent {
    private static boolean tracking;

    public YMKBeforeAfterEvent(String pageId) {
        this(Operation.SHOW, pageId);
    }

    public YMKBeforeAfterEvent(Operation operation, String pageId) {
        super("YMK_Before_After", "1");
        Map<String, String> params = createParamsForOperation(operation.name().toLowerCase(Locale.US));
        params.put("page_id", pageId);
        attachParams(params);
    }

    public static void setTracking(boolean on) {
        tracking = on;
    }

    public static boolean isTracking() {
        return tracking;
    }

    public enum Operation {
        SHOW, BACK, HOME, SAVE, SHARE, PRINT, GET_QR_CODE
    }
}
