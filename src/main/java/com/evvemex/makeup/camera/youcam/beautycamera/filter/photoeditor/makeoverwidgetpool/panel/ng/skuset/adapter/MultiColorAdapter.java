/*
 * Builds a grid's items from SkuSetState values, with the EMPTY state always first, and picks one
 * of two item layouts by whether an item is EMPTY. load waits for every state's pattern loading
 * before it swaps the new list in on the main thread, so the grid keeps its old items until then.
 * Items are found by state identity.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.skuset.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * The grid of a hair-dye series' SKU sets: a "none" item (the EMPTY state) at 0, then one item per set.
 */
public class MultiColorAdapter extends ListAdapter<MultiColorAdapter.Item, ActionTriggers.TriggerEvent> {
    public MultiColorAdapter(Activity activity, ItemLayout.NoneEditLayout none, ItemLayout.ColorEditLayout color) {
        // The layout order sets the view types: type 0 is the none layout, type 1 the colour
        // layout.
        super(activity, Arrays.asList(none, color));
    }

    /** Loads the sets' patterns, then lists "none" and the sets (on the main thread). */
    public Completable load(List<SkuSetUnit.SkuSetState> states) {
        List<Item> list = new ArrayList<>();
        list.add(new Item(SkuSetUnit.SkuSetState.EMPTY));
        List<Completable> patterns = new ArrayList<>();
        for (SkuSetUnit.SkuSetState state : states) {
            list.add(new Item(state));
            patterns.add(state.loadPatterns());
        }
        // merge completes only after all loads complete; if any fails the error passes on and
        // replaceItems is not called. With no states it completes at once and the list holds only
        // the none item.
        return Completable.merge(patterns).observeOn(AndroidSchedulers.mainThread()).doOnComplete(() -> replaceItems(list));
    }

    /** The position of the state's item, or -1. */
    public int indexOf(SkuSetUnit.SkuSetState state) {
        for (int i = 0; i < getItemCount(); i++) {
            // Compared by reference, so only the same state object matches; once loaded, EMPTY is
            // found at position 0.
            if (getItem(i).getState() == state) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // EMPTY maps to type 0 and every other state to type 1.
        return getItem(position).getState() == SkuSetUnit.SkuSetState.EMPTY ? 0 : 1;
    }

    public static class Item implements ListAdapter.ListItem {
        private final SkuSetUnit.SkuSetState state;

        Item(SkuSetUnit.SkuSetState state) {
            this.state = state;
        }

        public SkuSetUnit.SkuSetState getState() {
            return state;
        }
    }

    public abstract static class ItemLayout implements ActionTriggers.ViewTypeFactory<ActionTriggers.TriggerEvent> {
        private final int layout;

        ItemLayout(int layout) {
            this.layout = layout;
        }

        @Override
        public ActionTriggers.TriggerEvent createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            return new ActionTriggers.TriggerEvent(inflater.inflate(layout, parent, false));
        }

        public static class NoneEditLayout extends ItemLayout {
            public NoneEditLayout(int layout) {
                super(layout);
            }
        }

        public static class ColorEditLayout extends ItemLayout {
            public ColorEditLayout(int layout) {
                super(layout);
            }
        }
    }
}
