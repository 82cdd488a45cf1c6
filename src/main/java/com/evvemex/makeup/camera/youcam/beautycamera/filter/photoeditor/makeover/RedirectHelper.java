package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/** The page an activity was asked to go on to when it is done: its intent's "RedirectUrl" extra. */
public final class RedirectHelper {
    private static final String EXTRA_REDIRECT_URL = "RedirectUrl";

    private RedirectHelper() {
    }

    public static boolean hasRedirect(Activity activity) {
        return activity != null && activity.getIntent() != null
                && !TextUtils.isEmpty(activity.getIntent().getStringExtra(EXTRA_REDIRECT_URL));
    }

    /** Opens the redirect URL within this app (ymk:// links go to its deep-link router). */
    public static Intent getRedirectIntent(Activity activity) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getIntent().getStringExtra(EXTRA_REDIRECT_URL)))
                .setPackage(activity.getPackageName());
    }
}
