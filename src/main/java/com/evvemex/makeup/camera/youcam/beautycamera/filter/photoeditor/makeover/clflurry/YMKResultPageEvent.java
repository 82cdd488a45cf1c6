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

    /** The card shown. */
    public YMKResultPageEvent(Operation card) {
        this(card, true);
    }

    /** The card shown, or (false) clicked. */
    public YMKResultPageEvent(Operation card, boolean shown) {
        this(card.name().toLowerCase(java.util.Locale.US));
        params.put("action", shown ? "show" : "click");
    }

    /** A post of the card shown or clicked, by the post's id. */
    public YMKResultPageEvent(Operation card, Operation post, String postId) {
        this(card.name().toLowerCase(java.util.Locale.US));
        params.put("action", post.name().toLowerCase(java.util.Locale.US));
        params.put("post_id", postId);
    }

    public enum Operation {
        BC_TARGET_ACTION, BC_FEATURE_ACTION_1, BC_FEATURE_ACTION_2, BC_TRENDING, POST_SHOW, POST_CLICK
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
