package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare;

/** The skincare catalog's status (Gson): when the catalog last changed. */
public final class SkincareStatusResponse {
    private long lastModified;

    public long getLastModified() {
        return lastModified;
    }
}
