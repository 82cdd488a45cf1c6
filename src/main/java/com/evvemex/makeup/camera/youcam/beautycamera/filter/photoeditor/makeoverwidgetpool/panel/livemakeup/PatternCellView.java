/*
 * Checkable cell for a pattern in the live pattern lists. The constructor inflates the layout from
 * getLayoutId into the cell and finds the image and "new" badge views; subclasses change only that
 * layout. Checked state is stored as the view's selected state, so checking a cell drives what
 * selection-based drawables show. PatternItemData copies from a PatternData the fields that the
 * adapters and panels read.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.pf.ymk.model.YMKPrimitiveData;

public class PatternCellView extends RelativeLayout implements Checkable {

    protected ImageView patternImage;
    private View newIcon;

    public PatternCellView(final Context context) {
        super(context);

        // getLayoutId is called from this constructor, before any subclass constructor body runs,
        // so overrides must not depend on the subclass's own fields.
        initViews(context);
    }

    private void initViews(final Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(), this);

        // A layout may lack either view; the field is then null, and loadImage or
        // setNewIconVisible silently does nothing.
        patternImage = (ImageView) findViewById(R.id.panel_beautify_template_button_image);
        newIcon = findViewById(R.id.panel_beautify_template_new_icon);
    }

    protected int getLayoutId() {
        return R.layout.item_live_pattern;
    }

    public void loadImage(ActivityImageLoader imageLoader, final String url) {
        if (patternImage != null) {
            // Clearing the old bitmap first keeps a recycled cell from showing the previous
            // pattern while the new image loads.
            patternImage.setImageBitmap(null);
            imageLoader.loadInto(url, patternImage);
        }
    }

    public void setNewIconVisible(boolean isVisible) {
        if (newIcon != null) {
            // GONE removes the badge from layout; VISIBLE shows it.
            int modeVisibility = isVisible ? View.VISIBLE : View.GONE;
            newIcon.setVisibility(modeVisibility);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setSelected(!isSelected());
    }

    public static class PatternItemData {
        public final String name;
        public final String imagePath;
        /** The pattern's guid, by which it is applied and stored. */
        public final String guid;
        public final YMKPrimitiveData.SourceType sourceType;
        /**
         * The only mutable field, copied from the pattern's new flag at construction and read by
         * the adapters to show the badge.
         */
        public boolean isNew;

        public PatternItemData(YMKPrimitiveData.PatternData patternData) {
            name = patternData.getName();
            imagePath = patternData.getImagePath();
            guid = patternData.getGuid();
            sourceType = patternData.getSourceType();
            isNew = patternData.isNew();
        }
    }
}
