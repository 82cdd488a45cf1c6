/*
 * List adapter whose rows each wrap an SKU set state, with a lookup from an SKU set state to its
 * row by the set's GUID.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.app.Activity;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuSetUnit;

import java.util.List;

/**
 * An adapter for SKU's
 */
public abstract class SkuListAdapter<ITEM extends SkuListAdapter.SkuItem, VH extends SkuListAdapter.SkuViewHolder> extends ListAdapter<ITEM, VH> {

    public SkuListAdapter(final Activity activity, final List<? extends ActionTriggers.ViewTypeFactory<VH>> factories) {
        super(activity, factories);
    }

    public int indexOfSku(final SkuSetUnit.SkuSetState sku) {
        // Compares GUIDs with equals and returns the first match, or -1. sku and every item's SKU
        // set must be non-null.
        for (int i = 0, size = items.size(); i < size; ++i) {
            if (items.get(i).getSkuId().equals(sku.getSkuSet().getGuid())) {
                return i;
            }
        }

        return -1;
    }

    public static class SkuItem implements ListAdapter.ListItem {

        /**
         * Shared placeholder holding SkuSetState.EMPTY, so getSkuId reads that empty state's GUID.
         */
        public static final SkuItem EMPTY = new SkuItem();

        private final SkuSetUnit.SkuSetState sku;

        public SkuItem() {
            this.sku = SkuSetUnit.SkuSetState.EMPTY;
        }

        public SkuItem(final SkuSetUnit.SkuSetState sku) {
            this.sku = sku;
        }

        public String getSkuId() {
            return sku.getSkuSet().getGuid();
        }

        public SkuSetUnit.SkuSetState getSku() {
            return sku;
        }

    }

    public static class SkuViewHolder extends ActionTriggers.TriggerEvent {

        public SkuViewHolder(final View view) {
            super(view);
        }

    }

}
