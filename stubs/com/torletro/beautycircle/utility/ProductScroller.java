package com.torletro.beautycircle.utility;

import android.support.v7.widget.RecyclerView;

/**
 * Stands in for outside code: scrolls a product list to a product.
 */
public final class ProductScroller {
    private ProductScroller() {
    }

    public static void scrollTo(RecyclerView list, int position) {
        if (list != null && position >= 0) {
            list.smoothScrollToPosition(position);
        }
    }
}
