/*
 * Fetches banner settings per ad unit type, compares each banner with a stored per-type history,
 * and downloads new or changed banners as zip files that are unpacked into one folder per banner
 * ID. requestBanners starts the chain, onBannersFetched clears the pending entry and calls
 * processBanners, and processBanners calls downloadBanner, which unzips the file and then notifies
 * the listener. The static map downloadingBanners tracks pending work; entries are added and
 * removed only inside blocks synchronized on the map. A locale change resets the stored
 * preferences and deletes the banner files. The class also holds JSON parsing, expiry and rotation
 * period rules, and the enums of ad unit types and their IDs.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup.BannerRecord;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.networkcache.NetworkRequests;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.network.DownloadKey;
import com.pf.common.network.DownloadTask;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.network.key.Key;
import com.pf.common.network.request.FileDownloadRequest;
import com.pf.common.network.event.DownloadCompleteEvent;
import com.pf.common.utility.CacheStrategies;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class BannerUtils {

  /**
   * With HTML escaping disabled, characters such as < > & and ' stay literal in stored JSON
   * instead of becoming unicode escapes.
   */
  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  /**
   * downloadBanner maps each banner ID to itself here, while isChangedFromCache and
   * clearPendingIfChanged look entries up by type.
   */
  static final HashMap<String, String> downloadingBanners = new HashMap<>();
  static boolean enabled = true;

  /**
   * Saves the current language and country, then clears the cached results and histories so later
   * fetches are stored for the new locale.
   */
  static void updateLocale() {
    BannerPrefs.setLanguage(Value.getLanguage());
    BannerPrefs.setCountry(CountrySettings.getCountryCode());
    BannerPrefs.clearAll();
  }

  /**
   * Builds "<external files dir>/banner_control/" with a trailing separator, so callers can append
   * a banner ID directly. Returns null when the folder cannot be created or any step throws.
   */
  static String getBannerDirectory() {
    StringBuilder strBuilder;

    try {
      strBuilder = new StringBuilder();
      strBuilder.append(Globals.getInstance().getApplicationContext().getExternalFilesDir(null));
      strBuilder.append(File.separator);
      strBuilder.append("banner_control");
      strBuilder.append(File.separator);

      File dir = new File(strBuilder.toString());

      if (!dir.exists() && !dir.mkdirs()) return null;
    } catch (Exception e) {
      Log.error("BannerUtils", e.toString());
      e.printStackTrace();

      return null;
    }

    return strBuilder.toString();
  }

  /**
   * Removes the banner_image folder under external files; any exception is printed and swallowed.
   */
  static void deleteBannerImages() {
    try {
      File bannerImageDir = new File(
          Globals.getInstance().getApplicationContext().getExternalFilesDir(null) + File.separator
              + "banner_image" + File.separator);
      FileUtils2.deleteFile(bannerImageDir);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Language is compared first, and country only when the language matches. An empty current value
   * is never a change, so a current language "" with a cached "en" gives false. Cached "en"/"US"
   * with current "en"/"TW" gives true.
   */
  static boolean isLocaleChanged() {
    String cachedLanguage = BannerPrefs.getLanguage();
    String currentLanguage = Value.getLanguage();
    String cachedCountry = BannerPrefs.getCountry();
    String currentCountry = CountrySettings.getCountryCode();

    boolean isUpdated = false;

    if (!TextUtils.isEmpty(currentLanguage)) {
      isUpdated = !currentLanguage.equals(cachedLanguage);
    }

    if (!isUpdated && !TextUtils.isEmpty(currentCountry)) {
      isUpdated = !currentCountry.equals(cachedCountry);
    }

    return isUpdated;
  }

  /**
   * Never returns null: null, empty or malformed JSON all give an empty list.
   */
  static ArrayList<BannerRecord> parseBannerList(String json) {
    ArrayList<BannerRecord> result = null;

    try {
      result = gson.fromJson(json, new com.google.gson.reflect.TypeToken<List<BannerRecord>>() {
      }.getType());
    } catch (Exception e) {
    }

    return CollectionUtils2.isEmpty(result) ? new ArrayList<BannerRecord>() : result;
  }

  /**
   * Returns null for malformed input, so callers must handle null.
   */
  static BannerResponse parseResponse(String json) {
    BannerResponse result = null;

    try {
      result = gson.fromJson(json,
          BannerResponse.class);
    } catch (Exception e) {
    }

    return result;
  }

  /**
   * The empty map is returned only when Gson throws; an empty string makes Gson return null
   * instead.
   */
  static Map<String, List<BannerRecord>> parseLandingBrandMap(String json) {
    Map<String, List<BannerRecord>> result;

    try {
      result = gson.fromJson(json, new com.google.gson.reflect.TypeToken<Map<String, List<BannerRecord>>>() {}.getType());
    } catch (Exception e) {
      result = Collections.emptyMap();
    }

    return result;
  }

  /**
   * The history is rewritten only when toFilteredJson returns non-empty text, which means at least
   * one expired record was dropped.
   */
  static void pruneHistory(String key) {
    ArrayList<BannerRecord> filteredList = BannerPrefs.getHistory(key);
    String filteredJsonString;
    filteredJsonString = toFilteredJson(filteredList);

    if (!TextUtils.isEmpty(filteredJsonString)) {
      BannerPrefs.saveHistory(key, filteredJsonString);
    }
  }

  /**
   * Returns null for an empty list, "" when nothing has expired, and otherwise the text of the
   * remaining records. Removal happens on a copy, so the loop over currentList is not changed
   * while it runs.
   */
  private static String toFilteredJson(ArrayList<BannerRecord> currentList) {
    if (CollectionUtils2.isEmpty(currentList)) return null;

    ArrayList<BannerRecord> filteredList = new ArrayList<>(currentList);
    long currentTime = System.currentTimeMillis();

    for (BannerRecord item : currentList) {
      // A record whose end date is earlier than now is dropped; a record ending exactly now is
      // kept.
      if (currentTime > item.getEndDate()) {
        filteredList.remove(item);
      }
    }

    if (currentList.size() != filteredList.size()) {
      return filteredList.toString();
    } else {
      return "";
    }
  }

  public static boolean needsUpdate(String type, String adUnitId, BannerResponse bannerResponse) {
    // True when a pending entry for the type differs from adUnitId, or when the response has no
    // usable banners.
    return isChangedFromCache(type, adUnitId) || isResponseEmpty(bannerResponse);
  }

  /**
   * Only the first banner group is checked, for a missing group, an empty banner list or a null ad
   * unit.
   */
  private static boolean isResponseEmpty(BannerResponse rsp) {
    return rsp == null
        || rsp.getBannerGroups() == null
        || CollectionUtils2.isEmpty(rsp.getBannerGroups())
        || CollectionUtils2.isEmpty(rsp.getBannerGroups().get(0).getBanners())
        || rsp.getBannerGroups().get(0).getAdUnit() == null;
  }

  /**
   * False when nothing is pending for the type. For example, pending "A" and adUnitId "B" gives
   * true, while pending "A" and adUnitId "A" gives false.
   */
  private static boolean isChangedFromCache(String type, String adUnitId) {
    String cacheValue = downloadingBanners.get(type);
    return !TextUtils.isEmpty(cacheValue) && !adUnitId.equals(cacheValue);
  }

  /**
   * ALWAYS_NETWORK skips any cached reply. Both the success path and the failure path clear the
   * pending entry, and the callbacks run on the io scheduler.
   */
  static void requestBanners(
      final BannerAdUnitType type,
      final String currentIdInView,
      final BannerPrototype.OnBannerDownloadListener listener) {
    //set CacheStrategy
    new NetworkRequests.BannerRequest(type, currentIdInView)
        .setCacheStrategy(CacheStrategies.Strategy.ALWAYS_NETWORK)
        .setPriority(NetworkTaskManager.TaskPriority.HIGH)
        .build()
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.computation())
        .subscribe(
            bannerResponse -> onBannersFetched(type, currentIdInView, listener, bannerResponse),
            throwable -> onBannerFetchFailed(type, currentIdInView, throwable));
  }

  private static void onBannersFetched(
      final BannerAdUnitType type,
      String currentIdInView,
      BannerPrototype.OnBannerDownloadListener listener,
      BannerResponse bannerResponse)
      throws Exception {
    // Clear pending banner from downloading list unless
    // adUnitId is changed from the referencer
    clearPendingIfChanged(type.getType(), currentIdInView);
    // Begin banner downloading if requested banner
    // is not downloaded yet
    processBanners(type.getType(), bannerResponse, listener);
  }

  private static void onBannerFetchFailed(
      BannerAdUnitType type,
      String currentIdInView,
      Throwable throwable)
      throws Exception {
    // Clear pending banner from downloading list unless
    // it's different from ID in view
    clearPendingIfChanged(type.getType(), currentIdInView);
  }

  /**
   * The check and the removal share one lock, so a put from another thread cannot land between
   * them. An entry is removed only when it is missing or matches currentIdInView.
   */
  private static void clearPendingIfChanged(String type, String currentIdInView) {
    synchronized (downloadingBanners) {
      final boolean changed = isChangedFromCache(type, currentIdInView);
      if (!changed) {
        downloadingBanners.remove(type);
      }
    }
  }

  private static void processBanners(
      final String type,
      BannerResponse bannerResponse,
      BannerPrototype.OnBannerDownloadListener listener) {
    // bannerResponse is dereferenced without a null check, and only the first group is handled
    // below.
    if (CollectionUtils2.isEmpty(bannerResponse.getBannerGroups())) {
      Log.debug("BannerUtils", "Data size is 0");
      return;
    }

    BannerGroup bannerGroup = bannerResponse.getBannerGroups().get(0);
    ArrayList<BannerRecord> currBannerList = loadHistory(type);
    // Edits go to this copy so that currBannerList can be looped over safely while records are
    // removed.
    ArrayList<BannerRecord> listCopy = new ArrayList<>(currBannerList);

    for (final BannerRecord record : bannerGroup.getBanners()) {
      boolean shouldDownload = true;
      // getBannerDirectory ends with a separator, so the ID becomes the folder name; a null
      // directory yields the text "null" in the path.
      String bannerPath = getBannerDirectory() + record.getId();
      String[] subBannerList = new File(bannerPath).list((dir, name) -> isBanner16to9(dir, name));

      if (!CollectionUtils2.isEmpty(subBannerList)) {
        File subBannerFile = new File(bannerPath + File.separator + subBannerList[0]);
        // Only a banner whose image is already stored may be skipped
        if (!CollectionUtils2.isEmpty(currBannerList) && subBannerFile.exists()) {
          for (BannerRecord currentBannerRecord : currBannerList) {
            if (currentBannerRecord.getId().equals(record.getId())) {
              if (currentBannerRecord.getLastModified() == record.getLastModified()) {
                shouldDownload = false;
                break;
              }
              // Remove the existing entry if the version differs
              listCopy.remove(currentBannerRecord);
            }
          }
        }
      }

      if (shouldDownload) {
        // Every history entry with the same ID is removed before the new record is added, so the
        // history keeps one entry per ID.
        for (BannerRecord currentBannerRecord : currBannerList) {
          if (currentBannerRecord.getId().equals(record.getId())) {
            listCopy.remove(currentBannerRecord);
          }
        }
        // add to currBannerList
        listCopy.add(record);
        // download banner
        downloadBanner(record.getId(), record.getImageUrl(), listener);
      }
    }
    // The history is saved before the downloads finish, so it lists requested banners whether or
    // not their download later succeeds.
    saveHistory(type, gson.toJson(listCopy));
  }

  /**
   * Matches any extension: "banner_16to9.png" and "banner_16to9" both give true, and
   * "banner_4to3.png" gives false.
   */
  private static boolean isBanner16to9(File dir, String name) {
    return "banner_16to9".equals(FilenameUtils.removeExtension(name));
  }

  private static void downloadBanner(
      final String bannerKey,
      final String bannerUrl,
      final BannerPrototype.OnBannerDownloadListener listener) {
    final String bannerDir = getBannerDirectory();
    // Returns early when the ID, the URL or the banner folder is empty, and a null folder counts
    // as empty.
    if (TextUtils.isEmpty(bannerKey)
        || TextUtils.isEmpty(bannerUrl)
        || TextUtils.isEmpty(bannerDir)) {
      return;
    }

    // The ID is claimed under the lock, so a second call for the same banner returns at once while
    // the first is still running.
    synchronized (downloadingBanners) {
      if (downloadingBanners.containsKey(bannerKey)) return;

      downloadingBanners.put(bannerKey, bannerKey);
    }

    // The zip is saved as "<id>.zip" in the download cache folder, then unpacked into "<banner
    // folder>/<id>".
    buildDownloadTask(
        bannerUrl,
        bannerKey + ".zip",
        getDownloadDirectory(),
        toDownloadKey("banner_" + bannerKey),
        NetworkTaskManager.TaskPriority.NORMAL)
        .toSingle()
        .subscribeOn(Schedulers.computation())
        .observeOn(Schedulers.computation())
        .flatMapCompletable(
            new Function<DownloadCompleteEvent, CompletableSource>() {
              @Override
              public CompletableSource apply(DownloadCompleteEvent event) throws Exception {
                return unzipAsync(new File(bannerDir, bannerKey), event.getFile());
              }
            })
        .subscribe(
            new Action() {
              @Override
              public void run() throws Exception {
                // The entry is removed on both success and failure, so a banner can be requested
                // again. The listener runs only on success, and it runs while the lock is held.
                synchronized (downloadingBanners) {
                  downloadingBanners.remove(bannerKey);
                  if (null != listener) {
                    listener.onBannerDownload();
                  }
                }
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                synchronized (downloadingBanners) {
                  downloadingBanners.remove(bannerKey);
                }
              }
            });
  }

  /**
   * The folder is created before unpacking. The zip is deleted in the finally block whether unzip
   * succeeds or throws, and any error still reaches the subscriber's error consumer.
   */
  private static CompletableSource unzipAsync(final File dir, final File zipFile) {
    return Completable.fromAction(new Action() {
      @Override
      public void run() throws Exception {
        dir.mkdirs();
        try {
          UnzipHelper.unzip(zipFile, dir);
        } finally {
          if (zipFile.exists()) {
            FileUtils2.deleteFile(zipFile);
          }
        }
      }
    });
  }

  private static Key toDownloadKey(String key) {
    return DownloadKey.Factory.create(key);
  }

  /**
   * Creates the target file in advance, then submits the task at the given priority to the shared
   * task manager.
   */
  private static DownloadTask buildDownloadTask(
      String srcUrl, String filename, String dir, Key key, NetworkTaskManager.TaskPriority taskPriority) {
    return new FileDownloadRequest()
        .setUri(URI.create(srcUrl))
        .setFile(createCacheFile(filename, dir))
        .setKey(key)
        .build()
        .setPriority(taskPriority)
        .submit(NetworkTaskManagerProvider.getTaskManager());
  }

  private static String getDownloadDirectory() {
    return YMKNetworkAPI.getCachePath() + File.separator + "download" + File.separator + "banner";
  }

  /**
   * A failed createNewFile is only logged, and the File is returned anyway.
   */
  private static File createCacheFile(String filename, String dir) {
    File file = new File(dir, filename);
    file.getParentFile().mkdirs();

    try {
      file.createNewFile();
      Log.debug("Cache file created: " + file.getAbsolutePath());
    } catch (IOException e) {
      Log.debug("Failed to create cache file: " + file.getAbsolutePath());
    }

    return file;
  }

  private static void saveHistory(String type, String jsonString) {
    BannerPrefs.saveHistory(type, jsonString);
  }

  private static ArrayList<BannerRecord> loadHistory(String type) {
    return BannerPrefs.getHistory(type);
  }

  /**
   * Expired when the start time was never set (0 or less), lies in the future, or is at least
   * period old. With period 86400000 and a start 90000000 ms ago, the result is expired.
   */
  static boolean isExpired(long startTime, long period) {
    long currTime = System.currentTimeMillis();

    return startTime <= 0 || currTime <= startTime || currTime - startTime >= period;
  }

  /**
   * Reads the cached result. A missing response, group or index falls back to 5000 ms, and any
   * value of 5000 or less is raised to 5000, so 3000 gives 5000 while 8000 stays 8000.
   */
  public static long getRotationPeriod(String type, int currIndex) {
    BannerResponse bannerResponse = BannerPrefs.getResult(type);
    long result = 5000L;

    try {
      result = bannerResponse.getBannerGroups().get(0).getBanners().get(currIndex).getRotationMs();
      if (result <= 5000L) result = 5000L;
    } catch (Exception e) {
      Log.debug("Failed to get rotation period: " + e);
    }

    return result;
  }

  public static void clearAllBanners() {
    // Resets the locale and the cached preferences first, then deletes the banner_control folder;
    // the banner_image folder is not touched.
    BannerUtils.updateLocale();

    String dirPath = getBannerDirectory();
    if (TextUtils.isEmpty(dirPath)) return;

    File file = new File(dirPath);
    FileUtils2.deleteDirectory(file);
  }

  /**
   * Each type string maps to its list of ad unit IDs; DEFAULT_LANDING_BRAND takes every
   * DefaultLandingBrand ID.
   */
  public enum BannerAdUnitType {
    GENERIC_LAUNCHER_BANNER(
        "GENERIC_LAUNCHER_BANNER",
        ImmutableList.of("PF_YMK_LAUNCHER_BANNER_ROTATE")),
    CONSULTATION_LAUNCHER_BANNER(
        "CONSULTATION_LAUNCHER_BANNER",
        ImmutableList.of("PF_YMK_CONSULTATION_BANNER")),
    LAUNCHER_BANNER_BOTTOM(
        "LAUNCHER_BANNER_BOTTOM",
        ImmutableList.of("live_show_card_android")),
    DEDEFP(
        "DEDEFP",
        ImmutableList.of("YMK-Launcher-DeDEFP-Tile")),
    ONE_ON_ONE(
        "ONE_ON_ONE",
        ImmutableList.of("BA_1-1_launcher_tile_android")),
    DEFAULT_LANDING_BRAND(
        "DEFAULT_LANDING_BRAND",
        DefaultLandingBrand.getAllAdUnitIds());

    private final String type;
    private final List<String> adUnitIds;

    BannerAdUnitType(String type, List<String> adUnitId) {
      this.type = type;
      this.adUnitIds = adUnitId;
    }

    public String getType() {
      return type;
    }

    public List<String> getAdUnitIds() {
      return adUnitIds;
    }
  }

  /**
   * Each entry pairs a type string with one ad unit ID and a BeautyMode; a live cam entry and a
   * photo edit entry can share the same mode.
   */
  public enum DefaultLandingBrand {
    LIVE_CAM_FOUNDATION("LIVE_CAM_FOUNDATION", "YMK-Live-Cam-Foundation", BeautyMode.SKIN_TONER),
    LIVE_CAM_BLUSH("LIVE_CAM_BLUSH", "YMK-Live-Cam-Blush", BeautyMode.BLUSH),
    LIVE_CAM_LIPSTICK("LIVE_CAM_LIPSTICK", "YMK-Live-Cam-Lip-Color", BeautyMode.LIP_STICK),
    LIVE_CAM_EYE_LINER("LIVE_CAM_EYE_LINER", "YMK-Live-Cam-Eye-Liner", BeautyMode.EYE_LINES),
    LIVE_CAM_EYELASHES("LIVE_CAM_EYELASHES", "YMK-Live-Cam-Eyelashes", BeautyMode.EYE_LASHES),
    LIVE_CAM_EYE_SHADOW("LIVE_CAM_EYE_SHADOW", "YMK-Live-Cam-Eye-Shadow", BeautyMode.EYE_SHADOW),
    LIVE_CAM_EYE_BROW("LIVE_CAM_EYE_BROW", "YMK-Live-Cam-EyeBrow", BeautyMode.EYE_BROW),
    LIVE_CAM_EYE_COLOR("LIVE_CAM_EYE_COLOR", "YMK-Live-Cam-Eye-Color", BeautyMode.EYE_CONTACT),
    PHOTO_EDIT_FOUNDATION("PHOTO_EDIT_FOUNDATION", "YMK-Photo-Edit-Foundation", BeautyMode.SKIN_TONER),
    PHOTO_EDIT_BLUSH("PHOTO_EDIT_BLUSH", "YMK-Photo-Edit-Blush", BeautyMode.BLUSH),
    PHOTO_EDIT_LIPSTICK("PHOTO_EDIT_LIPSTICK", "YMK-Photo-Edit-Lip-Color", BeautyMode.LIP_STICK),
    PHOTO_EDIT_CONTOUR("PHOTO_EDIT_CONTOUR", "YMK-Photo-Edit-Contour", BeautyMode.FACE_CONTOUR),
    PHOTO_EDIT_EYE_LINER("PHOTO_EDIT_EYE_LINER", "YMK-Photo-Edit-Eye-Liner", BeautyMode.EYE_LINES),
    PHOTO_EDIT_EYELASHES("PHOTO_EDIT_EYELASHES", "YMK-Photo-Edit-Eyelashes", BeautyMode.EYE_LASHES),
    PHOTO_EDIT_EYE_SHADOW("PHOTO_EDIT_EYE_SHADOW", "YMK-Photo-Edit-Eye-Shadow", BeautyMode.EYE_SHADOW),
    PHOTO_EDIT_EYE_BROWS("PHOTO_EDIT_EYE_BROWS", "YMK-Photo-Edit-Eyebrows", BeautyMode.EYE_BROW),
    PHOTO_EDIT_EYE_COLOR("PHOTO_EDIT_EYE_COLOR", "YMK-Photo-Edit-Eye-Color", BeautyMode.EYE_CONTACT),
    PHOTO_EDIT_HAIR_COLOR("PHOTO_EDIT_HAIR_COLOR", "YMK-Photo-Edit-Hair-Color", BeautyMode.HAIR_DYE),
    PHOTO_EDIT_HAIR_STYLE("PHOTO_EDIT_HAIR_STYLE", "YMK-Photo-Edit-Hair-Style", BeautyMode.WIG),
    PHOTO_EDIT_EYE_WEAR("PHOTO_EDIT_EYE_WEAR", "YMK-Photo-Edit-Eyewear", BeautyMode.EYE_WEAR),
    PHOTO_EDIT_HEADBAND("PHOTO_EDIT_HEADBAND", "YMK-Photo-Edit-Headband", BeautyMode.HAIR_BAND),
    PHOTO_EDIT_NECKLACE("PHOTO_EDIT_NECKLACE", "YMK-Photo-Edit-Necklace", BeautyMode.NECKLACE),
    PHOTO_EDIT_EARRING("PHOTO_EDIT_EARRING", "YMK-Photo-Edit-Earrings", BeautyMode.EARRINGS),
    PHOTO_EDIT_HAT("PHOTO_EDIT_HAT", "YMK-Photo-Edit-Hat", BeautyMode.HAT);

    private final String type;
    private final String adUnitId;
    private final BeautyMode beautyMode;

    DefaultLandingBrand(String type, String adUnitId, BeautyMode beautyMode) {
      this.type = type;
      this.adUnitId = adUnitId;
      this.beautyMode = beautyMode;
    }

    public String getAdUnitId() {
      return adUnitId;
    }

    /**
     * Builds a new list on each call, in declaration order, with one ID per constant.
     */
    public static List<String> getAllAdUnitIds() {
      List<String> result = new ArrayList<>();
      for (DefaultLandingBrand item : DefaultLandingBrand.values()) {
        result.add(item.getAdUnitId());
      }
      return result;
    }
  }
}
