/*
 * Builds the ordered pattern list that a live-makeup panel shows for one beauty mode, and serves
 * its cells. The constructor gathers pattern ids from PanelDataCenter: built-in ones first, then
 * downloaded ones in reversed order. loadItems then filters those ids, keeping installed patterns
 * through getPatternNames and live-supported ones through the support mode, and stores them in
 * items. getCount, getItem and getView all read items, so names only feeds that first build.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The live camera's pattern list of one beauty mode: built-in patterns first, then downloaded ones
 * (newest first), each shown in a {@link PatternCellView}.
 */
public class LivePatternAdapter extends SelectableAdapter {
    final BeautyMode mode;
    final ActivityImageLoader imageLoader;
    final List<String> names = new ArrayList<>();
    final List<PatternCellView.PatternItemData> items = new ArrayList<>();

    public LivePatternAdapter(Activity activity, BeautyMode mode) {
        super(activity);
        this.mode = mode;
        this.imageLoader = ActivityImageLoader.getForActivity(activity);
        names.addAll(PanelDataCenter.getPatternIdsBySource(mode, YMKPrimitiveData.SourceType.DEFAULT));
        List<String> downloaded = PanelDataCenter.getPatternIdsBySource(mode, YMKPrimitiveData.SourceType.DOWNLOAD);
        // Reverses the downloaded ids before appending them, so downloads returned as a, b, c come
        // after the built-ins as c, b, a.
        Collections.reverse(downloaded);
        names.addAll(downloaded);
        // Runs once names is complete. items stays empty until this call, and nothing in this
        // class rebuilds it afterwards.
        loadItems();
    }

    /** Fills items with the live-supported patterns of names, in their order. */
    protected void loadItems() {
        for (String id : getPatternNames(names)) {
            YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(id);
            // A pattern is dropped when PanelDataCenter has no data for its id or its mode is not
            // live, so items can be shorter than names and positions index items only.
            if (pattern != null && pattern.getSupportMode().isLiveSupported()) {
                items.add(new PatternCellView.PatternItemData(pattern));
            }
        }
    }

    /** The ids of the list whose patterns are still installed. */
    List<String> getPatternNames(List<String> ids) {
        List<String> valid = new ArrayList<>();
        for (String id : ids) {
            if (PanelDataCenter.isPatternAvailable(id)) {
                valid.add(id);
            }
        }
        return valid;
    }

    public PatternCellView.PatternItemData getPatternItem(int position) {
        // Positions out of range, including -1 for no selection, give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getPatternItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when the list passes one; it is cast to PatternCellView, the
        // only cell type this adapter creates.
        PatternCellView view = convertView != null ? (PatternCellView) convertView : new PatternCellView(context);
        // The tag records which row the cell currently shows.
        view.setTag(position);
        view.loadImage(imageLoader, getPatternItem(position).name);
        view.setNewIconVisible(getPatternItem(position).isNew);
        return view;
    }
}
