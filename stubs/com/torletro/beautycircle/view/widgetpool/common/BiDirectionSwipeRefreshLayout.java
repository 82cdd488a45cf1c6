package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Stands in for outside code: a pull-to-refresh layout (pulling from the top only).
 */
public class BiDirectionSwipeRefreshLayout extends SwipeRefreshLayout {
    public BiDirectionSwipeRefreshLayout(Context context) {
        super(context);
    }

    public BiDirectionSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
