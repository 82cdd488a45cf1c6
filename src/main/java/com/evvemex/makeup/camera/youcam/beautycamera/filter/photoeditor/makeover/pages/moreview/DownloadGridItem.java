/*
 * Builds one download-grid cell in code: a fixed-size, center-cropped thumbnail decoded from a
 * file, with the name below it only when showName is set.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One item of a download grid: its thumbnail over its name.
 */
public class DownloadGridItem extends LinearLayout {
    /** What the grid lists. */
    public enum LayoutType {
        LOOK
    }

    /**
     * width and height fix only the thumbnail; the label wraps its text, so a long name can widen
     * the item.
     */
    public DownloadGridItem(Context context, int width, int height, String thumbnailPath, String name, boolean showName) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A path that cannot be decoded leaves the thumbnail blank.
        thumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
        addView(thumbnail, new LayoutParams(width, height));
        if (showName) {
            TextView label = new TextView(context);
            label.setText(name);
            addView(label);
        }
    }
}
