/*
 * Lists colour palettes as swatches. The constructors register both ViewType factories with
 * DefaultColorAdapter, and setItems turns each palette into a ColorItem through createItem. A
 * position for which isLocked is true is drawn with the "none" layout; any other position is drawn
 * with the colour layout.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.blush;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;

import java.util.Arrays;

/**
 * Colours for BlushPanel (and, through FaceFoundationAdapter, FoundationPanel): the "none" item at
 * position 0, then the SKU's palettes.
 */
public class BlushPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder> {
    BlushPaletteAdapter(Activity activity, Iterable<SkuUnit.Palette> palettes) {
        this(activity);
        setItems(palettes);
    }

    /**
     * Registers the view types without loading any items, so a subclass can fill the list itself.
     */
    protected BlushPaletteAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position) {
        // The returned ordinal must line up with the factory list built from ViewType.values() in
        // the constructor, so both follow the enum's declaration order.
        return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorAdapter.ColorItem(palette);
    }

    public enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder> {
        NONE {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates with attachToRoot false, because RecyclerView attaches the holder's
                // view itself.
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        COLOR {
            @Override
            public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
            }
        }
    }
}
