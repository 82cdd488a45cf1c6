package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row of download grid items of one layout type (looks are the only one), filled one item at a
 * time, in a horizontal scroll view.
 */
public class LookGridAdapter extends LinearLayout {
    public LookGridAdapter(Context context, DownloadGridItem.LayoutType layoutType) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void addItem(int width, int height, String thumbnailPath, String name, boolean showName) {
        addView(new DownloadGridItem(getContext(), width, height, thumbnailPath, name, showName));
    }
}
