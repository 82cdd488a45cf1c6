package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import java.util.Locale;
import java.util.UUID;

/** Template helpers: the makeup template version this app reads, new template names, colour text. */
public final class TemplateUtils {
    /** The makeup template (content) version the app reads and asks the server for. */
    public static final float VERSION = 38.0f;

    private TemplateUtils() {
    }

    /** A fresh unique name for a template the user saves. */
    public static String newTemplateName() {
        return UUID.randomUUID().toString();
    }

    /** The colour's RGB as six hex digits, e.g. 0xFFAA3300 gives "AA3300". */
    public static String toColorString(int color) {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }
}
