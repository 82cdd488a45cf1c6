package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.content.Intent;

/** Reads extras of the intent an activity was started with. */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** The string extra, or the fallback when the activity has no intent or the extra is missing. */
    public static String getStringExtra(Activity activity, String name, String fallback) {
        Intent intent = activity.getIntent();
        String value = intent != null ? intent.getStringExtra(name) : null;
        return value != null ? value : fallback;
    }
}
