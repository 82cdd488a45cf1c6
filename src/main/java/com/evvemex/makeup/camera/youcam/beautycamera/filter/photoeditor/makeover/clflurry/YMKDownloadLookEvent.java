package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

/** Where a look download was started; the download's callback reports it. */
public final class YMKDownloadLookEvent {
    private YMKDownloadLookEvent() {
    }

    public enum Source {
        CAM
    }
}
