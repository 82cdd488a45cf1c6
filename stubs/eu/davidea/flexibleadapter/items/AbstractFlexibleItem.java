/*
 * Keeps the item flags, with only draggable and swipeable off at first, and uses the layout
 * resource as the view type.
 */
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Stands in for flexible-adapter's base item (outside code): holds the item flags; the view type
 * is the layout.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    protected boolean mEnabled = true;
    protected boolean mSelectable = true;
    protected boolean mDraggable;
    protected boolean mSwipeable;

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public boolean isSelectable() {
        return mSelectable;
    }

    @Override
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    @Override
    public boolean isDraggable() {
        return mDraggable;
    }

    @Override
    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    @Override
    public boolean isSwipeable() {
        return mSwipeable;
    }

    @Override
    public void setSwipeable(boolean swipeable) {
        mSwipeable = swipeable;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible newItem) {
        return true;
    }

    @Override
    public int getItemViewType() {
        return getLayoutRes();
    }
}
