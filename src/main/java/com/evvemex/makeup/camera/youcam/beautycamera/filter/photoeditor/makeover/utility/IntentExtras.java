/*
 * Reads a string extra from a bundle or an activity's intent and falls back to defaultValue when
 * the intent, its extras bundle or the key's value is missing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.app.Activity;
import android.os.Bundle;

public class IntentExtras {
    public static String getStringOrDefault(Bundle extras, String key, String defaultValue) {
        return extras != null ? extras.getString(key, defaultValue) : defaultValue;
    }

    public static String getIntentStringOrDefault(Activity activity, String key, String defaultValue) {
        return activity.getIntent() != null ? getStringOrDefault(activity.getIntent().getExtras(), key, defaultValue) : defaultValue;
    }
}
