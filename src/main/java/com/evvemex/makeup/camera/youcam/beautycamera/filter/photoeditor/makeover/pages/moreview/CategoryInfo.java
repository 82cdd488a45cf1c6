package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.graphics.Rect;

/**
 * The layout facts of one beauty-tip category kept by BeautyCategoryManager: its names and where
 * the banner image and the text sit.
 */
public class CategoryInfo {
    public final String longName;
    public final Rect imageRect;
    public final String name;
    public final Rect textRect;

    public CategoryInfo(String longName, Rect imageRect, String name, Rect textRect) {
        this.longName = longName;
        this.imageRect = imageRect;
        this.name = name;
        this.textRect = textRect;
    }
}
