/*
 * Persists banner state in one named preference store: per-type cached responses and histories as
 * JSON strings, per-type last request times, the current country and language, and a default
 * landing brand map. Result and history keys are recorded in an index set so that clearAll can
 * remove them together. Timestamps, locale and the landing brand map are not indexed, so clearAll
 * leaves them in place. Readers turn the stored JSON back into objects through the BannerUtils
 * parse helpers.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup.BannerRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.google.common.collect.Sets;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.PreferenceStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BannerPrefs {
  /**
   * The holder class creates the store the first time it is used, and Java class initialization
   * makes that happen once.
   */
  private static PreferenceStore getPrefs() {
    return PrefsHolder.instance;
  }

  static void setCountry(String currentCountry) {
    getPrefs().putString("CURRENT_COUNTRY", currentCountry);
  }

  static String getCountry() {
    return getPrefs().getString("CURRENT_COUNTRY", "");
  }

  static void setLanguage(String currentLanguage) {
    getPrefs().putString("CURRENT_LANGUAGE", currentLanguage);
  }

  static String getLanguage() {
    return getPrefs().getString("CURRENT_LANGUAGE", "");
  }

  /**
   * Removes each indexed result and history key, then resets the index to an empty set.
   */
  static void clearAll() {
    for (String key : getKeyIndex()) {
      getPrefs().remove(key);
    }
    getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", new HashSet<String>());
  }

  /**
   * getKeyIndex returns a fresh copy, so the key is added to that copy and the whole set is
   * written back.
   */
  private static void addKeyToIndex(String newKey) {
    Set<String> allValues = getKeyIndex();
    allValues.add(newKey);

    getPrefs().putStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", allValues);
  }

  /**
   * Returns a new mutable set, so callers can change it; a missing or empty index gives an empty
   * set.
   */
  private static Set<String> getKeyIndex() {
    Set<String> defaultSet = new HashSet<String>();
    Set<String> cachedSet = getPrefs().getStringSet("KEY_ALL_RESULT_AND_HISTORY_LIST", defaultSet);

    if (!CollectionUtils2.isEmpty(cachedSet)) {
      return Sets.newHashSet(cachedSet);
    } else {
      return Sets.newHashSet(defaultSet);
    }
  }

  public static void saveResult(String type, String jsonString) {
    // For example, type "GENERIC_LAUNCHER_BANNER" is stored under
    // "GENERIC_LAUNCHER_BANNER_RESULT"; the key is indexed first so clearAll can find it.
    String referencerKey = type + "_RESULT";
    addKeyToIndex(referencerKey);
    getPrefs().putString(referencerKey, jsonString);
  }

  static BannerResponse getResult(String type) {
    // Can return null when nothing is stored or the JSON does not parse.
    String jsonString = getPrefs().getString(type + "_RESULT", "");
    return BannerUtils.parseResponse(jsonString);
  }

  static void saveHistory(String type, String jsonString) {
    String referencerKey = type + "_HISTORY";
    addKeyToIndex(referencerKey);
    getPrefs().putString(referencerKey, jsonString);
  }

  static ArrayList<BannerRecord> getHistory(String type) {
    // Never null: absent or unparsable history gives an empty list.
    String jsonString = getPrefs().getString(type + "_HISTORY", "");
    return BannerUtils.parseBannerList(jsonString);
  }

  // True when no request for this type was recorded within the last day
  static boolean isRequestRecent(String type) {
    // An empty type gives false, while a type with no stored time reads 0, which isExpired treats
    // as expired, so it gives true.
    boolean result = false;

    if (!TextUtils.isEmpty(type)) {
      result = BannerUtils.isExpired(getPrefs().getLong(type + "_LAST_REQUEST_TIME", 0L),
          86400000L); // one day
    }

    return result;
  }

  public static void saveLastRequestTime(String type, long requestTime) {
    // Empty types and negative times are ignored, so the stored value keeps its last valid time.
    if (TextUtils.isEmpty(type) || requestTime < 0L) return;

    getPrefs().putLong(type + "_LAST_REQUEST_TIME", requestTime);
  }

  public static void saveDefaultLandingBrand(String jsonString) {
    // Stored under "DEFAULT_LANDING_BRAND" without being indexed, so clearAll keeps it.
    getPrefs().putString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), jsonString);
  }

  public static Map<String, List<BannerRecord>> getDefaultLandingBrand() {
    String jsonString = getPrefs().getString(BannerUtils.BannerAdUnitType.DEFAULT_LANDING_BRAND.getType(), "");
    return BannerUtils.parseLandingBrandMap(jsonString);
  }

  private static class PrefsHolder {
    static final PreferenceStore instance = new PreferenceStore("YOUPERFECT_BANNER");
  }
}
