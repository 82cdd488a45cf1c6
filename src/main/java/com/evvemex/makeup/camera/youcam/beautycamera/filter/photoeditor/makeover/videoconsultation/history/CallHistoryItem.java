/*
 * Binds one call's row in the history list: the date always, and the empty text only while the
 * item has no sub items. The row is marked expanded from construction and cannot be selected, and
 * its identity-based equality keeps rows with the same date apart.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.videoconsultation.history;

import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.ExpandableViewHolder;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;

import java.util.List;

/**
 * One call of the call history: its date, with the looks tried in that call as sub items below it,
 * or the empty text when the call has none. It starts expanded.
 */
public class CallHistoryItem extends AbstractExpandableItem<CallHistoryItem.ViewHolder, IFlexible> {
    private final String date;
    private String emptyText;

    public CallHistoryItem(String date) {
        this.date = date;
        // Only marks the expanded state that the adapter reads when it lays out the sub items.
        setExpanded(true);
        setSelectable(false);
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.history_call_item;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.dateView.setText(date);
        // A null sub item list and an empty one both count as empty.
        boolean empty = getSubItems() == null || getSubItems().isEmpty();
        // The text is set even when the view is hidden, so a null emptyText just shows nothing.
        holder.emptyView.setText(emptyText);
        holder.emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Identity equality: two calls with the same date stay distinct items, so the adapter never
     * takes one for the other.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    /**
     * Matches the identity equals so hashed lookups agree with it.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    static final class ViewHolder extends ExpandableViewHolder {
        final TextView dateView;
        final TextView emptyView;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            dateView = view.findViewById(R.id.history_call_date);
            emptyView = view.findViewById(R.id.history_call_empty);
        }
    }
}
