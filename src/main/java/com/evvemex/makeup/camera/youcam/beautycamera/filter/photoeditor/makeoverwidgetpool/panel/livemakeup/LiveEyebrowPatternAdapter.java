/*
 * List adapter for live eyebrow patterns. loadItems looks up each pattern id through
 * PanelDataCenter and keeps only the patterns that are found and marked live-supported, in their
 * original order. getView turns each kept item into a cell, loads its image and sets its new
 * badge. Every position reports the PATTERN view type, so a freshly built cell is a PatternCell
 * using the shared item_live_pattern layout.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

class LiveEyebrowPatternAdapter extends LivePatternAdapter {

    public LiveEyebrowPatternAdapter(Activity activity) {
        super(activity, BeautyMode.EYE_BROW);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types are declared, ORIGINAL and PATTERN, so the list keeps recycled views for
        // each.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets PATTERN, ordinal 1, whatever its index.
        ViewType viewType = ViewType.PATTERN;
        return viewType.ordinal();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int viewType = getItemViewType(position);
        final PatternCellView view;
        if (convertView != null) {
            // A recycled view is reused as-is after a cast; it is never re-inflated for another
            // layout.
            view = (PatternCellView) convertView;
        } else if (viewType == ViewType.ORIGINAL.ordinal()) {
            view = new OriginalPatternCell(context);
        } else {
            view = new PatternCell(context);
        }
        view.setTag(position);
        view.loadImage(imageLoader, getPatternItem(position).name);
        view.setNewIconVisible(getPatternItem(position).isNew);
        return view;
    }

    @Override
    protected void loadItems() {
        List<String> patternIds = getPatternNames(names);
        for (int i = 0; i < patternIds.size(); i++) {
            YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(patternIds.get(i));
            // An unknown id (null lookup) and a pattern without live support are both skipped. For
            // example, ids [a, b, c] where b is unknown and c is not live give one item, a.
            if (pattern != null && pattern.getSupportMode().isLiveSupported()) {
                items.add(new PatternCellView.PatternItemData(pattern));
            }
        }
    }

    private static class OriginalPatternCell extends PatternCellView {

        public OriginalPatternCell(final Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eyebrow_original_pattern;
        }
    }

    private static class PatternCell extends PatternCellView {

        public PatternCell(final Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_pattern;
        }
    }

    enum ViewType {
        ORIGINAL, PATTERN
    }
}
