package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/**
 * The YMK Result Page event's source: the feature that the page was reached from, kept for the
 * events that the page sends.
 */
public class YMKResultPageEvent extends CLFlurryEvent {
    private static Source source = Source.values()[0];

    YMKResultPageEvent(String operation) {
        super("YMK_Result_Page", "1");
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
        EDIT_PHOTO, HAIR_CAM, LIVE_CAM
    }
}
