/*
 * Base view for one picker cell that wraps an image and the library item it shows. The placeholder
 * and error drawables are static, so every cell shares one copy. Subclasses supply the item and
 * assign imageView.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.librarypicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

public abstract class ItemView extends FrameLayout {
    protected final Context context;
    /**
     * Only the one-argument constructor assigns these statics. A later instance overwrites them
     * for all cells.
     */
    protected static Drawable defaultDrawable;
    protected static Drawable badDrawable;
    /**
     * Left for subclasses to assign. showDefaultImage and getImageView read it as it stands.
     */
    protected ImageView imageView;

    public abstract BaseLibraryItem getItem();

    public ItemView(Context context) {
        super(context);
        this.context = context;
        defaultDrawable = getResources().getDrawable(R.drawable.photo_default);
        badDrawable = getResources().getDrawable(R.drawable.photo_bad);
    }

    public ItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void showDefaultImage() {
        imageView.setImageDrawable(defaultDrawable);
    }


    public ImageView getImageView() {
        return this.imageView;
    }
}
