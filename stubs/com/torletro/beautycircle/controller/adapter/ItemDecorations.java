package com.torletro.beautycircle.controller.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Stands in for outside code: the community SDK's list decorations.
 */
public final class ItemDecorations {
    private ItemDecorations() {
    }

    /** Puts half the given dimension around each item, so neighbours are one full spacing apart. */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacingRes;

        public SpacingDecoration(int spacingDimenRes) {
            spacingRes = spacingDimenRes;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int half = view.getResources().getDimensionPixelSize(spacingRes) / 2;
            outRect.set(half, half, half, half);
        }
    }
}
