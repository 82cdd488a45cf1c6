/*
 * Keeps a per-ad-unit banner cache on disk in step with a stored server response, and turns cached
 * records into displayable banners. Construction prunes history once and checks the locale. It
 * then starts a background task that clears stale images and calls download, which asks
 * BannerUtils for fresh banners unless the cached state or a request already in progress for the
 * same unit rules that out. Subclasses supply the cached response through getResponse, which
 * getBanners and createBanner read along with the downloaded image files. A finished download
 * reaches whatever listener setListener has stored by then.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.pf.common.utility.CollectionUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class BannerPrototype {

  private final String saveFolder;
  private final boolean shouldClearFolder;
  private final BannerUtils.BannerAdUnitType adUnitType;
  /**
   * Bound to this instance, so the listener field is read when a download finishes rather than
   * when it starts; a listener set after construction is still notified.
   */
  private final OnBannerDownloadListener downloadCallback = this::notifyDownload;
  private OnBannerDownloadListener listener;

  BannerPrototype(BannerUtils.BannerAdUnitType adUnitType) {
    this.adUnitType = adUnitType;
    // A static one-shot flag: only the first instance built while it is true prunes history, and
    // only for its own ad unit type; later instances skip the pruning.
    if (BannerUtils.enabled) {
      BannerUtils.enabled = false;
      BannerUtils.pruneHistory(adUnitType.getType());
    }
    saveFolder = BannerUtils.getBannerDirectory();
    // Read before updateLocale so it records whether the locale differed; updateLocale then stores
    // the current locale, so the next instance sees no change.
    shouldClearFolder = BannerUtils.isLocaleChanged();

    if (shouldClearFolder) {
      BannerUtils.updateLocale();
    }

    Log.debug("BannerPrototype", "Default banner save folder : " + (saveFolder == null ? "Unknown" : saveFolder));

    // Runs off the caller's thread. Stale images are deleted, and after a locale change the whole
    // folder too, before download is called.
    new PromisedTask<Void, Void, Void>() {
      @Override
      protected Void run(Void aVoid) {
        BannerUtils.deleteBannerImages();
        if (shouldClearFolder && !TextUtils.isEmpty(saveFolder)) {
          FileUtils2.delete(new File(saveFolder));
        }
        download(downloadCallback);
        return null;
      }
    }.execute(null);
  }

  private void notifyDownload() {
    if (listener != null) {
      listener.onBannerDownload();
    }
  }

  /**
   * Returns null rather than an empty list, so callers only need to test for null.
   */
  List<BannerGroup.BannerRecord> getBanners() {
    List<BannerGroup.BannerRecord> banners = loadBanners();
    if (CollectionUtils2.isEmpty(banners)) {
      return null;
    }
    return banners;
  }

  /**
   * Only the first banner group is used, and its records are added to a new list.
   */
  private List<BannerGroup.BannerRecord> loadBanners() {
    BannerResponse response = getResponse();
    if (!isValidResponse(response)) {
      return null;
    }

    List<BannerGroup.BannerRecord> list = new ArrayList<>();
    list.addAll(response.getBannerGroups().get(0).getBanners());

    return list;
  }

  public abstract BannerResponse getResponse();

  /**
   * A response is valid only with a non-empty save folder, a non-empty group list, and a first
   * group that is non-null with a non-null key; without a save folder every response is rejected.
   */
  private boolean isValidResponse(BannerResponse response) {
    if (TextUtils.isEmpty(saveFolder) || response == null || CollectionUtils2.isEmpty(response.getBannerGroups())) {
      return false;
    }

    BannerGroup bannerGroup = response.getBannerGroups().get(0);
    return bannerGroup != null && bannerGroup.getKey() != null;
  }

  private void download(OnBannerDownloadListener callback) {
    List<BannerGroup.BannerRecord> banners = getBanners();
    // Skips the request when isRequestRecent is false and more than one banner is already cached.
    // With zero or one cached banner, or when isRequestRecent is true, the request goes ahead.
    if (!BannerPrefs.isRequestRecent(adUnitType.getType()) && !CollectionUtils2.isEmpty(banners) && banners.size() > 1) {
      return;
    }

    String requestId = Value.newRequestId();
    // The check and the put run under the shared map's lock, so two instances for the same ad unit
    // cannot both pass the check. After a locale change an existing entry does not block the
    // request, and its request id is replaced.
    synchronized (BannerUtils.downloadingBanners) {
      if (!shouldClearFolder && BannerUtils.downloadingBanners.containsKey(adUnitType.getType())) {
        return;
      }
      BannerUtils.downloadingBanners.put(adUnitType.getType(), requestId);
    }
    BannerUtils.requestBanners(adUnitType, requestId, callback);
  }

  ResolvedBanner createBanner(BannerGroup.BannerRecord record, int index, int count) {
    // The record id is appended directly to saveFolder, with no separator added.
    String bannerFolder = saveFolder + record.getId();
    // Matches any file whose name without its extension is banner_16to9, such as banner_16to9.png;
    // when several match, the first in the listing is used.
    String[] bannerImages = new File(bannerFolder).list((dir, name) -> isBanner16to9File(dir, name));
    if (CollectionUtils2.isEmpty(bannerImages)) {
      return null;
    }
    String filePath = bannerFolder + File.separator + bannerImages[0];
    String link = record.getActionUrl();
    Uri uri = Uri.parse(record.getImageUrl());
    return new ResolvedBanner(filePath, uri, record.getId(), record.getLastModified(), index, count, link);
  }

  private static boolean isBanner16to9File(File dir, String name) {
    return "banner_16to9".equals(FilenameUtils.removeExtension(name));
  }

  public void setListener(OnBannerDownloadListener listener) {
    this.listener = listener;
  }

  @FunctionalInterface
  public interface OnBannerDownloadListener {
    void onBannerDownload();
  }

  static Drawable decodeDrawable(String image, int sampleSize) {
    if (image == null) {
      return null;
    }

    // A sample size of 2 decodes at half the width and height, a quarter of the pixels. Null is
    // returned for a null path or for a file that fails to decode.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;

    Bitmap bitmap = BitmapFactory.decodeFile(image, options);
    if (bitmap == null) {
      return null;
    }
    return new BitmapDrawable(null, bitmap);
  }

  public static class ResolvedBanner {
    public String path;
    public Uri uri;
    /**
     * Holds the record id when the banner is built by createBanner.
     */
    public String title;
    public long timestamp;
    /**
     * A 1-based position when the banner comes from RotatingBanner.getNextBanner.
     */
    public int position;
    public int count;
    public String link;


    ResolvedBanner(String path, Uri uri, String title, long timestamp, int position, int count, String link) {
      this.path = path;
      this.uri = uri;
      this.title = title;
      this.timestamp = timestamp;
      this.position = position;
      this.count = count;
      this.link = link;
    }

    public Drawable getDrawable() {
      Drawable drawable=null;
      try {
         // Any exception from decoding is logged and turned into a null result.
         drawable=decodeDrawable(path, 2);
      }catch (Exception e){
        Log.debug("BannerPrototype", "Catch a exception when call get Drawable", e);
      }
     return drawable;
    }


  }
}
