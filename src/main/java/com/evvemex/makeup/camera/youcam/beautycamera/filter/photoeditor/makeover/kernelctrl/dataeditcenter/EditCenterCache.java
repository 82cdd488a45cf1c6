package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

/** Which image's edits the saved-look flow keeps: the id of the image last saved. */
public final class EditCenterCache {
    private static final EditCenterCache INSTANCE = new EditCenterCache();
    private volatile long currentId = -1;

    public static EditCenterCache getInstance() {
        return INSTANCE;
    }

    public void setCurrentId(long imageId) {
        currentId = imageId;
    }
}
