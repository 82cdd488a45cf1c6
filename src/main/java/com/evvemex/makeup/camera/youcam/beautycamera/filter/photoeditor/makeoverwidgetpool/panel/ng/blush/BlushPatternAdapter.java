package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.blush;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Blush patterns for BlushPanel, one row per pattern in the order given.
 */
class BlushPatternAdapter extends BaseFragmentListAdapter<BlushPatternAdapter.PatternItemHolder, BaseFragmentListAdapter.FragmentViewHolder> {
    BlushPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<SkuUnit.Pattern2> patterns) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        List<PatternItemHolder> items = new ArrayList<>();
        for (SkuUnit.Pattern2 pattern : patterns) {
            items.add(new PatternItemHolder(pattern));
        }
        replaceItems(items);
    }

    @Override
    public void onBindViewHolder(BaseFragmentListAdapter.FragmentViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.setThumbnail(getItem(position).getThumbnail());
    }

    static class PatternItemHolder extends BaseFragmentListAdapter.PatternItem {
        PatternItemHolder(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<BaseFragmentListAdapter.FragmentViewHolder> {
        PATTERN {
            @Override
            public BaseFragmentListAdapter.FragmentViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new BaseFragmentListAdapter.FragmentViewHolder(inflater.inflate(R.layout.item_pattern_feature, parent, false));
            }
        }
    }
}
