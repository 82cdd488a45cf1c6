package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SKU panel's vendor menu: one item per vendor. Edit lists the vendors in a column; Live pages
 * them over a horizontal grid.
 */
public abstract class SkuVendorAdapter extends ListAdapter<SkuVendorAdapter.VendorItem, SkuVendorAdapter.VendorHolder> {

    SkuVendorAdapter(Activity activity, int viewTypeCount, List<VendorItem> items) {
        super(activity, Collections.<ActionTriggers.ViewTypeFactory<VendorHolder>>nCopies(viewTypeCount, (inflater, parent) ->
                new VendorHolder(inflater.inflate(R.layout.item_sku_vendor, parent, false))), items);
    }

    /** PERFECT goes last: the first vendor gives the unit's default SKU (SkuUnit.findVendorSku). */
    static void sortVendors(List<VendorEntry> vendors) {
        Collections.sort(vendors, (l, r) -> Boolean.compare(l == VendorEntry.PERFECT, r == VendorEntry.PERFECT));
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).viewType;
    }

    @Override
    public void onBindViewHolder(VendorHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.text.setText(getItem(position).vendor.getDisplayName());
    }

    public final VendorItem getItemAt(int position) {
        return getItem(position);
    }

    /** Selects the position; false when it already was the selection. */
    boolean select(int position) {
        if (position == getSelectedPosition()) return false;
        setSelectedPosition(position);
        return true;
    }

    int indexOf(String vendorName) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).vendor.getVendorName().equals(vendorName)) return i;
        }
        return -1;
    }

    /** A vendor with the view type of its menu row. */
    public static final class VendorItem implements ListAdapter.ListItem {
        final VendorEntry vendor;
        final int viewType;

        VendorItem(VendorEntry vendor, int viewType) {
            this.vendor = vendor;
            this.viewType = viewType;
        }

        public VendorEntry getVendor() {
            return vendor;
        }
    }

    static final class VendorHolder extends ActionTriggers.TriggerEvent {
        final TextView text;

        VendorHolder(View itemView) {
            super(itemView);
            text = (TextView) findView(R.id.sku_vendor_text);
        }
    }

    /** The column menu of the edit and camera panels. */
    public static final class Edit extends SkuVendorAdapter {
        public enum ViewType { PERFECT, LUXURY, VENDOR }

        Edit(Activity activity, List<VendorItem> items) {
            super(activity, ViewType.values().length, items);
        }
    }

    /** The paged grid of the live and consultation panels: SPAN_COUNT rows, PAGE_SIZE vendors a page. */
    public static final class Live extends SkuVendorAdapter {
        public enum ViewType { VENDOR }

        private static final int SPAN_COUNT = 2, PAGE_SIZE = 8;

        Live(Activity activity, List<VendorEntry> vendors) {
            super(activity, 1, toItems(vendors));
        }

        private static List<VendorItem> toItems(List<VendorEntry> vendors) {
            List<VendorItem> items = new ArrayList<>();
            for (VendorEntry vendor : vendors) items.add(new VendorItem(vendor, ViewType.VENDOR.ordinal()));
            return items;
        }

        int getSpanCount() {
            return SPAN_COUNT;
        }

        int getPageCount() {
            return (getItemCount() + PAGE_SIZE - 1) / PAGE_SIZE;
        }

        /** The page of a position; a position before the first (-1) is page 0. */
        static int toPage(int position) {
            return Math.max(position, 0) / PAGE_SIZE;
        }

        static boolean isFirstInPage(int position) {
            return position % PAGE_SIZE == 0;
        }
    }
}
