/*
 * Gives developer settings one shared instance, backed by a base helper that is handed the file
 * name "TestConfig.json". Most getters read one key with getBoolean, getString or getInt and a
 * default, and the matching setters write the same key with set. The camera setters also call save
 * at once, while the plain boolean and string setters call only set. Five switches return false
 * without reading any key. Nested types turn raw values into typed results: DBIntegrity maps
 * stored display names to constants, and the camera, preview, item and filter getters return
 * objects only when their key is present in json.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl;

/**
 * Developer settings read from a JSON file in the config folder and written by the test settings
 * page. The force-purchased, expiry-check, activation-bypass and free-call switches are fixed off:
 * no file or setting turns them on.
 */
public final class TestConfigHelper extends BaseConfigHelper {

    /**
     * Created eagerly when the class loads. The private constructor below means every caller reads
     * and writes this one object and the json state held by its base class.
     */
    private static final TestConfigHelper INSTANCE = new TestConfigHelper();

    private TestConfigHelper() {
        // Only the file name is passed to the base helper, which decides where the file lives and
        // when it is read.
        super("TestConfig.json");
    }

    /**
     * Returns the same object on every call. There is no lazy creation, so no locking is needed
     * here.
     */
    public static TestConfigHelper getInstance() {
        return INSTANCE;
    }

    public boolean isForcePurchased() {
        // Hard-coded false, as are the four switches below it. No key is read, so editing the JSON
        // file cannot change these answers.
        return false;
    }

    public boolean isExpiryCheckDisabled() {
        return false;
    }

    public boolean isActivationBypassed() {
        return false;
    }

    public boolean isCreditCheckSkipped() {
        return false;
    }

    public boolean isFreeCallForced() {
        return false;
    }

    public boolean shouldHideBalance() {
        // There is no setter for "hideBalance" in this class, so its value comes only from the
        // loaded file.
        return getBoolean("hideBalance");
    }

    public boolean isDebugMode() {
        return getBoolean("debugMode");
    }

    /**
     * "debugMode", "debugEnabled" and "debugInfoEnabled" are three separate keys, and setting one
     * leaves the other two unchanged.
     */
    public boolean isDebugEnabled() {
        return getBoolean("debugEnabled");
    }

    public boolean isDebugInfoEnabled() {
        return getBoolean("debugInfoEnabled");
    }

    public boolean isTestServer() {
        return getBoolean("testServer");
    }

    /**
     * Writes the key through set only. Unlike setCameraMirror and the other camera setters further
     * down, it makes no save call of its own.
     */
    public void setTestServer(boolean value) {
        set("testServer", value);
    }

    public boolean isSkuBypassDateCheck() {
        return getBoolean("skuBypassDateCheck");
    }

    public void setSkuBypassDateCheck(boolean value) {
        set("skuBypassDateCheck", value);
    }

    public boolean isTestUpgradeFailed() {
        return getBoolean("testUpgradeFailed");
    }

    public void setTestUpgradeFailed(boolean value) {
        set("testUpgradeFailed", value);
    }

    public boolean isDebugLiveFps() {
        return getBoolean("debugLiveFps");
    }

    public void setDebugLiveFps(boolean value) {
        set("debugLiveFps", value);
    }

    public boolean isConsultationFastPass() {
        return getBoolean("consultationFastPass");
    }

    public void setConsultationFastPass(boolean value) {
        set("consultationFastPass", value);
    }

    public boolean isForceSendConsultationCountlyEvent() {
        return getBoolean("forceSendConsultationCountlyEvent");
    }

    public void setForceSendConsultationCountlyEvent(boolean value) {
        set("forceSendConsultationCountlyEvent", value);
    }

    public boolean isEnableMemoryToast() {
        return getBoolean("enableMemoryToast");
    }

    public void setEnableMemoryToast(boolean value) {
        set("enableMemoryToast", value);
    }

    public boolean isEnableRetrieveSkinRecord() {
        return getBoolean("enableRetrieveSkinRecord");
    }

    public void setEnableRetrieveSkinRecord(boolean value) {
        set("enableRetrieveSkinRecord", value);
    }

    public boolean isEnableSkinCareScoreInputDialog() {
        return getBoolean("enableSkinCareScoreInputDialog");
    }

    public void setEnableSkinCareScoreInputDialog(boolean value) {
        set("enableSkinCareScoreInputDialog", value);
    }

    public boolean isForceEnableOpeningTutorial() {
        return getBoolean("forceEnableOpeningTutorial");
    }

    public void setForceEnableOpeningTutorial(boolean value) {
        set("forceEnableOpeningTutorial", value);
    }

    public boolean isShowSkuDownloadToast() {
        return getBoolean("showSkuDownloadToast");
    }

    public void setShowSkuDownloadToast(boolean value) {
        set("showSkuDownloadToast", value);
    }

    public boolean isShowSkuDebugInfoToast() {
        return getBoolean("showSkuDebugInfoToast");
    }

    public void setShowSkuDebugInfoToast(boolean value) {
        set("showSkuDebugInfoToast", value);
    }

    public boolean isEnableGcButton() {
        return getBoolean("enableGcButton");
    }

    public void setEnableGcButton(boolean value) {
        set("enableGcButton", value);
    }

    public boolean isVideoConsultationFree() {
        return getBoolean("videoConsultationFree");
    }

    public void setVideoConsultationFree(boolean value) {
        set("videoConsultationFree", value);
    }

    public boolean isEnableVideoConsultFrameDumper() {
        return getBoolean("enableVideoConsultFrameDumper");
    }

    public void setEnableVideoConsultFrameDumper(boolean value) {
        set("enableVideoConsultFrameDumper", value);
    }

    public boolean isEnableVideoConsultFrameDumperDecode() {
        return getBoolean("enableVideoConsultFrameDumperDecode");
    }

    public void setEnableVideoConsultFrameDumperDecode(boolean value) {
        set("enableVideoConsultFrameDumperDecode", value);
    }

    public boolean isEnableAdaptiveCameraFpsByQvi() {
        return getBoolean("enableAdaptiveCameraFpsByQvi");
    }

    public void setEnableAdaptiveCameraFpsByQvi(boolean value) {
        set("enableAdaptiveCameraFpsByQvi", value);
    }

    public boolean isWebContentDebug() {
        return getBoolean("webContentDebug");
    }

    public void setWebContentDebug(boolean value) {
        set("webContentDebug", value);
    }

    public boolean isMakeupCamSaveOriginalPhoto() {
        return getBoolean("makeupCamSaveOriginalPhoto");
    }

    public void setMakeupCamSaveOriginalPhoto(boolean value) {
        set("makeupCamSaveOriginalPhoto", value);
    }

    public boolean isAcneSaveOriginalPhoto() {
        return getBoolean("acneSaveOriginalPhoto");
    }

    public void setAcneSaveOriginalPhoto(boolean value) {
        set("acneSaveOriginalPhoto", value);
    }

    public boolean isVideoConsultProvideHd() {
        return getBoolean("videoConsultProvideHd");
    }

    public void setVideoConsultProvideHd(boolean value) {
        set("videoConsultProvideHd", value);
    }

    public boolean isVideoConsultRequestHd() {
        return getBoolean("videoConsultRequestHd");
    }

    public void setVideoConsultRequestHd(boolean value) {
        set("videoConsultRequestHd", value);
    }

    public boolean isVideoConsultForceCbr() {
        return getBoolean("videoConsultForceCbr");
    }

    public void setVideoConsultForceCbr(boolean value) {
        set("videoConsultForceCbr", value);
    }

    public boolean isFilterLayout() {
        return getBoolean("filterLayout");
    }

    public void setFilterLayout(boolean value) {
        set("filterLayout", value);
    }

    public boolean isForceGpuBenchmark() {
        return getBoolean("forceGpuBenchmark");
    }

    public void setForceGpuBenchmark(boolean value) {
        set("forceGpuBenchmark", value);
    }

    public boolean isPrintNetworkRequest() {
        return getBoolean("printNetworkRequest");
    }

    public void setPrintNetworkRequest(boolean value) {
        set("printNetworkRequest", value);
    }

    public boolean isEnableLiveEyeContactIntensity() {
        return getBoolean("enableLiveEyeContactIntensity");
    }

    public void setEnableLiveEyeContactIntensity(boolean value) {
        set("enableLiveEyeContactIntensity", value);
    }

    public boolean isGpuHintEnabled() {
        return getBoolean("gpuHintEnabled");
    }

    public boolean isForceFaceEnabled() {
        return getBoolean("forceFaceEnabled");
    }

    public boolean isDumpCaptureEnabled() {
        return getBoolean("dumpCaptureEnabled");
    }

    public boolean isIabDebugEnabled() {
        return getBoolean("iabDebugEnabled");
    }

    public String getCountry() {
        // An empty-string default means callers cannot tell a missing key from one stored as "".
        // The other string getters with "" defaults behave the same way.
        return getString("country", "");
    }

    public void setCountry(String value) {
        set("country", value);
    }

    public String getForceIpCountry() {
        return getString("forceIpCountry", "");
    }

    public void setForceIpCountry(String value) {
        set("forceIpCountry", value);
    }

    public String getForceAdSource() {
        return getString("forceAdSource", "");
    }

    public void setForceAdSource(String value) {
        set("forceAdSource", value);
    }

    public String getForceAdmobMediationSource() {
        return getString("forceAdmobMediationSource", "");
    }

    public void setForceAdmobMediationSource(String value) {
        set("forceAdmobMediationSource", value);
    }

    public String getForceBannerMediationSource() {
        return getString("forceBannerMediationSource", "");
    }

    public void setForceBannerMediationSource(String value) {
        set("forceBannerMediationSource", value);
    }

    public String getAdvertisingId() {
        return getString("advertisingId", "");
    }

    public void setAdvertisingId(String value) {
        set("advertisingId", value);
    }

    public String getBannerAdUnitItemId() {
        return getString("bannerAdUnitItemId", "");
    }

    public void setBannerAdUnitItemId(String value) {
        set("bannerAdUnitItemId", value);
    }

    public String getDeviceStatusCheckingInterval() {
        // The default "10" is returned as text, so callers that need a number must parse it. Any
        // non-numeric value stored by the setter reaches them unchanged.
        return getString("deviceStatusCheckingInterval", "10");
    }

    public void setDeviceStatusCheckingInterval(String value) {
        set("deviceStatusCheckingInterval", value);
    }

    public String getDeviceStatusChangingDialogIdleTime() {
        return getString("deviceStatusChangingDialogIdleTime", "10");
    }

    public void setDeviceStatusChangingDialogIdleTime(String value) {
        set("deviceStatusChangingDialogIdleTime", value);
    }

    public String getBannerTestId() {
        return getString("bannerTestId", "");
    }

    public void setBannerTestId(String value) {
        set("bannerTestId", value);
    }

    public String getDownloadMoreMakeupCategory() {
        // Defaults to "LOOKS" when the key is absent.
        return getString("downloadMoreMakeupCategory", "LOOKS");
    }

    public void setDownloadMoreMakeupCategory(String value) {
        set("downloadMoreMakeupCategory", value);
    }

    public String getReselectPromptDelayMinutes() {
        // Defaults to "5" and has no setter here, so it can be changed only in the file.
        return getString("reselectPromptDelayMinutes", "5");
    }

    /** The network settings: whether requests are printed in the log. */
    public com.pf.common.network.NetworkTaskManager.NetworkSetting getNetworkSetting() {
        // A fresh NetworkSetting is built on each call. A later setPrintNetworkRequest shows up on
        // the next call, but an object already handed out keeps the old flag.
        com.pf.common.network.NetworkTaskManager.NetworkSetting setting = new com.pf.common.network.NetworkTaskManager.NetworkSetting();
        setting.printRequest = isPrintNetworkRequest();
        return setting;
    }

    public DBIntegrity getDbIntegrity() {
        // The stored value is the display name, not the constant name. For example, "Quick check"
        // gives QUICK. A missing key falls back to "None" and so gives NONE, and unknown text also
        // gives NONE through fromDisplayName.
        return DBIntegrity.fromDisplayName(getString("dbIntegrity", DBIntegrity.NONE.displayName));
    }

    /**
     * integrity must not be null, or reading displayName throws NullPointerException. The stored
     * text is what getDbIntegrity matches against.
     */
    public void setDbIntegrity(DBIntegrity integrity) {
        set("dbIntegrity", integrity.displayName);
    }

    public int getDetectorMode() {
        // Returns -1 when the key is absent, which is distinct from any zero or positive value
        // that was stored.
        return getInt("detectorMode", -1);
    }

    public int getFlipMode() {
        // Returns 0 when the key is absent. There is no setter in this class, so only the file
        // changes it.
        return getInt("flipMode", 0);
    }

    public int getCameraMirror() {
        return getInt("cameraMirror", 0);
    }

    public void setCameraMirror(int mirror) {
        set("cameraMirror", mirror);
        // Saves right after set, so a mirror value chosen here persists without a separate save
        // call.
        save();
    }

    /** Shows the eye colour panel's test sliders. */
    public boolean isSeekBarTestEnabled() {
        // The key is "seekBarTest", not the method name, so the JSON file must use that shorter
        // key.
        return getBoolean("seekBarTest");
    }

    public int getCameraLibrary() {
        return getInt("cameraLibrary", 0);
    }

    public void setCameraLibrary(int library) {
        set("cameraLibrary", library);
        save();
    }

    public int getFaceDetectionOrientation() {
        // Returns -1 when the key is absent, unlike the camera preview size getters, which return
        // 0.
        return getInt("faceDetectionOrientation", -1);
    }

    public void setFaceDetectionOrientation(int angle) {
        set("faceDetectionOrientation", angle);
        save();
    }

    public int getCameraPreviewWidth() {
        // Returns 0 when the key is absent. Together with the height getter, 0 x 0 is the cleared
        // state written by setCameraPreviewSize.
        return getInt("cameraPreviewWidth", 0);
    }

    public int getCameraPreviewHeight() {
        return getInt("cameraPreviewHeight", 0);
    }

    /** 0 x 0 clears the forced preview size. */
    public void setCameraPreviewSize(int width, int height) {
        set("cameraPreviewWidth", width);
        set("cameraPreviewHeight", height);
        // Both keys are set before one save call, so the width and height are saved together.
        save();
    }

    /** The forced camera, or null when none is set. */
    public CameraSetting getCameraConfig() {
        // Only the presence of "cameraIsFront" decides the result. If only "cameraOrientation"
        // exists, this returns null. If "cameraIsFront" exists without an orientation, the
        // orientation is 0.
        return json.has("cameraIsFront") ? new CameraSetting(getBoolean("cameraIsFront"), getInt("cameraOrientation", 0)) : null;
    }

    public void setCameraConfig(boolean isFront, int orientation) {
        set("cameraIsFront", isFront);
        set("cameraOrientation", orientation);
        save();
    }

    public void clearCameraConfig() {
        // Both keys are removed directly from json rather than through set, so getCameraConfig
        // returns null afterwards.
        json.remove("cameraIsFront");
        json.remove("cameraOrientation");
        save();
    }

    public PreviewSizeConfig getPreviewSizeConfig() {
        // A wrapper is returned whenever the key exists. A present but empty value still gives a
        // wrapper, and its toConfig then returns null.
        return json.has("previewSize") ? new PreviewSizeConfig(getString("previewSize", "")) : null;
    }

    public ItemConfig getItemConfig() {
        // Returns null when "testItem" is absent. Otherwise the raw text is wrapped unparsed.
        return json.has("testItem") ? new ItemConfig(getString("testItem", "")) : null;
    }

    public FilterConfig getFilterConfig() {
        // Same pattern as getItemConfig, but for the "filter" key.
        return json.has("filter") ? new FilterConfig(getString("filter", "")) : null;
    }

    /** How strictly the database is checked at start. */
    public enum DBIntegrity {
        /**
         * The strings in parentheses are what the file stores. Renaming one makes existing files
         * fall back to NONE.
         */
        NONE("None"), QUICK("Quick check"), FULL("Integrity check");

        public final String displayName;

        DBIntegrity(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Scans the three constants with a case-sensitive exact match. A null name gives NONE,
         * because equals(null) is false for every constant.
         */
        public static DBIntegrity fromDisplayName(String name) {
            for (DBIntegrity value : values()) {
                if (value.displayName.equals(name)) {
                    return value;
                }
            }
            return NONE;
        }
    }

    /** A forced camera: front or back, and its orientation in degrees. */
    public static final class CameraSetting {
        public final boolean isFront;
        public final int orientation;

        /**
         * The constructor is package-private, so instances come only from getCameraConfig.
         */
        CameraSetting(boolean isFront, int orientation) {
            this.isFront = isFront;
            this.orientation = orientation;
        }
    }

    /** A forced preview size written "width x height", e.g. "1280x720". */
    public static final class PreviewSizeConfig {
        private final String value;

        PreviewSizeConfig(String value) {
            this.value = value;
        }

        public android.graphics.Point toConfig() {
            // Splits on a lower-case x. "1280x720" gives the tokens "1280" and "720", and "1280 x
            // 720" also works because of trim. An upper-case X or a single number leaves too few
            // tokens.
            String[] tokens = value.split("x");
            try {
                // Gives Point(1280, 720) for the example above, with the width as x and the height
                // as y. Tokens after the first two are ignored, so "1x2x3" gives Point(1, 2).
                return new android.graphics.Point(Integer.parseInt(tokens[0].trim()), Integer.parseInt(tokens[1].trim()));
            } catch (RuntimeException e) {
                // Missing tokens (ArrayIndexOutOfBoundsException) and non-digits
                // (NumberFormatException) both end here. Callers must check the result for null as
                // well as the wrapper.
                return null;
            }
        }
    }

    /** A test item for the live camera, as written in the file. */
    public static final class ItemConfig {
        private final String value;

        ItemConfig(String value) {
            // Kept exactly as read from the file. Any parsing is left to the caller of getValue.
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** A filter setting for the skin camera, as written in the file. */
    public static final class FilterConfig {
        private final String value;

        FilterConfig(String value) {
            // Holds the raw "filter" text unparsed, like ItemConfig.
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public boolean isCloudBenchmarkSkipped() {
        // The key is "skipCloudBenchmark", which differs from the method name, and there is no
        // setter, so only the file sets it.
        return getBoolean("skipCloudBenchmark");
    }
}
