package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

/**
 * The makeup data of the panels: looks, patterns, palettes and colours of the installed templates.
 * Holds so far the kinds that its callers name; the queries are still to be written.
 */
public final class PanelDataCenter {
    private PanelDataCenter() {
    }

    /** Where a look comes from, and the look list's own entries (divider, placeholder). */
    public enum LookType {
        NONE, ORIGINAL, BUILT_IN, NATURAL, COSTUME, PREMIUM, USERMADE, DOWNLOADED, MAKEUP_COLLECTION,
        SHOP, DIVIDER, PLACEHOLDER
    }

    /** Where a template may be used: the photo editor, the live camera, or both. */
    public enum SupportMode {
        ALL, EDIT, LIVE
    }

    /** A template's image: its thumbnail, or the image used in place on the face. */
    public enum ImageType {
        THUMBNAIL, INPLACE
    }
}
