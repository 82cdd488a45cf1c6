package com.pf.ymk.model;

/** Stands in for the maker's makeup model library: the sub types of an item within its beauty mode. */
public enum ItemSubType {
    NONE(BeautyMode.UNDEFINED, "", "", YMKFeatures.EventFeature.Undefined),
    EYELASHES(BeautyMode.EYE_LASHES, "eyelashes", "eyelashes", YMKFeatures.EventFeature.Eyelashes),
    MASCARA(BeautyMode.EYE_LASHES, "mascara", "mascara", YMKFeatures.EventFeature.FakeEyelashes),
    CONTOUR(BeautyMode.FACE_CONTOUR, "contour", "contour", YMKFeatures.EventFeature.FaceContourPattern),
    HIGHLIGHT(BeautyMode.FACE_CONTOUR, "highlight", "highlight", YMKFeatures.EventFeature.FaceHighlight),
    HIGHLIGHT_CONTOUR(BeautyMode.FACE_CONTOUR, "highlight_contour", "highlight_contour", YMKFeatures.EventFeature.FaceContourPattern);

    private final BeautyMode beautyMode;
    private final String code;
    private final String deepLinkType;
    private final YMKFeatures.EventFeature eventFeature;

    ItemSubType(BeautyMode beautyMode, String code, String deepLinkType, YMKFeatures.EventFeature eventFeature) {
        this.beautyMode = beautyMode;
        this.code = code;
        this.deepLinkType = deepLinkType;
        this.eventFeature = eventFeature;
    }

    /** The sub type code that SKU metadata carries. */
    public String getName() {
        return code;
    }

    public String getGuid() {
        return code;
    }

    public String getDeepLinkType() {
        return deepLinkType;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    /** The sub type of a mode with the given code (case ignored); NONE when none. */
    public static ItemSubType of(BeautyMode mode, String code) {
        for (ItemSubType t : values()) {
            if (t != NONE && t.beautyMode == mode && t.code.equalsIgnoreCase(code)) {
                return t;
            }
        }
        return NONE;
    }
}
