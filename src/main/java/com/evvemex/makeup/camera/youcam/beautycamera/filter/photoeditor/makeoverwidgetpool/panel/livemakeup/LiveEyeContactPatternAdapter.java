/*
 * List adapter for live eye-contact patterns that puts a "none" cell ahead of the patterns the
 * base adapter loads. loadItems adds the shared null item before calling the base loader, and
 * getItemViewType treats position 0 as NULL and every other position as PATTERN. When no recycled
 * view is passed, getView builds the cell class for that type, then loads the image and sets the
 * new badge for the item.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

public class LiveEyeContactPatternAdapter extends LivePatternAdapter {


    public LiveEyeContactPatternAdapter(Activity activity, BeautyMode mode) {
        super(activity, mode);
    }

    @Override
    protected void loadItems() {
        items.add(NullPatternCell.nullItem);
        super.loadItems();
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives NULL (ordinal 0); position 3, for example, gives PATTERN (ordinal 1).
        ViewType viewType = position == 0 ? ViewType.NULL : ViewType.PATTERN;
        return viewType.ordinal();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int viewType = getItemViewType(position);
        final PatternCellView view;
        if (convertView != null) {
            // A recycled view is cast without a type check. Because getViewTypeCount and
            // getItemViewType are overridden, the list hands back only views of the same type.
            view = (PatternCellView) convertView;
        } else if (viewType == ViewType.NULL.ordinal()) {
            view = new NullPatternCell(context);
        } else {
            view = new PatternCell(context);
        }
        view.setTag(position);
        // The item's name, not its imagePath, is passed as the url to load.
        view.loadImage(imageLoader, getPatternItem(position).name);
        view.setNewIconVisible(getPatternItem(position).isNew);
        return view;
    }

    enum ViewType {
        NULL, PATTERN
    }

    private static class NullPatternCell extends PatternCellView {

        /**
         * One static instance built from PatternData.NONE is shared by every adapter of this
         * class.
         */
        public static final PatternItemData nullItem = new PatternItemData(YMKPrimitiveData.PatternData.NONE);

        public NullPatternCell(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_null_pattern;
        }
    }

    private static class PatternCell extends PatternCellView {

        public PatternCell(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_pattern;
        }
    }
}
