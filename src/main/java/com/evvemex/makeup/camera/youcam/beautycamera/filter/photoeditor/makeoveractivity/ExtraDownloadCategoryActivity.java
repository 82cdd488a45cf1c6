package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

/**
 * "More" items of a category that has sub-categories (eyewear, looks): the store page as in
 * ExtraDownloadActivity.
 */
public class ExtraDownloadCategoryActivity extends ExtraDownloadActivity {
}
