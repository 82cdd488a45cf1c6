/*
 * A click on an enabled item collapses it when expanded and otherwise expands it, then reaches the
 * click listener. A long click only collapses, and is never consumed.
 */
package eu.davidea.viewholders;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Stands in for flexible-adapter's expandable view holder (outside code): a click expands or
 * collapses its item, a long click collapses it.
 */
public abstract class ExpandableViewHolder extends FlexibleViewHolder implements View.OnLongClickListener {
    public ExpandableViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public ExpandableViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        getContentView().setOnLongClickListener(this);
    }

    protected boolean isViewExpandableOnClick() {
        return true;
    }

    protected boolean isViewCollapsibleOnClick() {
        return true;
    }

    protected boolean isViewCollapsibleOnLongClick() {
        return true;
    }

    protected void toggleExpansion() {
        int position = getFlexibleAdapterPosition();
        if (isViewCollapsibleOnClick() && mAdapter.isExpanded(position)) {
            mAdapter.collapse(position);
        } else if (isViewExpandableOnClick()) {
            mAdapter.expand(position);
        }
    }

    @Override
    public void onClick(View view) {
        if (mAdapter.isEnabled(getFlexibleAdapterPosition())) {
            toggleExpansion();
        }
        super.onClick(view);
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getFlexibleAdapterPosition();
        if (mAdapter.isEnabled(position) && isViewCollapsibleOnLongClick() && mAdapter.isExpanded(position)) {
            mAdapter.collapse(position);
        }
        return false;
    }
}
