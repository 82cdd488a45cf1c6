package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One tile of the beauty-tip category list: the category's banner with its name written over it.
 * The category id it holds tells a late thumbnail load whether the tile still shows that category.
 */
public class BeautyCategoryItem extends FrameLayout {
    private static final long NO_CATEGORY = -1L;

    private final ImageView thumbnailView;
    private final TextView nameView;
    private long categoryItemId = NO_CATEGORY;

    public BeautyCategoryItem(Context context) {
        super(context);
        thumbnailView = new ImageView(context);
        thumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnailView.setAdjustViewBounds(true);
        addView(thumbnailView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameView = new TextView(context);
        addView(nameView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public long getCategoryItemId() {
        return categoryItemId;
    }

    public void setCategoryItemId(long categoryItemId) {
        this.categoryItemId = categoryItemId;
    }

    public void setCategoryName(String name) {
        nameView.setText(name);
    }

    public void setThumbnail(int resId) {
        thumbnailView.setImageResource(resId);
    }

    public void setThumbnail(Bitmap bitmap) {
        thumbnailView.setImageBitmap(bitmap);
    }

    public void setTextShadow(int color, float dx, float dy, float radius) {
        nameView.setShadowLayer(radius, dx, dy, color);
    }

    /** Clears the banner and forgets the category before the tile is bound again. */
    public void reset() {
        thumbnailView.setImageDrawable(null);
        categoryItemId = NO_CATEGORY;
    }
}
