package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import w.RoundedColorView;

/**
 * The eye shadow colours of the photo editor's eye shadow panel: a "none" row, then one row per
 * palette; a sub-palette (some of a palette's colours) shows as a row of its one to five colours.
 */
public class EyeShadowPaletteAdapter extends DefaultColorAdapter<EyeShadowPaletteAdapter.EyeShadowItem, EyeShadowPaletteAdapter.EyeShadowViewHolder> {
    private static final int[] SUB_PALETTE_LAYOUTS = {R.layout.item_palette_sku_1_color, R.layout.item_palette_sku_2_color,
            R.layout.item_palette_sku_3_color, R.layout.item_palette_sku_4_color, R.layout.item_palette_sku_5_color};

    /** The row types, in the order their ordinals are registered. */
    public enum ViewType implements ActionTriggers.ViewTypeFactory<EyeShadowViewHolder> {
        NONE, PALETTE, SUB_PALETTE_COLOR_1, SUB_PALETTE_COLOR_2, SUB_PALETTE_COLOR_3, SUB_PALETTE_COLOR_4, SUB_PALETTE_COLOR_5;

        @Override
        public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
            if (this == NONE) {
                return new EyeShadowViewHolder(inflater.inflate(R.layout.item_color_none, parent, false));
            } else if (this == PALETTE) {
                return new EyeShadowViewHolder(inflater.inflate(R.layout.item_template_eye_shadow, parent, false));
            }
            return new EyeShadowSubViewHolder(inflater.inflate(SUB_PALETTE_LAYOUTS[ordinal() - SUB_PALETTE_COLOR_1.ordinal()], parent, false));
        }
    }

    public EyeShadowPaletteAdapter(Activity activity) {
        this(activity, Arrays.asList(ViewType.values()));
    }

    protected EyeShadowPaletteAdapter(Activity activity, List<? extends ActionTriggers.ViewTypeFactory<EyeShadowViewHolder>> factories) {
        super(activity, factories);
    }

    @Override
    protected EyeShadowItem createItem(SkuUnit.Palette palette) {
        return new EyeShadowItem(palette);
    }

    /** A sub-palette shows as a row of as many colours as it takes from its palette. */
    @Override
    public int getItemViewType(int position) {
        EyeShadowItem item = getItem(position);
        if (isDefaultItem(item)) {
            return ViewType.NONE.ordinal();
        }
        int count = item.getPalette().getIndices().size();
        if (item.isSubPalette() && count > 0) {
            return ViewType.SUB_PALETTE_COLOR_1.ordinal() + Math.min(count, SUB_PALETTE_LAYOUTS.length) - 1;
        }
        return ViewType.PALETTE.ordinal();
    }

    /** The sub-palette row of the palette, or else its plain row; -1 when the palette is not listed. */
    public int findSubPalettePosition(String paletteId) {
        int plain = -1;
        for (int i = 0; i < getItemCount(); i++) {
            EyeShadowItem item = getItem(i);
            if (!isDefaultItem(item) && TextUtils.equals(item.getPalette().getId(), paletteId)) {
                if (item.isSubPalette()) {
                    return i;
                }
                plain = plain < 0 ? i : plain;
            }
        }
        return plain;
    }

    /** Shows edited colours on every row of the palette. */
    public void updateColors(List<YMKPrimitiveData.DetectedColor> colors, String paletteGuid) {
        for (int i = 0; i < getItemCount(); i++) {
            EyeShadowItem item = getItem(i);
            if (!isDefaultItem(item) && TextUtils.equals(item.getPalette().getId(), paletteGuid)) {
                item.setColors(new ArrayList<>(colors));
                notifyItemChanged(i);
            }
        }
    }

    /** A palette row, or a sub-palette row when its palette names the colours it takes. */
    public static class EyeShadowItem extends ColorAdapter.ColorItem {
        public EyeShadowItem(SkuUnit.Palette palette) {
            super(palette);
        }

        public boolean isSubPalette() {
            return !TextUtils.isEmpty(getPalette().getIndexString());
        }
    }

    public static class EyeShadowViewHolder extends ColorAdapter.ColorViewHolder {
        private final View indicator;

        public EyeShadowViewHolder(View view) {
            super(view);
            indicator = findView(R.id.colorPickerAdjustMarker);
        }

        public EyeShadowViewHolder(View view, boolean subtractPadding) {
            super(view, subtractPadding);
            indicator = findView(R.id.colorPickerAdjustMarker);
        }

        /** The mark of a palette whose colours were adjusted in the colour picker. */
        public void setIndicatorVisibility(int visibility) {
            if (indicator != null) {
                indicator.setVisibility(visibility);
            }
        }
    }

    /** A sub-palette row: one swatch for each of its colours. */
    public static class EyeShadowSubViewHolder extends EyeShadowViewHolder {
        private final List<EyeShadowColorItem> colorItems = new ArrayList<>();

        public EyeShadowSubViewHolder(View view) {
            super(view);
            for (int id : new int[]{R.id.color1, R.id.color2, R.id.color3, R.id.color4, R.id.color5}) {
                View colorView = view.findViewById(id);
                if (colorView != null) {
                    colorItems.add(new EyeShadowColorItem(colorView));
                }
            }
        }

        @Override
        public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
            for (int i = 0; i < colorItems.size() && i < colors.size(); i++) {
                colorItems.get(i).setColor(colors.get(i));
            }
        }
    }

    /** One swatch of a sub-palette row: the colour, with a matte or a shimmer finish mark. */
    public static class EyeShadowColorItem {
        public final RoundedColorView colorView;
        public final View matteView;
        public final View shimmerView;

        public EyeShadowColorItem(View view) {
            colorView = view.findViewById(R.id.colorView);
            matteView = view.findViewById(R.id.colorItemMask);
            shimmerView = view.findViewById(R.id.textureShimmerImageView);
        }

        void setColor(YMKPrimitiveData.DetectedColor color) {
            colorView.setColor(color.getColor());
            matteView.setVisibility(color.isShimmer() ? View.INVISIBLE : View.VISIBLE);
            shimmerView.setVisibility(color.isShimmer() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
