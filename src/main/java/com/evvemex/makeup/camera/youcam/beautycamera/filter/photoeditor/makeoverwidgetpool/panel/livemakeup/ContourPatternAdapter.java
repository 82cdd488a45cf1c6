/*
 * Adapter for the contour texture row in a fragment-backed RecyclerView. setItems wraps each
 * SkuUnit.Pattern2 in a PatternItem and replaces the adapter's contents. onBindViewHolder lets the
 * base bind the row, then hands the holder its pattern. Every position uses the single PATTERN
 * view type, inflated from item_contour_pattern.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.FragmentViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContourPatternAdapter extends FragmentTextureAdapter<PatternItem, FragmentViewHolder> {

    ContourPatternAdapter(Fragment fragment, RecyclerView parent) {
        // The base adapter receives the enum's only factory, PATTERN.
        super(fragment, parent, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<FragmentViewHolder> {

        PATTERN {
            @Override
            public FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new FragmentViewHolder(inflater.inflate(R.layout.item_contour_pattern, parent, false));
            }
        };
    }

    @Override
    public int getItemViewType(final int position) {
        // Every position reports PATTERN, ordinal 0, because the enum has a single constant.
        return ViewType.PATTERN.ordinal();
    }

    public final void setItems(final Iterable<SkuUnit.Pattern2> patterns) {
        // A fresh list is built on each call, so earlier items are replaced wholesale; an empty
        // iterable leaves the adapter empty. The iterable itself must not be null, or the loop
        // throws.
        final List<PatternItem> items = new ArrayList<>();
        for (final SkuUnit.Pattern2 pattern : patterns) {
            items.add(new PatternItem(pattern));
        }
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(FragmentViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs after the base bind, so the pattern is the last thing set on the holder.
        holder.setPattern(getItem(position).getPattern());
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_contour_pattern;
    }

    @Override
    protected PatternItem createItem(SkuUnit.Pattern2 pattern) {
        return null;
    }
}
