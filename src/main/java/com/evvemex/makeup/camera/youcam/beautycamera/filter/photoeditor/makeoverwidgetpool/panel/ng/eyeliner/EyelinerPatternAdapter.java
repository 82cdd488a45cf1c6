/*
 * Shows eyeliner patterns as thumbnails in a fragment-backed list. Each Pattern2 is wrapped in a
 * PatternItem in input order, and every position uses the single PATTERN view type and layout.
 * Binding defers to the base adapter and then sets the item's thumbnail. prepareForStore clears
 * the new badge on each listed item and refreshes the list once.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeliner;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EyelinerPatternAdapter extends BaseFragmentListAdapter<EyelinerPatternAdapter.PatternItem, EyelinerPatternAdapter.PatternViewHolder> {
    EyelinerPatternAdapter(@NonNull final Fragment fragment, @NonNull final RecyclerView recyclerView, @NonNull final List<SkuUnit.Pattern2> patterns) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        // Items keep the order of the input list; an empty list gives an empty adapter.
        List<PatternItem> items = new ArrayList<>();
        for (SkuUnit.Pattern2 pattern: patterns) {
            items.add(new PatternItem(pattern));
        }
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(@NonNull PatternViewHolder holder, int position) {
        // Base binding runs first, and the thumbnail is set after it.
        super.onBindViewHolder(holder, position);
        holder.setThumbnail(getItem(position).getThumbnail());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    /**
     * PATTERN is the only type, so every position returns the same ordinal as getPatternViewType.
     */
    @Override
    public int getItemViewType(int position) {
        return ViewType.PATTERN.ordinal();
    }

    /**
     * Subclasses that only pin the base types, so the adapter's generic parameters refer to this
     * package's classes.
     */
    static class PatternItem extends BaseFragmentListAdapter.PatternItem {
        PatternItem(@NonNull SkuUnit.Pattern2 pattern2) {
            super(pattern2);
        }
    }

    static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        PatternViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder> {
        PATTERN {
            @NonNull
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false));
            }
        }
    }

    @Override
    protected int getItemLayout() {
        // The same layout that ViewType.PATTERN inflates.
        return R.layout.item_pattern_feature;
    }

    /** The user goes to the store: the listed patterns are no longer new. */
    void prepareForStore() {
        // Only items that currently show the badge are cleared.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).isNew()) {
                getItem(i).clearNewBadge();
            }
        }
        // One refresh after the loop redraws all the cleared badges together.
        refresh();
    }
}
