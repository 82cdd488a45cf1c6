/*
 * Reads and writes typed values in one private SharedPreferences store through static helpers.
 * Every public accessor goes through the get/put helpers, which look up the store again via
 * prefs() on each call and save with apply(), so a new value is visible in memory at once and
 * reaches disk later. Lists are kept as one comma-joined string (getList/putList). Per-item values
 * use keys with a suffix such as a category id, a user id or an enum name. Defaults are supplied
 * at each read, so a missing key yields that default.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.abtest.ABTestController;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.PhotoQuality;
import com.pf.common.AppContext;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's main preference store: user settings, hints and red dots already shown, cached
 * server versions and the launcher banner state. {@link #clearAll()} wipes it.
 */
public final class PreferenceHelper {

    /**
     * Name of this store's file; ExtraPreferenceHelper uses other names, so clearAll here leaves
     * those stores untouched.
     */
    private static final String NAME = "YMKPreference";

    private PreferenceHelper() {
    }

    /**
     * Looks the store up from the application context on each call; Android returns the same
     * instance for the same name, so edits from every caller share one in-memory map.
     */
    static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes every key with an asynchronous apply(): reads right after see the empty store while
     * the disk write finishes later, and each getter then returns its default, so isFirstLaunch is
     * true again.
     */
    public static void clearAll() {
        prefs().edit().clear().apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        // Each put opens its own editor and applies it alone, so several puts in a row are
        // separate writes rather than one batch.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** The live camera's last category tab, by name. */
    public static void setLastLiveCategory(Enum<?> category) {
        // Stores only the enum constant's name, so a renamed constant leaves its old name in the
        // store.
        putString("LAST_LIVE_CATEGORY", category.name());
    }

    public static void increaseInt(String key, int def) {
        // Reads, then writes one more, or def + 1 when the key is absent: with def 0 and no key, 1
        // is stored.
        putInt(key, getInt(key, def) + 1);
    }

    public static long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float def) {
        return prefs().getFloat(key, def);
    }

    public static void putFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    private static void remove(String key) {
        // Deletes the key outright, so later reads fall back to the caller's default rather than
        // to a stored value.
        prefs().edit().remove(key).apply();
    }

    private static List<String> getList(String key) {
        // An absent or empty value gives an empty list; otherwise the text is split on commas, so
        // "a,b,c" becomes [a, b, c]. Each call returns a fresh ArrayList that the caller may
        // change.
        String value = getString(key, "");
        return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",")));
    }

    private static void putList(String key, Collection<String> values) {
        // Joins in the collection's iteration order with commas, the inverse of getList; an empty
        // collection is read back by getList as an empty list.
        putString(key, TextUtils.join(",", values));
    }

    // First launch, launch time, version

    public static boolean isFirstLaunch() {
        // Defaults to true, so a new install, or the store after clearAll, reports a first launch
        // until setFirstLaunchDone runs.
        return getBoolean("FIRST_LAUNCH", true);
    }

    public static void setFirstLaunchDone() {
        putBoolean("FIRST_LAUNCH", false);
    }

    public static void setLastLaunchTime() {
        // Stores epoch milliseconds as a decimal string, so getLastLaunchTime returns text, and ""
        // before the first call.
        putString("LAST_LAUNCH_TIME", Long.toString(System.currentTimeMillis()));
    }

    public static String getLastLaunchTime() {
        return getString("LAST_LAUNCH_TIME", "");
    }

    public static int getLastVersionCode(int def) {
        return getInt("LAST_VERSION_CODE", def);
    }

    public static void setLastVersionCode(int versionCode) {
        putInt("LAST_VERSION_CODE", versionCode);
    }

    public static String getEnvironmentKey(String def) {
        return getString("ENVIRONMENT_KEY", def);
    }

    public static void setEnvironmentKey(String key) {
        putString("ENVIRONMENT_KEY", key);
    }

    // Photo and camera settings

    public static PhotoQuality getPhotoQuality() {
        try {
            // A stored name that matches no constant makes valueOf throw, which falls back to
            // HIGH, the same result as when nothing is stored.
            return PhotoQuality.valueOf(getString("PHOTO_QUALITY", PhotoQuality.HIGH.name()));
        } catch (IllegalArgumentException e) {
            return PhotoQuality.HIGH;
        }
    }

    public static void setPhotoQuality(PhotoQuality quality) {
        putString("PHOTO_QUALITY", quality.name());
    }

    /** The skin care intro A/B group this device is in; UNDEFINED until one is stored. */
    public static ABTestController.ABTestSkinCareIntro getSkinCareIntroGroup() {
        try {
            // As with photo quality, a stored name that matches no constant falls back to
            // UNDEFINED.
            return ABTestController.ABTestSkinCareIntro.valueOf(getString("SKIN_CARE_INTRO_GROUP", ABTestController.ABTestSkinCareIntro.UNDEFINED.name()));
        } catch (IllegalArgumentException e) {
            return ABTestController.ABTestSkinCareIntro.UNDEFINED;
        }
    }

    public static String getPqInfo() {
        // Reads the same PHOTO_QUALITY key as getPhotoQuality but raw, giving "" instead of HIGH
        // when nothing is stored.
        return getString("PHOTO_QUALITY", "");
    }

    public static boolean isWatermarkEnabled() {
        // The index defaults to -1, so the watermark counts as off until an index of 0 or more is
        // stored; storing -1 turns it off again.
        return getWatermarkIndex() >= 0;
    }

    public static boolean isWatermarkSet() {
        // True once any index, even -1, has been stored, which tells a stored choice apart from
        // the default.
        return prefs().contains("WATERMARK_INDEX");
    }

    public static int getWatermarkIndex() {
        return getInt("WATERMARK_INDEX", -1);
    }

    public static void setWatermarkIndex(int index) {
        putInt("WATERMARK_INDEX", index);
    }

    public static boolean isCameraFacingBack() {
        return getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
    }

    public static void setCameraFacingBack(boolean back) {
        putBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", back);
    }

    public static boolean isBackCameraPreferred() {
        return getBoolean("BACK_CAMERA_PREFERRED", false);
    }

    public static void setBackCameraPreferred(boolean back) {
        putBoolean("BACK_CAMERA_PREFERRED", back);
    }

    public static String getFlashMode() {
        // Defaults to "off"; whatever string is given is stored as is.
        return getString("FLASH_MODE", "off");
    }

    public static void setFlashMode(String mode) {
        putString("FLASH_MODE", mode);
    }

    public static int getTimerDelay() {
        return getInt("TIMER_DELAY", 0);
    }

    public static boolean isBeautyEnabled() {
        return getBoolean("BEAUTY_ENABLED", true);
    }

    public static int getBeautyLevel() {
        // Beauty starts on at level 50 until other values are stored.
        return getInt("BEAUTY_LEVEL", 50);
    }

    public static boolean isFaceEnabled() {
        return getBoolean("FACE_ENABLED", true);
    }

    public static boolean isFocusHintEnabled() {
        return getBoolean("FOCUS_HINT_ENABLED", false);
    }

    public static boolean isShutterSoundEnabled() {
        return getBoolean("SHUTTER_SOUND_ENABLED", true);
    }

    public static boolean isGpuHintEnabled() {
        return getBoolean("GPU_HINT_ENABLED", false);
    }

    public static int getFaceReshaperIntensity() {
        return getInt("FACE_RESHAPER_INTENSITY", 0);
    }

    public static int getEyeEnlargerIntensity() {
        return getInt("EYE_ENLARGER_INTENSITY", 0);
    }

    public static boolean hasIntensityOverride() {
        // Tells whether an override was ever stored, since getIntensityOverride alone cannot tell
        // a stored 0 from the default 0.
        return prefs().contains("INTENSITY_OVERRIDE");
    }

    public static int getIntensityOverride() {
        return getInt("INTENSITY_OVERRIDE", 0);
    }

    public static boolean isSoundWarningShown() {
        return getBoolean("SOUND_WARNING_SHOWN", false);
    }

    public static void setSoundWarningShown(boolean shown) {
        putBoolean("SOUND_WARNING_SHOWN", shown);
    }

    public static boolean isAcneTutorialShown() {
        return getBoolean("ACNE_TUTORIAL_SHOWN", false);
    }

    public static void setAcneTutorialShown(boolean shown) {
        putBoolean("ACNE_TUTORIAL_SHOWN", shown);
    }

    public static void setAiCamFirstTime(boolean firstTime) {
        putBoolean("AI_CAM_FIRST_TIME", firstTime);
    }

    public static void setHairCamLaunched(boolean launched) {
        putBoolean("HAIR_CAM_LAUNCHED", launched);
    }

    public static boolean isNoCameraHintShown() {
        return getBoolean("NO_CAMERA_HINT_SHOWN", false);
    }

    public static void setNoCameraHintShown(boolean shown) {
        putBoolean("NO_CAMERA_HINT_SHOWN", shown);
    }

    // Notifications

    public static boolean isPushNotificationEnabled() {
        return getBoolean("PUSH_NOTIFICATION_ENABLED", true);
    }

    public static void setPushNotificationEnabled(boolean enabled) {
        putBoolean("PUSH_NOTIFICATION_ENABLED", enabled);
    }

    public static boolean isNotificationEnabled() {
        // Both this and isNotificationDisabled read the one PUSH_NOTIFICATION_ENABLED flag, so
        // they are always each other's negation and default to enabled.
        return isPushNotificationEnabled();
    }

    public static boolean isNotificationDisabled() {
        return !isPushNotificationEnabled();
    }

    public static long getNoticeTimestamp(long def) {
        return getLong("NOTICE_TIMESTAMP", def);
    }

    public static void setNoticeTimestamp(long timestamp) {
        putLong("NOTICE_TIMESTAMP", timestamp);
    }

    // Rate us and upgrade prompts

    public static boolean shouldDisplayRateUs() {
        // True only when the user has neither rated nor seen the prompt and at least five launches
        // were counted: with a count of 4 it is false, the fifth increaseRateUsLaunchCount makes
        // it true, and setRateUsShown keeps it false from then on.
        return !getBoolean("HAS_RATE_THIS_APP", false) && !getBoolean("RATE_US_SHOWN", false)
                && getInt("RATE_US_LAUNCH_COUNT", 0) >= 5;
    }

    public static void resetRateUsCounter() {
        // Removes only the count, so it reads 0 again; the rated and shown flags stay as they are.
        remove("RATE_US_LAUNCH_COUNT");
    }

    public static void setRateUsLaunchCount(int count) {
        putInt("RATE_US_LAUNCH_COUNT", count);
    }

    /** Counts one launch of the app towards the rate-us prompt. */
    public static void increaseRateUsLaunchCount() {
        putInt("RATE_US_LAUNCH_COUNT", getInt("RATE_US_LAUNCH_COUNT", 0) + 1);
    }

    public static void setRateUsShown() {
        putBoolean("RATE_US_SHOWN", true);
    }

    public static long getUpgradeNoticeCount() {
        return getLong("UPGRADE_NOTICE_COUNT", 0L);
    }

    public static void increaseUpgradeNoticeCount() {
        // Adds one to the stored count, starting from 0 when absent.
        putLong("UPGRADE_NOTICE_COUNT", getUpgradeNoticeCount() + 1);
    }

    public static long getLastUpgradeNoticeTime() {
        return getLong("LAST_UPGRADE_NOTICE_TIME", 0L);
    }

    public static void setLastUpgradeNoticeTime(long time) {
        putLong("LAST_UPGRADE_NOTICE_TIME", time);
    }

    // Red dots and hints in the panels

    public static boolean isPremiumTabClicked() {
        return getBoolean("PREMIUM_TAB_CLICKED", false);
    }

    public static void setPremiumTabClicked(boolean clicked) {
        putBoolean("PREMIUM_TAB_CLICKED", clicked);
    }

    public static boolean isPremiumTabVisited() {
        return getBoolean("PREMIUM_TAB_VISITED", false);
    }

    public static void setPremiumTabVisited(boolean visited) {
        putBoolean("PREMIUM_TAB_VISITED", visited);
    }

    public static boolean hasSeenPremiumCollections() {
        return isPremiumTabVisited();
    }

    public static boolean hasNewFavoriteLook() {
        // Either flag is enough; each one is cleared on its own by its setter.
        return getBoolean("HAS_NEW_FAVORITE_LOOK", false) || getBoolean("HAS_NEW_MY_LOOK", false);
    }

    public static void setHasNewFavoriteLook(boolean value) {
        putBoolean("HAS_NEW_FAVORITE_LOOK", value);
    }

    public static void setHasNewMyLook(boolean value) {
        putBoolean("HAS_NEW_MY_LOOK", value);
    }

    public static void setMyLooksMoreClicked() {
        putBoolean("MY_LOOKS_MORE_CLICKED", true);
    }

    public static void setFavoriteRedDot(boolean value) {
        putBoolean("FAVORITE_RED_DOT", value);
    }

    public static void setLiveLookRedDot(boolean value) {
        putBoolean("LIVE_LOOK_RED_DOT", value);
    }

    public static boolean isFavoriteRedDotPending() {
        return getBoolean("FAVORITE_RED_DOT_PENDING", false);
    }

    public static void setFavoriteRedDotPending(boolean pending) {
        putBoolean("FAVORITE_RED_DOT_PENDING", pending);
    }

    public static void setFavoriteRedDotShown(boolean shown) {
        putBoolean("FAVORITE_RED_DOT_SHOWN", shown);
    }

    public static boolean isEyebrowRedDotDismissed() {
        return getBoolean("EYEBROW_RED_DOT_DISMISSED", false);
    }

    public static void setEyebrowRedDotDismissed() {
        putBoolean("EYEBROW_RED_DOT_DISMISSED", true);
    }

    public static boolean isLipstickCategoryClicked() {
        return getBoolean("LIPSTICK_CATEGORY_CLICKED", false);
    }

    public static void setLipstickCategoryClicked(boolean clicked) {
        putBoolean("LIPSTICK_CATEGORY_CLICKED", clicked);
    }

    public static long getLipstickCategoryHintCount() {
        return getLong("LIPSTICK_CATEGORY_HINT_COUNT", 0L);
    }

    public static void increaseLipstickCategoryHintCount() {
        putLong("LIPSTICK_CATEGORY_HINT_COUNT", getLipstickCategoryHintCount() + 1);
    }

    public static boolean isLiveBrandIconClicked(BeautyMode mode) {
        // The key carries the mode's enum name after the LIVE_BRAND_ICON_CLICKED_ prefix, so each
        // beauty mode keeps its own flag.
        return getBoolean("LIVE_BRAND_ICON_CLICKED_" + mode.name(), false);
    }

    public static void setLiveBrandIconClicked(boolean clicked) {
        putBoolean("LIVE_BRAND_ICON_CLICKED", clicked);
    }

    public static void setLiveBrandIconClicked(BeautyMode mode, boolean clicked) {
        putBoolean("LIVE_BRAND_ICON_CLICKED_" + mode.name(), clicked);
    }

    public static void removeFavoriteLookRecord(String guid) {
        // Deletes the per-look key built from the guid; nothing changes if it was never stored.
        remove("FAVORITE_LOOK_" + guid);
    }

    // Brand and consultation traces kept in this store

    public static boolean isCMDeviceStatusCorrect() {
        return getBoolean("CM_DEVICE_STATUS_CORRECT", true);
    }

    public static void setCMDeviceStatusCorrect(boolean correct) {
        putBoolean("CM_DEVICE_STATUS_CORRECT", correct);
    }

    public static long getLastBrandClickTime() {
        return getLong("LAST_BRAND_CLICK_TIME", 0L);
    }

    public static void setLastBrandClickTime(long time) {
        putLong("LAST_BRAND_CLICK_TIME", time);
    }

    public static boolean isRemindPromptShown() {
        return getBoolean("REMIND_PROMPT_SHOWN", false);
    }

    public static void setRemindPromptShown(boolean shown) {
        putBoolean("REMIND_PROMPT_SHOWN", shown);
    }

    public static boolean hasRecentCallBadge(long userId) {
        // Badges and counts below are keyed per user id, so users on one device keep separate
        // values.
        return getBoolean("RECENT_CALL_BADGE_" + userId, false);
    }

    public static void setRecentCallBadge(long userId, boolean badge) {
        putBoolean("RECENT_CALL_BADGE_" + userId, badge);
    }

    public static int getConsultationEnterTimes(long userId) {
        return getInt("CONSULTATION_ENTER_TIMES_" + userId, 0);
    }

    public static void increaseConsultationEnterTimes(long userId) {
        // Starts from 0 for an unseen user id, so the first call stores 1.
        increaseInt("CONSULTATION_ENTER_TIMES_" + userId, 0);
    }

    public static String getCustomerLogoParam() {
        return getString("CUSTOMER_LOGO_PARAM", "");
    }

    public static String getCustomerData() {
        return getString("CUSTOMER_DATA", "");
    }

    public static void setCustomerData(String json) {
        putString("CUSTOMER_DATA", json);
    }

    public static String getSkuSeriesLocalPaths() {
        return getString("SKU_SERIES_LOCAL_PATHS", "");
    }

    public static void setSkuSeriesLocalPaths(String json) {
        putString("SKU_SERIES_LOCAL_PATHS", json);
    }

    public static String getSkuSeriesImageUrls() {
        return getString("SKU_SERIES_IMAGE_URLS", "");
    }

    public static void setFlag(boolean flag) {
        putBoolean("EXCLUSIVE_MODE_FLAG", flag);
    }

    public static String getIbonUrl() {
        return getString("IBON_URL", "");
    }

    public static void removeIbonHtmlPackUrl() {
        remove("IBON_URL");
    }

    public static void setShareInfo(String info) {
        putString("SHARE_INFO", info);
    }

    public static String getCachedAccountId() {
        return getString("CACHED_ACCOUNT_ID", "");
    }

    public static void setCachedAccountId(String id) {
        putString("CACHED_ACCOUNT_ID", id);
    }

    // Result page actions shown again on the launcher

    public static void setTargetAction(String action) {
        putString("RESULT_TARGET_ACTION", action);
    }

    public static String getTargetAction() {
        return getString("RESULT_TARGET_ACTION", "");
    }

    public static void setFeatureRoomActions(List<String> actions) {
        // Stored comma-joined, so an action containing a comma would come back from
        // getFeatureRoomActions as two entries.
        putList("RESULT_FEATURE_ROOM_ACTIONS", actions);
    }

    public static List<String> getFeatureRoomActions() {
        return getList("RESULT_FEATURE_ROOM_ACTIONS");
    }

    public static void setThumbnailKey(String key) {
        putString("RESULT_THUMBNAIL_KEY", key);
    }

    public static String getThumbnailKey() {
        return getString("RESULT_THUMBNAIL_KEY", "");
    }

    // Server content versions and caches

    public static float getTemplateVersion(float def) {
        // Kept as a float; the caller chooses what a first run reads.
        return getFloat("TEMPLATE_VERSION", def);
    }

    public static void setTemplateVersion(float version) {
        putFloat("TEMPLATE_VERSION", version);
    }

    public static String getProductInfoVersion() {
        return getString("PRODUCT_INFO_VERSION", "");
    }

    public static void setProductInfoVersion(String version) {
        putString("PRODUCT_INFO_VERSION", version);
    }

    public static void setProductInfoContent(String content) {
        putString("PRODUCT_INFO_CONTENT", content);
    }

    public static float getCollageTemplateVersion() {
        return getFloat("COLLAGE_TEMPLATE_VERSION", 0f);
    }

    public static String getInitDomainResponse() {
        // Defaults to an empty JSON object, so a parser gets valid JSON before any response is
        // cached.
        return getString("INIT_DOMAIN_RESPONSE", "{}");
    }

    public static void setInitDomainResponse(String json) {
        putString("INIT_DOMAIN_RESPONSE", json);
    }

    public static Set<String> getSkuPreferences() {
        // Copies the stored set, since Android's getStringSet result must not be changed; the copy
        // may be changed freely and keeps no order.
        return new HashSet<>(prefs().getStringSet("SKU_PREFERENCES", new HashSet<String>()));
    }

    public static void setSkuPreferences(Collection<String> guids) {
        // Copies into a new HashSet, so repeated guids collapse into one and later changes to the
        // caller's collection do not reach the stored value.
        prefs().edit().putStringSet("SKU_PREFERENCES", new HashSet<>(guids)).apply();
    }

    public static List<String> getInplacePromoteCollections() {
        return getList("INPLACE_PROMOTE_COLLECTIONS");
    }

    public static void removeCollectionGuid(String guid) {
        List<String> guids = getInplacePromoteCollections();
        // Writes back only when the guid was present; List.remove drops only its first occurrence.
        if (guids.remove(guid)) {
            putList("INPLACE_PROMOTE_COLLECTIONS", guids);
        }
    }

    public static void setPurchasedCollections(List<String> guids) {
        putList("PURCHASED_COLLECTIONS", guids);
    }

    public static void setCollectionMetadata(String json) {
        putString("COLLECTION_METADATA", json);
    }

    public static long getFilmTotalCount(long categoryId, long def) {
        // One count per category id: category 7 uses the key FILM_TOTAL_COUNT_7, the same key that
        // removeBeautyFilmTotalCount deletes.
        return getLong("FILM_TOTAL_COUNT_" + categoryId, def);
    }

    public static void setFilmTotalCount(long categoryId, long count) {
        putLong("FILM_TOTAL_COUNT_" + categoryId, count);
    }

    public static void removeBeautyFilmTotalCount(long categoryId) {
        remove("FILM_TOTAL_COUNT_" + categoryId);
    }

    public static long getFilmCategoryVersion(String categoryId, long def) {
        // Keyed by the category id as a string, separate from the numeric-id count keys above.
        return getLong("FILM_CATEGORY_VERSION_" + categoryId, def);
    }

    public static void setFilmCategoryVersion(String categoryId, long version) {
        putLong("FILM_CATEGORY_VERSION_" + categoryId, version);
    }

    public static void removeBeautyCategoryLastModified(String categoryId) {
        remove("BEAUTY_CATEGORY_LAST_MODIFIED_" + categoryId);
    }

    // Launcher banners and ad units

    public static boolean isRacingMode() {
        return getBoolean("RACING_MODE", false);
    }

    public static void setRacingMode(boolean racing) {
        putBoolean("RACING_MODE", racing);
    }

    public static List<String> getShownBannerIds() {
        return getList("SHOWN_BANNER_IDS");
    }

    public static void addShownBannerIds(String[] ids) {
        // A LinkedHashSet keeps first-seen order and drops repeats: stored "a,b" plus ids b and c
        // becomes "a,b,c".
        Set<String> shown = new LinkedHashSet<>(getShownBannerIds());
        shown.addAll(Arrays.asList(ids));
        putList("SHOWN_BANNER_IDS", shown);
    }

    public static void clearShownBannerIds() {
        remove("SHOWN_BANNER_IDS");
    }

    public static String getLauncherBannerLastSeenId() {
        List<String> shown = getShownBannerIds();
        // The last id in stored order, or "" when none is stored; an id added again keeps its
        // earlier position, so it is not moved to the end.
        return shown.isEmpty() ? "" : shown.get(shown.size() - 1);
    }

    public static void resetLauncherBanner() {
        // Clears the shown banner list and racing mode together, so banner rotation starts over.
        clearShownBannerIds();
        setRacingMode(false);
    }

    public static int getAdUnitShowCount(String adUnit) {
        return getInt("AD_UNIT_COUNT_" + adUnit, 0);
    }

    public static void resetAdUnit(String adUnit) {
        // Removes the count, so getAdUnitShowCount reads 0 again.
        remove("AD_UNIT_COUNT_" + adUnit);
    }

    // Export in progress

    public static void beginExport() {
        // Set true here and false by endExport; if endExport never runs, the store keeps true.
        putBoolean("EXPORTING", true);
    }

    public static void endExport() {
        putBoolean("EXPORTING", false);
    }

    /** The collage templates (ids) the ibon print page offers. */
    public static List<String> getCollageSetting() {
        return getList("COLLAGE_SETTING");
    }

    public static void setCollageSetting(Collection<String> collageIds) {
        putList("COLLAGE_SETTING", collageIds);
    }

    /** The latest notice version the server listed. */
    public static void saveNoticeInfo(long latestVersion) {
        // Stored as a decimal string and parsed back by getNoticeInfo, which reads 0 when nothing
        // is stored.
        putString("NOTICE_LATEST_VERSION", Long.toString(latestVersion));
    }

    public static long getNoticeInfo() {
        return Long.parseLong(getString("NOTICE_LATEST_VERSION", "0"));
    }

    /** The live preview's settings ("LivePreviewSetting") and options ("LivePreviewOption"); on unless turned off. */
    public static LiveMakeupCtrl.Settings getLivePreviewSetting() {
        return livePreview("LivePreviewSetting");
    }

    public static LiveMakeupCtrl.Settings getLivePreviewOption() {
        return livePreview("LivePreviewOption");
    }

    private static LiveMakeupCtrl.Settings livePreview(String key) {
        LiveMakeupCtrl.Settings settings = new LiveMakeupCtrl.Settings();
        // Enabled unless false was stored under the given key; no other setting is read here.
        settings.setEnabled(getBoolean(key, true));
        return settings;
    }

    /** The looks saved in each beauty advisor's (BA id) consultations. */
    public static final class SavedLooks {
        private SavedLooks() {
        }

        public static void add(long baId, String lookId) {
            // Appends to the end with repeats kept: adding L2 to [L1] stores "L1,L2" under
            // SAVED_LOOKS_ followed by the BA id.
            List<String> looks = get(baId);
            looks.add(lookId);
            putList("SAVED_LOOKS_" + baId, looks);
        }

        public static List<String> get(long baId) {
            // A fresh list on each call, empty for a BA id with no saved looks.
            return getList("SAVED_LOOKS_" + baId);
        }
    }
}
