package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting;

/**
 * The app store this build is published in; China builds leave out Google services, ads and
 * some features.
 */
public enum StoreProvider {
    Google(false),
    China(true);

    /** The store of this build. */
    public static final StoreProvider CURRENT = Google;

    private final boolean china;

    StoreProvider(boolean china) {
        this.china = china;
    }

    public boolean isChina() {
        return china;
    }
}
