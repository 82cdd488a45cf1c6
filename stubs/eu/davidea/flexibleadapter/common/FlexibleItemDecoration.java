/*
 * Pads rows of the added view types, or every row while none is added, by the dp offset in pixels.
 * It reserves and paints the divider below rows of the divider's types, just past the row's bottom
 * margin.
 */
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for flexible-adapter's item decoration (outside code): an offset (in dp) around rows
 * of the added view types and a divider drawn below rows of the divider's view types.
 */
public class FlexibleItemDecoration extends RecyclerView.ItemDecoration {
    private final Context context;
    private final Set<Integer> offsetViewTypes = new HashSet<>();
    private final Set<Integer> dividerViewTypes = new HashSet<>();
    private int offset;
    private Drawable divider;

    public FlexibleItemDecoration(Context context) {
        this.context = context;
    }

    public FlexibleItemDecoration addItemViewType(int viewType) {
        offsetViewTypes.add(viewType);
        return this;
    }

    public FlexibleItemDecoration withOffset(int offsetDp) {
        offset = (int) (context.getResources().getDisplayMetrics().density * offsetDp);
        return this;
    }

    public FlexibleItemDecoration withDivider(int resId, Integer... viewTypes) {
        divider = ContextCompat.getDrawable(context, resId);
        dividerViewTypes.addAll(Arrays.asList(viewTypes));
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (offsetViewTypes.isEmpty() || offsetViewTypes.contains(holder.getItemViewType())) {
            outRect.set(offset, offset, offset, offset);
        }
        if (divider != null && dividerViewTypes.contains(holder.getItemViewType())) {
            outRect.bottom += divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (dividerViewTypes.contains(parent.getChildViewHolder(child).getItemViewType())) {
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                divider.setBounds(child.getLeft(), top, child.getRight(), top + divider.getIntrinsicHeight());
                divider.draw(canvas);
            }
        }
    }
}
