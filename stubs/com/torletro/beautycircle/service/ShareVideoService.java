package com.torletro.beautycircle.service;

import android.app.Activity;
import android.net.Uri;

import java.io.IOException;

import io.reactivex.Single;

/**
 * Stands in for outside code: uploads a video to the community to get a share link. The server
 * can't be reached here, so the upload fails as a network failure does.
 */
public final class ShareVideoService {
    private ShareVideoService() {
    }

    public static Single<String> getShareUrl(Uri videoUri, Activity activity) {
        return Single.error(new IOException("community server unreachable"));
    }
}
