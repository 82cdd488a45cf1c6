package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.ad;

/**
 * Sets up the ad network at start. The app's own class, not a stand-in; the ad network it sets up
 * is outside code that can't be had (ads are a stand-in that shows nothing), so the set-up
 * registers no unit and only marks the ads as initialized, which runs the waiting tasks.
 */
public final class ADUtilsConfig {
    private ADUtilsConfig() {
    }

    public static void configAdSetting() {
        AdController.onInitialized();
    }
}
