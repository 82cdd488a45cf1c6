/*
 * Supplies the live category list and accepts categories added to it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera;

import java.util.List;

public interface LiveCategoryListener {
    List<LiveCategoryCtrl.LiveCategory> getCategories();

    void addCategory(LiveCategoryCtrl.LiveCategory category);
}
