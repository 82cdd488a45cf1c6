/*
 * Shows eyebrow color palettes as swatches, wrapping each SkuUnit.Palette in a
 * ColorAdapter.ColorItem. Rows the base adapter reports as locked use the "none" layout, and all
 * other rows use the plain color layout. View-type numbers are enum ordinals, and these match the
 * order of the ViewType list passed to the base constructor.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;

import java.util.Arrays;
import java.util.List;

class EyebrowsPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {

    EyebrowsPaletteAdapter(@NonNull Activity activity, @NonNull List<SkuUnit.Palette> colors) {
        super(activity, Arrays.asList(ViewType.values()));

        // Items are set during construction, so the palettes are in place before the adapter is
        // attached.
        setItems(colors);
    }

    @Override
    public int getItemViewType(int position) {
        // A locked position yields NONE (ordinal 0) and any other yields COLOR (ordinal 1).
        // Reordering the enum constants would swap these numbers.
        return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @NonNull
    @Override
    public ColorAdapter.ColorItem createItem(@NonNull SkuUnit.Palette item) {
        return new ColorAdapter.ColorItem(item);
    }


    enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder> {
        NONE {
            @NonNull
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                // NONE inflates with the supplied inflater, while COLOR builds one from the
                // parent's context. Both inflate without attaching to the parent.
                View view = li.inflate(R.layout.item_color_feature_none, parent, false);
                return new ColorAdapter.ColorViewHolder(view);
            }
        },
        COLOR {
            @NonNull
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature, parent, false);
                return new ColorAdapter.ColorViewHolder(view);
            }
        }
    }

}
