package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.support.v7.widget.RecyclerView;

/**
 * Scrolls product and pattern lists so that a chosen item comes into view.
 */
public final class RecyclerViewUtils {
    private RecyclerViewUtils() {
    }

    /** Scrolls smoothly to the item; positions outside the adapter are ignored. */
    public static void scrollToPosition(RecyclerView view, int position) {
        RecyclerView.Adapter<?> adapter = view == null ? null : view.getAdapter();
        if (adapter != null && position >= 0 && position < adapter.getItemCount()) {
            view.smoothScrollToPosition(position);
        }
    }
}
