package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

/**
 * Sets up the ad network at start. No ad network runs here (a stand-in that shows nothing): the
 * set-up registers no unit and only marks the ads as initialized, which runs the waiting tasks.
 */
public final class ADUtilsConfig {
    private ADUtilsConfig() {
    }

    public static void configAdSetting() {
        AdController.onInitialized();
    }
}
