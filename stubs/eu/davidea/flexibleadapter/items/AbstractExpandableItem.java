/*
 * Keeps the expanded flag and a sub item list made on first add; getSubItem gives null for a
 * missing list or an index out of range.
 */
package eu.davidea.flexibleadapter.items;

import eu.davidea.viewholders.ExpandableViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for flexible-adapter's expandable item (outside code): keeps the sub items and the
 * expanded state.
 */
public abstract class AbstractExpandableItem<VH extends ExpandableViewHolder, S extends IFlexible>
        extends AbstractFlexibleItem<VH> implements IExpandable<VH, S> {
    protected boolean mExpanded;
    protected List<S> mSubItems;

    @Override
    public boolean isExpanded() {
        return mExpanded;
    }

    @Override
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public int getExpansionLevel() {
        return 0;
    }

    @Override
    public final List<S> getSubItems() {
        return mSubItems;
    }

    public S getSubItem(int position) {
        return mSubItems != null && position >= 0 && position < mSubItems.size() ? mSubItems.get(position) : null;
    }

    public AbstractExpandableItem addSubItem(S subItem) {
        if (mSubItems == null) {
            mSubItems = new ArrayList<>();
        }
        mSubItems.add(subItem);
        return this;
    }
}
