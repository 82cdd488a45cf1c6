/*
 * Cycles through the cached banners of one ad unit, returning the next banner whose image has been
 * downloaded and keeping its place in index.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.banner;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.banner.BannerGroup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response.BannerResponse;
import com.pf.common.utility.CollectionUtils2;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class RotatingBanner extends BannerPrototype {
  public final String unitId;
  private final String folder;
  private int index;
  private int count;

  public RotatingBanner(BannerUtils.BannerAdUnitType adUnitType, int index) {
    super(adUnitType);
    this.folder = BannerUtils.getBannerDirectory();
    this.unitId = adUnitType.getType();
    this.index = index;
  }

  @Override
  public BannerResponse getResponse() {
    return BannerPrefs.getResult(unitId);
  }

  public ResolvedBanner getNextBanner() {
    try {
      // Starts at index modulo the banner count and tries each banner at most once, advancing
      // index on every try, including the one that succeeds. Any exception, such as a null banner
      // list, yields null.
      List<BannerGroup.BannerRecord> list = getBanners();
      this.count = list.size();
      int count = 0;
      BannerGroup.BannerRecord item = null;
      // Advance through the banners until one with a downloaded image is found
      for (; count < this.count; count++) {
        item = list.get(index % this.count);
        String bannerFolder = folder + item.getId();
        String[] bannerImages = new File(bannerFolder).list((dir, name) -> isBanner16to9File(dir, name));
        index++;
        if (!CollectionUtils2.isEmpty(bannerImages)) {
          break;
        }
      }

      // Every banner was tried and none had an image; index has then moved forward by one full
      // cycle.
      if (count == this.count) {
        return null;
      }

      // Passes a 1-based position. With 3 banners and index 2 on entry, list entry 2 is chosen and
      // index becomes 3; since 3 % 3 == 0, the position is 3.
      return createBanner(item, index % this.count == 0 ? this.count : index % this.count, this.count);
    } catch (Exception e) {
      return null;
    }
  }

  private static boolean isBanner16to9File(File dir, String name) {
    return "banner_16to9".equals(FilenameUtils.removeExtension(name));
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void randomizeIndex() {
    if (count == 0) {
      return;
    }

    // Uses the count from the last successful getNextBanner call, so it does nothing before such a
    // call or when the list was empty.
    index = (int) (System.currentTimeMillis() % count);
  }
}
