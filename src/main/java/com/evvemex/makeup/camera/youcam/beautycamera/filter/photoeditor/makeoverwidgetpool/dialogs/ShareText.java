package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

/**
 * Texts sent along with a shared image.
 */
public final class ShareText {
    /** Of the result page. */
    public static final class Result {
        public static final class Defaults {
            /** No text of its own: only the image is shared. */
            public static final String message = null;
        }
    }
}
