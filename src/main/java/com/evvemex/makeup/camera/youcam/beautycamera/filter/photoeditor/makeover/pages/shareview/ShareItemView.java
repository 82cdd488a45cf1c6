/*
 * A list row view that inflates the view_item_share layout into itself as it is constructed, so
 * ShareAdapter gets a row whose children it can fill by id.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.shareview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.util.Objects;

public class ShareItemView extends RelativeLayout {

    protected final Context context;

    public ShareItemView(final Context context) {
        super(context);
        this.context = context;
        inflateLayout();
    }


    public ShareItemView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflateLayout();
    }

    protected void inflateLayout() {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this layout.
        // requireNonNull throws NullPointerException at once if the inflater service is
        // unavailable.
        Objects.requireNonNull(inflater).inflate(R.layout.view_item_share, this);
    }

}
