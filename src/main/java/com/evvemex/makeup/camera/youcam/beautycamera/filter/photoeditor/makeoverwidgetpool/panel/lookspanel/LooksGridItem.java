package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.lookspanel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

/**
 * One cell of the looks panel outside its list (the "more looks" cell): an image with a "new"
 * badge in its corner.
 */
public class LooksGridItem extends FrameLayout {
    private final ImageView imageView;
    private final View newBadge;

    public LooksGridItem(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int badgeSize = (int) (8 * context.getResources().getDisplayMetrics().density);
        newBadge = new View(context);
        newBadge.setBackgroundColor(Color.RED);
        newBadge.setVisibility(GONE);
        addView(newBadge, new LayoutParams(badgeSize, badgeSize, Gravity.TOP | Gravity.END));
    }

    /** The "more" style shows the looks button image instead of a look's thumbnail. */
    public void setMoreStyle(boolean more) {
        if (more) {
            imageView.setImageResource(R.drawable.image_selector_bottombar_main_looks_btn);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    public void setNewVisible(boolean visible) {
        newBadge.setVisibility(visible ? VISIBLE : GONE);
    }
}
