package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

public final class SoftInputUtils {
    /** Gets the text the user typed (DetailDialog's rename). */
    public interface InputCallback {
        void onInput(Object joined);
    }
}
