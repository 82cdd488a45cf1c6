/*
 * Lists eyeliner colors as a default entry followed by one ColorItem per palette, each drawn with
 * one of two layouts. The layout for a position comes from isLocked: locked positions use the NONE
 * layout, the rest use COLOR.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeliner;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.pf.common.utility.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;

class EyelinerPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
    EyelinerPaletteAdapter(@NonNull final Activity activity, @NonNull final Iterable<SkuUnit.Palette> palettes) {
        super(activity, Arrays.asList(ViewType.values()));
        // At construction DEFAULT_ITEM is placed first, so the palette at input index i ends up at
        // adapter position i + 1.
        replaceItems(CollectionUtils.concat(Collections.singletonList(DEFAULT_ITEM), toItems(palettes)));
    }

    @Override
    public int getItemViewType(int position) {
        // The layout depends on isLocked, not on being the first position.
        return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @NonNull
    @Override
    public ColorAdapter.ColorItem createItem(@NonNull final SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    /**
     * The ordinals returned by getItemViewType match the order of the values() list passed to the
     * super constructor, so reordering these constants changes which layout a type gets.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder> {
        NONE {
            @NonNull
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        }, COLOR {
            @NonNull
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Unlike NONE, this builds its inflater from the parent's context rather than
                // using the one passed in.
                return new ColorAdapter.ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
