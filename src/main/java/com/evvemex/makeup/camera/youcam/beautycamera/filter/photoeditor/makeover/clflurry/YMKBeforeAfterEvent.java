/*
 * Builds before/after page events with an operation, the page id and a static tracking flag; the
 * one-argument constructor is the SHOW case.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The before/after compare page's event, by page id, with whether the page is being tracked. */
public class YMKBeforeAfterEvent extends CLFlurryEvent {
    /**
     * Starts false and is read when each event is built, so setTracking affects only events made
     * after it.
     */
    private static boolean tracking;

    public YMKBeforeAfterEvent(String pageId) {
        this(Operation.SHOW, pageId);
    }

    public YMKBeforeAfterEvent(Operation operation, String pageId) {
        super("YMK_Before_After", "1");
        Map<String, String> params = createParamsForOperation(operation.name().toLowerCase(Locale.US));
        params.put("page_id", pageId);
        params.put("tracking", yesNo(tracking));
        attachParams(params);
    }

    public static void setTracking(boolean on) {
        tracking = on;
    }

    public enum Operation {
        SHOW, BACK, HOME, SAVE, SHARE, PRINT, GET_QR_CODE
    }
}
