package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/**
 * The YMK Saving Page event's source: the feature that the page was reached from, kept for the
 * events that the page sends.
 */
public class YMKSavingPageEvent extends CLFlurryEvent {
    private static Source source = Source.values()[0];

    YMKSavingPageEvent(String operation) {
        super("YMK_Saving_Page", "1");
        java.util.Map<String, String> params = createParamsForOperation(operation);
        params.put("source", source.name().toLowerCase(java.util.Locale.US));
        attachParams(params);
    }

    public static void setSource(Source from) {
        source = from;
    }

    public static Source getSource() {
        return source;
    }

    public enum Source {
        HAIR_CAM, LIVE_CAM, NATURAL
    }
}
