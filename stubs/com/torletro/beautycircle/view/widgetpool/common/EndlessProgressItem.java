package com.torletro.beautycircle.view.widgetpool.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * Stands in for outside code: the row shown at the end of a list while more rows load.
 */
public class EndlessProgressItem extends AbstractFlexibleItem<RecyclerView.ViewHolder> {
    @Override
    public int getLayoutRes() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder.itemView instanceof TextView) {
            ((TextView) holder.itemView).setText("…");
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EndlessProgressItem;
    }

    @Override
    public int hashCode() {
        return EndlessProgressItem.class.hashCode();
    }
}
