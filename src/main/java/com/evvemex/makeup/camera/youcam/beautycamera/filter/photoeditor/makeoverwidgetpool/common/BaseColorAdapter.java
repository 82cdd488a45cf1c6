package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common;

import android.app.Activity;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.EmptyTemplate;

import java.util.Collections;
import java.util.List;

/**
 * List adapter of color swatches: each item is a palette whose detected colors are cached on it
 * once loaded. A panel list (CommonAdapter), so a swatch row's SKU buttons reach the triggers that
 * SkuItemActionUnit stores on it.
 */
public abstract class BaseColorAdapter<ITEM extends BaseColorAdapter.BaseColorItem, VH extends BaseColorAdapter.BaseColorViewHolder> extends CommonAdapter<ITEM, VH> {

    public BaseColorAdapter(Activity activity, List<? extends ActionTriggers.ViewTypeFactory<VH>> factories) {
        super(activity, factories);
    }

    public BaseColorAdapter(Activity activity, List<? extends ActionTriggers.ViewTypeFactory<VH>> factories, boolean subtractPadding) {
        super(activity, factories);
    }

    /**
     * A swatch: a palette and its colors once loaded (none before). It is a panel list item keyed
     * by the palette's id, as the panels' exclusive-mode action row reads the selected swatch.
     */
    public static class BaseColorItem extends CommonAdapter.ColorItem {
        private final SkuUnit.Palette palette;
        private List<YMKPrimitiveData.DetectedColor> colors = Collections.emptyList();

        public BaseColorItem() {
            this(SkuUnit.Palette.NONE);
        }

        public BaseColorItem(SkuUnit.Palette palette) {
            super(palette.getId(), new EmptyTemplate(), "", "", false, null);
            this.palette = palette;
        }

        public SkuUnit.Palette getPalette() {
            return palette;
        }

        public List<YMKPrimitiveData.DetectedColor> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
            this.colors = colors;
        }

        /** The palette's id. */
        public String getPrimitive() {
            return palette.getId();
        }

        /** The shade number shown on the swatch. */
        public String getSerialText() {
            return palette.getIndexString();
        }

        public SkuUnit.SkuItem<?> getSkuItem() {
            return palette;
        }
    }

    /** A swatch's holder; with subtractPadding its item view loses its own padding. */
    public static class BaseColorViewHolder extends CommonAdapter.PanelViewHolder {
        public BaseColorViewHolder(View view) {
            this(view, true);
        }

        public BaseColorViewHolder(View view, boolean subtractPadding) {
            super(view);
            if (subtractPadding) {
                view.setPadding(0, 0, 0, 0);
            }
        }
    }
}
