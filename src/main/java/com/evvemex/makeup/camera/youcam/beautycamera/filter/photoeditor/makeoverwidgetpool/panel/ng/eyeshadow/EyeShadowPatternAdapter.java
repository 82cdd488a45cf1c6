/*
 * Turns a list of SKU patterns into thumbnail rows on top of a fragment-aware base adapter. Each
 * bind loads the item's thumbnail and gives the holder the long-press listener registered for its
 * view type. The holder then asks that listener when it is long-clicked.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.pf.common.utility.AssetUtils;

import java.util.Arrays;

/**
 * Pattern list of the eye shadow panel: one thumbnail row per pattern of the selected palette,
 * with in-place download of premium patterns.
 */
final class EyeShadowPatternAdapter extends BaseFragmentListAdapter<EyeShadowPatternAdapter.PatternItem, EyeShadowPatternAdapter.PatternViewHolder> {
    /**
     * Long-press listeners are kept by view type. A type with no listener gives null, and its rows
     * do not handle long clicks.
     */
    private final SparseArray<ActionTriggers.OnItemTriggerListener> longTriggers = new SparseArray<>();

    EyeShadowPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind because holders are recycled. A listener registered later reaches a
        // shown row only when that row is bound again.
        holder.longTrigger = longTriggers.get(getItemViewType(position));
        // Skipped when the inflated layout has no image view with that id.
        if (holder.thumbnail != null) {
            holder.thumbnail.setImageBitmap(AssetUtils.loadBitmap(getItem(position).getThumbnail()));
        }
    }

    @Override
    protected int getItemLayout() {
        // This is the same layout that ViewType.PATTERN inflates.
        return R.layout.item_pattern_feature;
    }

    void setOnItemLongTriggerListener(int viewType, ActionTriggers.OnItemTriggerListener listener) {
        // Replaces any listener already kept for that view type.
        longTriggers.put(viewType, listener);
    }

    static final class PatternItem extends BaseFragmentListAdapter.PatternItem {
        /**
         * Wraps one pattern; the thumbnail path read at bind comes from the base item.
         */
        PatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    static final class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        private final ImageView thumbnail = (ImageView) findView(R.id.panel_beautify_template_button_image);
        private ActionTriggers.OnItemTriggerListener longTrigger;

        PatternViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected boolean handleLongClick() {
            // Returns false when no listener is set, so this holder leaves the long click
            // unhandled.
            return longTrigger != null && longTrigger.onTrigger(this);
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(inflater.inflate(R.layout.item_pattern_feature, parent, false));
            }
        }
    }
}
