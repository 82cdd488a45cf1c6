/*
 * Keeps app-wide launch, device and consultation settings in one private Android SharedPreferences
 * file, which PreferenceHelper.clearAll() does not touch. Every public accessor goes through the
 * package-private str, bool, num, put and remove helpers. Reads use a fixed default, and each
 * write is its own edit saved with apply(). LaunchSettings holds the camera benchmark, and
 * LaunchFlags holds consultation state under keys prefixed "LF_" so its clear() can drop exactly
 * that group. Until copyFromPreferenceHelperSince5_21 has run, the version history, advertising ID
 * and device token getters return only what was written to this file, or "".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.pf.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.Resolution;

/**
 * Preference store that survives {@link PreferenceHelper#clearAll()}: launch and device settings,
 * version histories, and the consultation (brand) launch flags in {@link LaunchFlags}.
 */
public final class QuickLaunchPreferenceHelper {

    /**
     * The file name; every key written through this class, including the nested classes, lands in
     * this one file.
     */
    private static final String NAME = "QuickLaunchPreference";

    private QuickLaunchPreferenceHelper() {
    }

    static SharedPreferences prefs() {
        // Looked up on every call; Android hands back one cached instance per name, so a value put
        // by one helper is visible to the next read at once, before apply() reaches disk.
        return AppContext.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static String str(String key) {
        // An absent key reads as "" rather than null, so callers can test isEmpty() without a null
        // check.
        return prefs().getString(key, "");
    }

    static void put(String key, String value) {
        // apply() updates memory now and disk later; this process sees the value immediately even
        // if the disk write is still pending.
        prefs().edit().putString(key, value).apply();
    }

    static boolean bool(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    static long num(String key, long def) {
        return prefs().getLong(key, def);
    }

    static void put(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Writes the pending edits to disk; false when the write failed. */
    public static boolean commit() {
        // Runs synchronously and blocks the calling thread until SharedPreferences.Editor.commit
        // returns its result.
        return prefs().edit().commit();
    }

    public static void clearAll() {
        // Also removes COPIED_SINCE_5_21, so a later copyFromPreferenceHelperSince5_21 call copies
        // the four keys from the older store again.
        prefs().edit().clear().apply();
    }

    /** Moves the keys that this store took over from {@link PreferenceHelper} in 5.21, once. */
    public static void copyFromPreferenceHelperSince5_21() {
        // The flag turns repeat calls into no-ops; it is put on the same editor as the copied
        // values, so both are applied together.
        if (bool("COPIED_SINCE_5_21", false)) {
            return;
        }
        // The older store is only read here; its keys stay in place.
        SharedPreferences old = AppContext.get().getSharedPreferences("YMKPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs().edit();
        // Only these four string keys are taken over; a key missing from the older store leaves
        // any value already stored here as it is rather than clearing it.
        for (String key : new String[]{"VERSION_HISTORIES", "OS_VERSION_HISTORIES", "ADVERTISING_ID", "DEVICE_TOKEN"}) {
            String value = old.getString(key, null);
            if (value != null) {
                editor.putString(key, value);
            }
        }
        editor.putBoolean("COPIED_SINCE_5_21", true).apply();
    }

    public static String getVersionHistories() {
        // "" until addVersionHistory records a version or the copy from the older store brings one
        // over.
        return str("VERSION_HISTORIES");
    }

    public static String getOsVersionHistories() {
        return str("OS_VERSION_HISTORIES");
    }

    /** Appends versionName to the ';'-separated history when it differs from the last entry. */
    public static boolean addVersionHistory(String versionName) {
        // Returns true only when a new entry was stored.
        return appendHistory("VERSION_HISTORIES", versionName);
    }

    public static void addOSVersionHistory() {
        // The Android release string of the running device; whether it was appended is not
        // reported.
        appendHistory("OS_VERSION_HISTORIES", Build.VERSION.RELEASE);
    }

    private static boolean appendHistory(String key, String version) {
        String histories = str(key);
        // Example: history "5.20;5.21" gives last "5.21", so adding "5.21" returns false and
        // adding "5.22" stores "5.20;5.21;5.22". With an empty history lastIndexOf yields -1, last
        // becomes "", and the first version is stored with no leading ';'.
        String last = histories.substring(histories.lastIndexOf(';') + 1);
        // An empty or null version is never recorded. The check compares against the last entry
        // only, so "1;2" followed by "1" becomes "1;2;1".
        if (TextUtils.isEmpty(version) || version.equals(last)) {
            return false;
        }
        put(key, histories.isEmpty() ? version : histories + ";" + version);
        return true;
    }

    public static String getLatestVersion() {
        return str("LATEST_VERSION");
    }

    public static void setLatestVersion(String version) {
        put("LATEST_VERSION", version);
    }

    public static void setQuickLaunchSetting(boolean enabled) {
        put("QUICK_LAUNCH_ENABLED", enabled);
    }

    public static boolean isQuickLaunchEnabled() {
        return bool("QUICK_LAUNCH_ENABLED", false);
    }

    public static boolean hasGpsSetting() {
        // A presence check tells "never chosen" apart from an explicit false, which isGpsEnabled
        // alone cannot do.
        return prefs().contains("GPS_ENABLED");
    }

    public static boolean isGpsEnabled() {
        return bool("GPS_ENABLED", false);
    }

    public static void setGpsEnabled(boolean enabled) {
        put("GPS_ENABLED", enabled);
    }

    public static void setLocationGranted(boolean granted) {
        put("LOCATION_GRANTED", granted);
    }

    /** Photos get a GPS tag only when the user enabled it and granted the location permission. */
    public static boolean isGpsTagEnabled() {
        // Both flags default to false, so a fresh install with neither key stored gets no tag.
        return isGpsEnabled() && bool("LOCATION_GRANTED", false);
    }

    public static boolean isRuleNotificationDisabled() {
        return bool("RULE_NOTIFICATION_DISABLED", false);
    }

    public static boolean isHeartbeatDisabled() {
        return bool("HEARTBEAT_DISABLED", false);
    }

    public static int getDeviceInfo() {
        return prefs().getInt("DEVICE_INFO", 0);
    }

    public static void setDeviceInfo(int deviceInfo) {
        prefs().edit().putInt("DEVICE_INFO", deviceInfo).apply();
    }

    public static int getCameraResolution(int def) {
        // The given default is returned only while the key is absent.
        return prefs().getInt("CAMERA_RESOLUTION", def);
    }

    public static String getAdvertisingId() {
        return str("ADVERTISING_ID");
    }

    public static void setAdvertisingId(String id) {
        put("ADVERTISING_ID", id);
    }

    public static String getDeviceToken() {
        return str("DEVICE_TOKEN");
    }

    public static String getPushToken(String key) {
        // Each key gets its own "PUSH_TOKEN_" entry, so tokens for several keys are kept side by
        // side.
        return str("PUSH_TOKEN_" + key);
    }

    public static void setPushToken(String key, String token) {
        put("PUSH_TOKEN_" + key, token);
    }

    public static String getRequester() {
        return str("REQUESTER");
    }

    public static String getWatermarkUri() {
        return str("WATERMARK_URI");
    }

    public static String getCountryCode() {
        return str("COUNTRY_CODE");
    }

    public static String getInitParameters() {
        return str("INIT_PARAMETERS");
    }

    public static void setInitParameters(String parameters) {
        put("INIT_PARAMETERS", parameters);
    }

    public static long getConsultationStartTime() {
        // 0 when no start time was stored.
        return num("CONSULTATION_START_TIME", 0L);
    }

    public static void setConsultationStartTime(long time) {
        put("CONSULTATION_START_TIME", time);
    }

    public static String getLastBrandName() {
        return str("LAST_BRAND_NAME");
    }

    public static void setLastBrandName(String name) {
        put("LAST_BRAND_NAME", name);
    }

    public static String getLastWebUrl() {
        return str("LAST_WEB_URL");
    }

    public static void setLastWebUrl(String url) {
        put("LAST_WEB_URL", url);
    }

    public static List<String> getRecentLookGuids() {
        return list("RECENT_LOOK_GUIDS");
    }

    public static void setRecentLookGuids(List<String> guids) {
        // The list is stored as one comma-joined string. An empty list stores "", which reads back
        // as an empty list, and a GUID containing ',' comes back split in two.
        put("RECENT_LOOK_GUIDS", TextUtils.join(",", guids));
    }

    public static List<String> getRecentSkuGuids() {
        return list("RECENT_SKU_GUIDS");
    }

    public static void setRecentSkuGuids(List<String> guids) {
        put("RECENT_SKU_GUIDS", TextUtils.join(",", guids));
    }

    private static List<String> list(String key) {
        String value = str(key);
        // Example: "a,b,c" gives [a, b, c]; String.split drops trailing empty pieces, so "a,b,"
        // gives [a, b]. The result is a new ArrayList the caller may change without touching
        // storage.
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    public static boolean isSkuListMode() {
        return bool("SKU_LIST_MODE", false);
    }

    public static void setSkuListMode(boolean enabled) {
        put("SKU_LIST_MODE", enabled);
    }

    public static String getSkuListId() {
        return str("SKU_LIST_ID");
    }

    public static void setSkuListId(String id) {
        put("SKU_LIST_ID", id);
    }

    public static boolean isConsoleMode() {
        return bool("CONSOLE_MODE", false);
    }

    public static void setConsoleMode(boolean enabled) {
        put("CONSOLE_MODE", enabled);
    }

    public static void setSkipLanguagePicker(boolean skip) {
        put("SKIP_LANGUAGE_PICKER", skip);
    }

    public static void setPreviewModeFlag(boolean preview) {
        put("PREVIEW_MODE_FLAG", preview);
    }

    /**
     * The live camera benchmark: the preview resolution and CPU/GPU frame rates measured or taken
     * from the cloud, each camera's best setting ("WIDTHxHEIGHT@FPS"), and whether the result was
     * reported.
     */
    public static final class LaunchSettings {

        /**
         * These keys lack the "LF_" prefix, so LaunchFlags.clear() leaves benchmark results in
         * place; only clearAll() removes them.
         */
        private LaunchSettings() {
        }

        public static boolean isBenchmarkDone() {
            return bool("BENCHMARK_DONE", false);
        }

        /** Marks the benchmark done and its result not yet reported. */
        public static void markBenchmarked() {
            // Both flags are written in one edit, so every new benchmark resets the reported
            // state, and shouldReportBenchmark stays true until markBenchmarkReported runs.
            prefs().edit().putBoolean("BENCHMARK_DONE", true).putBoolean("BENCHMARK_REPORTED", false).apply();
        }

        public static boolean shouldReportBenchmark() {
            // An absent BENCHMARK_REPORTED counts as not reported.
            return isBenchmarkDone() && !bool("BENCHMARK_REPORTED", false);
        }

        public static void markBenchmarkReported() {
            put("BENCHMARK_REPORTED", true);
        }

        public static void setBenchmark(Resolution resolution, float cpuFps, float gpuFps) {
            // The resolution goes through setPreviewResolution, so both paths store width and
            // height under the same two keys.
            setPreviewResolution(resolution);
            prefs().edit().putFloat("BENCHMARK_CPU_FPS", cpuFps).putFloat("BENCHMARK_GPU_FPS", gpuFps).apply();
        }

        public static float getCpuFps() {
            // 0 until setBenchmark stores a rate.
            return prefs().getFloat("BENCHMARK_CPU_FPS", 0f);
        }

        public static float getGpuFps() {
            return prefs().getFloat("BENCHMARK_GPU_FPS", 0f);
        }

        public static void setPreviewResolution(Resolution resolution) {
            prefs().edit().putInt("BENCHMARK_WIDTH", resolution.getWidth()).putInt("BENCHMARK_HEIGHT", resolution.getHeight()).apply();
        }

        /** 640x480 until a benchmark stored one. */
        public static Resolution getPreviewResolution() {
            // Width and height fall back to their defaults separately, and a new Resolution is
            // built on each call.
            return new Resolution(prefs().getInt("BENCHMARK_WIDTH", 640), prefs().getInt("BENCHMARK_HEIGHT", 480));
        }

        public static void setBenchmarkSource(String source) {
            put("BENCHMARK_SOURCE", source);
        }

        public static String getBenchmarkSource() {
            return str("BENCHMARK_SOURCE");
        }

        /** The deep link source a push notification launched the app with. */
        public static String getPushSource() {
            return str("PUSH_SOURCE");
        }

        public static void setPushSource(String source) {
            put("PUSH_SOURCE", source);
        }

        public static void setFrontCameraSetting(String setting) {
            put("BENCHMARK_FRONT_SETTING", setting);
        }

        public static void setBackCameraSetting(String setting) {
            put("BENCHMARK_BACK_SETTING", setting);
        }

        public static float getFrontCameraScore() {
            // An absent setting reads as "", which scoreOf turns into 0.
            return scoreOf(str("BENCHMARK_FRONT_SETTING"));
        }

        public static float getBackCameraScore() {
            return scoreOf(str("BENCHMARK_BACK_SETTING"));
        }

        /** The frame rate after '@' of a camera setting; 0 when there is none. */
        private static float scoreOf(String setting) {
            try {
                // Example: "1280x720@30" has '@' at index 8, so "30" is parsed to 30.0. Without
                // '@', indexOf gives -1 and the whole string is parsed, so "1280x720" yields 0
                // while a bare "24" yields 24.
                return Float.parseFloat(setting.substring(setting.indexOf('@') + 1));
            } catch (NumberFormatException e) {
                return 0f;
            }
        }
    }

    /**
     * Consultation (in-store brand) mode: the brand setting, its pages and files, activation,
     * trial and expiry times, and the languages chosen for it.
     */
    public static final class LaunchFlags {

        /**
         * Every key in this class starts with "LF_", including those built by setPageUrl; clear()
         * depends on that prefix, so a key added without it would survive clear().
         */
        private LaunchFlags() {
        }

        public static void clear() {
            SharedPreferences.Editor editor = prefs().edit();
            // Removals are gathered on one editor from the current key set and applied once. This
            // also removes LF_BRAND_SETTING, so isConsultationMode is false afterwards, while
            // LaunchSettings and top-level keys stay.
            for (String key : prefs().getAll().keySet()) {
                if (key.startsWith("LF_")) {
                    editor.remove(key);
                }
            }
            editor.apply();
        }

        /** Consultation mode is on while a brand setting is stored. */
        public static boolean isConsultationMode() {
            // Only presence is checked, so a stored setting that fails to parse still counts as
            // consultation mode even though getBrandSettingJson returns null.
            return prefs().contains("LF_BRAND_SETTING");
        }

        public static void setBrandSetting(JSONObject setting) {
            if (setting == null) {
                // Passing null is how consultation mode is left.
                remove("LF_BRAND_SETTING");
            } else {
                // The setting is stored as JSON text and parsed again on every read, so later
                // changes to the passed object are not seen here.
                put("LF_BRAND_SETTING", setting.toString());
            }
        }

        public static JSONObject getBrandSettingJson() {
            // The null default, unlike str(), tells an absent setting apart from a stored one.
            String json = prefs().getString("LF_BRAND_SETTING", null);
            try {
                // Returns a new object per call; null covers both absent and unparsable text.
                return json == null ? null : new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
        }

        public static String getBrandId() {
            JSONObject setting = getBrandSettingJson();
            // optString gives "" when the field is missing, so "" means either no setting or no
            // brandId in it.
            return setting == null ? "" : setting.optString("brandId");
        }

        public static boolean hasBrandId() {
            return !TextUtils.isEmpty(getBrandId());
        }

        public static String getDefaultBrandId() {
            JSONObject setting = getBrandSettingJson();
            return setting == null ? "" : setting.optString("defaultBrandId");
        }

        public static boolean isActivated() {
            return bool("LF_ACTIVATED", false);
        }

        public static void setActivated(boolean activated) {
            put("LF_ACTIVATED", activated);
        }

        public static void setActivationDone() {
            put("LF_ACTIVATION_DONE", true);
        }

        public static void setBlockingActivation(boolean blocking) {
            put("LF_BLOCKING_ACTIVATION", blocking);
        }

        public static long getActivatedTime() {
            return num("LF_ACTIVATED_TIME", 0L);
        }

        public static void setActivatedTime(long time) {
            put("LF_ACTIVATED_TIME", time);
        }

        /** The brand's expiry time; 0 means none. */
        public static long getExpiredTime() {
            // Stored under LF_EXPIRED_DATE by setExpiredDate.
            return num("LF_EXPIRED_DATE", 0L);
        }

        public static void setExpiredDate(long date) {
            put("LF_EXPIRED_DATE", date);
        }

        /** End of the trial period; 0 means no trial. */
        public static long getTrialExpiredTime() {
            // Stored under LF_VALID_UNTIL by setValidUntil.
            return num("LF_VALID_UNTIL", 0L);
        }

        public static void setValidUntil(long time) {
            put("LF_VALID_UNTIL", time);
        }

        public static boolean isTrialDialogShown() {
            return bool("LF_TRIAL_DIALOG_SHOWN", false);
        }

        public static void setTrialDialogShown() {
            put("LF_TRIAL_DIALOG_SHOWN", true);
        }

        public static boolean isPreviewMode() {
            return bool("LF_PREVIEW_MODE", false);
        }

        public static void setPreviewMode(boolean preview) {
            put("LF_PREVIEW_MODE", preview);
        }

        public static void clearPreviewFlag() {
            // The key is removed rather than set to false; isPreviewMode reads false either way.
            remove("LF_PREVIEW_MODE");
        }

        public static boolean isFromDeepLink() {
            return bool("LF_FROM_DEEP_LINK", false);
        }

        public static void setFromDeepLink(boolean fromDeepLink) {
            put("LF_FROM_DEEP_LINK", fromDeepLink);
        }

        public static boolean isDeeplinkFlagSet() {
            // Tells a stored false apart from never set; clearDeeplinkFlag returns the flag to
            // unset.
            return prefs().contains("LF_FROM_DEEP_LINK");
        }

        public static void clearDeeplinkFlag() {
            remove("LF_FROM_DEEP_LINK");
        }

        public static String getLastVersion() {
            return str("LF_LAST_VERSION");
        }

        public static void setLastVersion(String version) {
            put("LF_LAST_VERSION", version);
        }

        /** Marks a content update as running: the last download counts as failed until it ends. */
        public static void markUpdateStarted() {
            // false is written rather than the key removed, because isUpdating needs the key
            // present.
            put("LF_LAST_DOWNLOAD_OK", false);
        }

        public static void markDownloadComplete() {
            put("LF_LAST_DOWNLOAD_OK", true);
        }

        public static Boolean getLastDownloadStatus() {
            // An absent key reads as false, so before any update this is false and isSkuCacheReady
            // stays false.
            return bool("LF_LAST_DOWNLOAD_OK", false);
        }

        public static boolean isDownloadFinished() {
            return bool("LF_DOWNLOAD_FINISHED", false);
        }

        public static void markDownloadFinished() {
            put("LF_DOWNLOAD_FINISHED", true);
        }

        /** A content update started and has not completed yet. */
        public static boolean isUpdating() {
            // Three states: absent means no update ever started, false means started and not
            // completed, and true means completed. Example: if the app dies after
            // markUpdateStarted, the next launch still reports updating.
            return prefs().contains("LF_LAST_DOWNLOAD_OK") && !getLastDownloadStatus();
        }

        /** The SKU cache is usable once a download finished and the last update ended well. */
        public static boolean isSkuCacheReady() {
            // markDownloadFinished only writes true, so after one finished download, readiness
            // follows LF_LAST_DOWNLOAD_OK. A new markUpdateStarted makes it false until
            // markDownloadComplete runs.
            return isDownloadFinished() && getLastDownloadStatus();
        }

        public static String getBrandName() {
            return str("LF_BRAND_NAME");
        }

        public static void setBrandName(String value) {
            put("LF_BRAND_NAME", value);
        }

        public static String getStoreName() {
            return str("LF_STORE_NAME");
        }

        public static void setStoreName(String value) {
            put("LF_STORE_NAME", value);
        }

        public static String getCounterName() {
            return str("LF_COUNTER_NAME");
        }

        public static void setCounterName(String value) {
            put("LF_COUNTER_NAME", value);
        }

        public static String getBrandLogo() {
            return str("LF_BRAND_LOGO");
        }

        public static void setBrandLogo(String value) {
            put("LF_BRAND_LOGO", value);
        }

        public static String getCountryCode() {
            return str("LF_COUNTRY_CODE");
        }

        public static void setCountryCode(String value) {
            put("LF_COUNTRY_CODE", value);
        }

        public static String getLanguageCode() {
            return str("LF_LANGUAGE_CODE");
        }

        public static void setLanguageCode(String value) {
            put("LF_LANGUAGE_CODE", value);
        }

        public static String getSelectedLanguage() {
            return str("LF_SELECTED_LANGUAGE");
        }

        public static void setSelectedLanguage(String language) {
            put("LF_SELECTED_LANGUAGE", language);
        }

        public static void setContentLanguage(String language) {
            put("LF_CONTENT_LANGUAGE", language);
        }

        /** The language of the brand's content: the chosen one, else the brand's own. */
        public static String getLanguage() {
            String language = str("LF_CONTENT_LANGUAGE");
            // Example: content language "" and language code "fr" give "fr"; content language "en"
            // gives "en". Both keys carry "LF_", so clear() drops them together.
            return language.isEmpty() ? getLanguageCode() : language;
        }

        public static String getRecommendation() {
            return str("LF_RECOMMENDATION");
        }

        public static void setRecommendation(String data) {
            put("LF_RECOMMENDATION", data);
        }

        public static String getRecommendId() {
            try {
                // Returns "" for no stored recommendation, text that is not valid JSON, or a reply
                // without a recommendId field.
                return getRecommendation().isEmpty() ? "" : new JSONObject(getRecommendation()).optString("recommendId");
            } catch (JSONException e) {
                return "";
            }
        }

        public static String getShareTargetId() {
            JSONObject setting = getBrandSettingJson();
            // Read from the brand setting JSON, not from a key of its own, so it is "" whenever
            // getBrandSettingJson returns null.
            return setting == null ? "" : setting.optString("shareTargetId");
        }

        public static String getCustomerLogoJson() {
            return str("LF_CUSTOMER_LOGO");
        }

        public static void setCustomerLogoJson(String json) {
            put("LF_CUSTOMER_LOGO", json);
        }

        public static String getSkuSeriesLogoJson() {
            return str("LF_SKU_SERIES_LOGO");
        }

        public static void setSkuSeriesLogoJson(String json) {
            put("LF_SKU_SERIES_LOGO", json);
        }

        public static String getCustomerLogoParam() {
            // The brand ID serves as the logo parameter, so it is "" outside consultation mode.
            return getBrandId();
        }

        public static String getBrandWatermarkPath() {
            return str("LF_BRAND_WATERMARK");
        }

        public static void setBrandWatermarkPath(String path) {
            put("LF_BRAND_WATERMARK", path);
        }

        public static Uri brandWatermarkUri() {
            String path = getBrandWatermarkPath();
            // An empty path maps to null rather than an empty Uri; any other text goes to
            // Uri.parse unchecked.
            return path.isEmpty() ? null : Uri.parse(path);
        }

        public static String getCoBrandingLogoPath() {
            return str("LF_CO_BRANDING_LOGO");
        }

        public static void setCoBrandingLogoPath(String path) {
            put("LF_CO_BRANDING_LOGO", path);
        }

        public static String getConsultationFilterPath() {
            return str("LF_FILTER_PATH");
        }

        public static void setConsultationFilterPath(String path) {
            put("LF_FILTER_PATH", path);
        }

        public static void clearConsultationFilterPath() {
            // After removal the getter reads "" again.
            remove("LF_FILTER_PATH");
        }

        public static String getPageUrl(String pageUrl) {
            // The key is "LF_PAGE_" plus the page name, so "QR_CODE" is kept under
            // "LF_PAGE_QR_CODE"; the prefix keeps every page entry inside clear().
            return str("LF_PAGE_" + pageUrl);
        }

        public static void setPageUrl(String pageUrl, String pageUri) {
            put("LF_PAGE_" + pageUrl, pageUri);
        }

        public static void clearPageUrl(String pageUrl) {
            remove("LF_PAGE_" + pageUrl);
        }

        public static String getQrCodeUrl() {
            // The QR, share, ibon, expired-brand and virtual try-on helpers each fix one page name
            // for getPageUrl, setPageUrl and clearPageUrl.
            return getPageUrl("QR_CODE");
        }

        public static void setQrCodeUrl(String uri) {
            setPageUrl("QR_CODE", uri);
        }

        public static void clearQrCodeUrl() {
            clearPageUrl("QR_CODE");
        }

        public static String getSharePageUrl() {
            return getPageUrl("SHARE");
        }

        public static void setSharePageUrl(String uri) {
            setPageUrl("SHARE", uri);
        }

        public static void clearSharePageUrl() {
            clearPageUrl("SHARE");
        }

        public static String getIbonPageUrl() {
            return getPageUrl("IBON");
        }

        public static void setIbonPageUrl(String uri) {
            setPageUrl("IBON", uri);
        }

        public static void clearIbonPageUrl() {
            clearPageUrl("IBON");
        }

        public static String getExpiredBrandPageUrl() {
            return getPageUrl("EXPIRED_BRAND");
        }

        public static void setExpiredBrandPageUrl(String uri) {
            setPageUrl("EXPIRED_BRAND", uri);
        }

        public static void clearExpiredBrandPageUrl() {
            clearPageUrl("EXPIRED_BRAND");
        }

        public static String getVirtualTryonPageUrl() {
            return getPageUrl("VIRTUAL_TRYON");
        }

        public static void setVirtualTryonPageUrl(String uri) {
            setPageUrl("VIRTUAL_TRYON", uri);
        }

        public static void clearVirtualTryonPageUrl() {
            clearPageUrl("VIRTUAL_TRYON");
        }
    }

    /** Stored results and switches read outside the launch flow. */
    public static final class Prefs {
        /**
         * Both values come from keys owned by other accessors of this class, so writes there show
         * up here at once.
         */
        private Prefs() {
        }

        /** The last AI recommendation reply (JSON; "" when none). */
        public static String getAiRecommendResult() {
            // LF_RECOMMENDATION carries the "LF_" prefix, so LaunchFlags.clear() empties this too.
            return LaunchFlags.getRecommendation();
        }

        /** The session location may be reported once the user granted it. */
        public static boolean isLocationReportEnabled() {
            // Reads the same key setLocationGranted writes; unlike isGpsTagEnabled it ignores
            // GPS_ENABLED.
            return bool("LOCATION_GRANTED", false);
        }
    }
}
