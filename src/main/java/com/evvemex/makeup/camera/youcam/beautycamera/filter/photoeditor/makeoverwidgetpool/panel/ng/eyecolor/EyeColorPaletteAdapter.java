/*
 * Shows eye color palettes in a list where every row uses the single COLOR view type, wrapping
 * each SkuUnit.Palette in the nested ColorItem. isLocked marks a row as locked when its position
 * is valid and the base adapter reports it as not enabled.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyecolor;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;

import java.util.Arrays;

final class EyeColorPaletteAdapter extends ColorAdapter {

    public EyeColorPaletteAdapter(@NonNull Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // Returns COLOR's ordinal, 0, for every position, because the enum has only one constant.
        return ViewType.COLOR.ordinal();
    }

    @NonNull
    @Override
    public ColorItem createItem(@NonNull SkuUnit.Palette item) {
        return new ColorItem(item);
    }

    /** A row that is there but may not be applied (ColorAdapter's locked row). */
    boolean isLocked(int position) {
        // Short-circuits on invalid positions: for -1 or a position past the end it returns false
        // without asking isItemEnabled.
        return isValidPosition(position) && !isItemEnabled(position);
    }

    /**
     * Shares its simple name with ColorAdapter.ColorItem, so the superclass is written fully
     * qualified to avoid naming this class itself.
     */
    public static class ColorItem extends com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorItem {

        public ColorItem(SkuUnit.Palette palette) {
            super(palette);
        }
    }

    public static class ColorViewHolder extends com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter.ColorViewHolder {

        public ColorViewHolder(@NonNull View view) {
            super(view);
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<ColorViewHolder> {

        COLOR {
            @NonNull
            @Override
            public ColorViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                // Inflates with the parent's context and leaves attaching the view to the list.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(view);
            }
        },
    }
}
