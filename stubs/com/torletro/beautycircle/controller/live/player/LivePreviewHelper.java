package com.torletro.beautycircle.controller.live.player;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Stands in for outside code: the launcher banner's live preview. Live shows come from the
 * community server, which can't be reached here, so no live preview is made and callers use a
 * plain banner.
 */
public final class LivePreviewHelper {
    private LivePreviewHelper() {
    }

    /** A live preview fragment for the banner, or null when there is none. */
    public static Fragment newFragment(Uri bannerImage, String actionUrl, boolean autoPlay) {
        return null;
    }

    /** The live host's user id shown by the fragment, or 0. */
    public static Long getUserId(Fragment fragment) {
        Bundle args = fragment != null ? fragment.getArguments() : null;
        return args != null ? args.getLong("UserId", 0L) : 0L;
    }

    public static boolean isLiveVideo(Fragment fragment) {
        Bundle args = fragment != null ? fragment.getArguments() : null;
        return args != null && args.getBoolean("IsLiveVideo", false);
    }
}
