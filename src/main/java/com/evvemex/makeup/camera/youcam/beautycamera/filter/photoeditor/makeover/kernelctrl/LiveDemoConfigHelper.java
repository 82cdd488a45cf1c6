package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

/**
 * Settings of the in-store demo of the live camera, read from a JSON file in the config folder:
 * demo mode, focus mode, zoom, frame-rate display and the filter shown.
 */
public final class LiveDemoConfigHelper extends BaseConfigHelper {

    private static final LiveDemoConfigHelper INSTANCE = new LiveDemoConfigHelper();

    private LiveDemoConfigHelper() {
        super("LiveDemoConfig.json");
    }

    public static LiveDemoConfigHelper getInstance() {
        return INSTANCE;
    }

    public boolean isDemoMode() {
        return getBoolean("demoMode");
    }

    /** In demo mode the launcher opens the landscape camera by itself. */
    public boolean isLandscapeCameraEnabled() {
        return getBoolean("landscapeCamera");
    }

    public boolean isFocusModeEnabled() {
        return getBoolean("focusMode");
    }

    public boolean isFpsLogEnabled() {
        return getBoolean("fpsLog");
    }

    public boolean isFpsShown() {
        return getBoolean("showFps");
    }

    public float getZoomLevel() {
        return getFloat("zoomLevel", 1f);
    }

    public String getFilterSetting() {
        return getString("filterSetting", "");
    }

    public boolean hasFilterParameters() {
        return json.has("filterParameters");
    }

    public String getFilterParameters() {
        return getString("filterParameters", "");
    }

    public int getFilterIntensity() {
        return getInt("filterIntensity", 100);
    }
}
