package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.requests;

import io.reactivex.Single;

/**
 * Fetches the share info (PreferenceHelper.setShareInfo). No share-info service address exists in
 * the app, so the fetch completes as one that got nothing new: false.
 */
public final class ShareInfoRequest {
    private ShareInfoRequest() {
    }

    /** True when new share info was stored. */
    public static Single<Boolean> fetch() {
        return Single.just(false);
    }
}
