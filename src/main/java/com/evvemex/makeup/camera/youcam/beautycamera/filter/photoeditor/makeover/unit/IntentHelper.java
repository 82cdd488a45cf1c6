/*
 * Decides whether an incoming intent carries a download category, either as the
 * KEY_EXTRA_DOWNLOAD_CATEGORY_ID extra or as a category id inside its data URI.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.content.Intent;
import android.net.Uri;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ActionUrlHelper;
import com.pf.common.utility.Log;

public class IntentHelper {
    /**
     * Logs each rejection under the caller's tag.
     */
    public static boolean isValidIntent(Intent intent, String tag) {
        // intent is null
        if (intent == null) {
            Log.d(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }

        // intent extras is null and no data
        if (intent.getExtras() == null && intent.getData() == null) {
            Log.d(tag, "[onNewIntent] intent is null or intent extras is null, not valid");
            return false;
        }

        // no CategoryID extra: fall back to the intent data
        if (!intent.hasExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID")) {
            // Example: an intent with no extras but a data URI holding a category id passes. An
            // intent with extras but without that key and with no data URI fails.
            if (hasCategoryData(intent)) {
                return true;
            } else {
                Log.d(tag, "[onNewIntent] intent didn't contain CategoryID");
                return false;
            }
        }
        // The extra only has to be present; its value is not checked.
        return true;
    }

    private static boolean hasCategoryData(Intent intent) {
        Uri uri = intent.getData();
        return (uri != null) && ActionUrlHelper.hasCategoryId(uri.toString());
    }
}
