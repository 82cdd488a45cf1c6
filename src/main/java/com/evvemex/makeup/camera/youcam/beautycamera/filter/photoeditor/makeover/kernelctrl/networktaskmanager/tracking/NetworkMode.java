/*
 * Acts as the download callback for one look: it keeps where the download started, the look's guid
 * and its tracking info, and writes them to the log under the LookDownload tag when the download
 * completes or fails.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.tracking;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKDownloadLookEvent;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.utility.Log;

/** Tracks a look download: where it was started, the look and its tracking info, logged when it ends. */
public final class NetworkMode implements DownloadMakeupHelper.DownloadCallback {
    private static final String TAG = "LookDownload";
    private final YMKDownloadLookEvent.Source source;
    private final String lookGuid;
    private final String trackingInfo;

    private NetworkMode(YMKDownloadLookEvent.Source source, String lookGuid, String trackingInfo) {
        this.source = source;
        this.lookGuid = lookGuid;
        this.trackingInfo = trackingInfo;
    }

    /**
     * The constructor is private, so this and create are the only ways to build one; create just
     * delegates here, so both give the same result.
     */
    public static NetworkMode forLook(YMKDownloadLookEvent.Source source, String lookGuid, String trackingInfo) {
        return new NetworkMode(source, lookGuid, trackingInfo);
    }

    public static NetworkMode create(YMKDownloadLookEvent.Source source, String lookGuid, String trackingInfo) {
        return forLook(source, lookGuid, trackingInfo);
    }

    @Override
    public void onComplete(DownloadCompleteEvent event) {
        Log.d(TAG, "downloaded ", lookGuid, " from ", source, " tracking ", trackingInfo);
    }

    @Override
    public void onError(Throwable error) {
        // Logs at warning level with the error as the last log argument, while a completion logs
        // at debug level.
        Log.w(TAG, "failed ", lookGuid, " from ", source, " tracking ", trackingInfo, error);
    }
}
