/*
 * Holds an adapter's rows as a List and serves item lookups and the count to the ActionTriggers
 * base. The list starts empty and is swapped wholesale by replaceItems, which then refreshes the
 * views. removeItem edits the current list in place.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

/**
 * A base list adapter
 *
 * @see ActionTriggers
 * @see ListItem
 */
public class ListAdapter<ITEM extends ListAdapter.ListItem, VH extends ActionTriggers.TriggerEvent> extends ActionTriggers<VH> {

    /**
     * The list passed in last, kept by reference, so removeItem changes the caller's own list.
     */
    protected List<? extends ITEM> items;

    public ListAdapter(final Activity activity, final List<? extends ActionTriggers.ViewTypeFactory<VH>> factories) {
        // Starts with the immutable Collections.emptyList, so rows must come through replaceItems
        // before anything is removed.
        this(activity, factories, Collections.<ITEM>emptyList());
    }

    public ListAdapter(final Activity activity, final List<? extends ActionTriggers.ViewTypeFactory<VH>> factories, final List<? extends ITEM> items) {
        super(activity, factories);
        this.items = items;
    }

    /**
     * Replaces items
     */
    public final void replaceItems(final List<? extends ITEM> items) {
        // Replacing a non-empty list only logs a debug warning; the swap still happens.
        if (!this.items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is " +
                    "considered a bad practice because it is error prone.\n" +
                    "Supporting of this usage is subject to be removed in near future.");
        }

        this.items = items;
        refresh();
    }

    /**
     * Get the item at the specified position
     */
    public final ITEM getItem(final int position) {
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Get the selected item
     */
    public final ITEM getSelectedItem() {
        // Needs a selection: with position -1, List.get throws IndexOutOfBoundsException.
        final int selectedPosition = getSelectedPosition();

        return getItem(selectedPosition);
    }

    public void removeItem(final int position) {
        // The stored list must be mutable. remove(int) shifts later rows up by one, and refresh
        // then updates the views.
        items.remove(position);
        refresh();
    }

    public interface ListItem {
    }
}
