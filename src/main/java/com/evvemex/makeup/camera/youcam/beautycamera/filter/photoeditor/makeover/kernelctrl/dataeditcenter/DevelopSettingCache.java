package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

/** The develop setting an image is developed with: every image shares the app's one setting. */
public final class DevelopSettingCache {
    private static final DevelopSettingCache INSTANCE = new DevelopSettingCache();

    public static DevelopSettingCache getInstance() {
        return INSTANCE;
    }

    /** The image's setting; without orDefault, null (no image has a setting of its own). */
    public DevelopSetting getDevelopSetting(long imageId, boolean orDefault) {
        return orDefault ? DevelopSetting.getInstance() : null;
    }
}
