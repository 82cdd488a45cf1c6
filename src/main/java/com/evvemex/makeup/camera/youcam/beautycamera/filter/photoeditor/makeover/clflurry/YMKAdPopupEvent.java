/*
 * Sends an ad pop-up event; sendShow is the only entry, building it with the "show" operation and
 * the page's lower-cased name, so LAUNCHER goes as "launcher".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/**
 * An ad pop-up shown on a page.
 */
public class YMKAdPopupEvent extends CLFlurryEvent {
    private YMKAdPopupEvent(Page page, String operation) {
        super("YMK_Ad_Popup", "1");
        Map<String, String> params = createParamsForOperation(operation);
        params.put("page", page.name().toLowerCase(java.util.Locale.US));
        attachParams(params);
    }

    public static void sendShow(Page page) {
        new YMKAdPopupEvent(page, "show").send();
    }

    public enum Page {
        LAUNCHER
    }
}
