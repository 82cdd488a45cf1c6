package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;

import com.torletro.beautycircle.controller.activity.ShareInActivity;

/**
 * Stands in for outside code: the community SDK's handling of content that other apps share to
 * the community.
 */
public final class ShareUtils {
    private ShareUtils() {
    }

    public static boolean isShareIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /** Opens the share-in page for a share intent, once: the intent's action is cleared. */
    public static void handleShareIntent(Activity activity, Intent intent) {
        if (isShareIntent(intent)) {
            shareToBeautyCircle(activity, intent);
            intent.setAction(null);
        }
    }

    /** Opens the share-in page with what the intent shares. */
    public static void shareToBeautyCircle(Activity activity, Intent intent) {
        Intent shareIn = new Intent(intent).setClass(activity, ShareInActivity.class);
        activity.startActivity(shareIn);
    }
}
