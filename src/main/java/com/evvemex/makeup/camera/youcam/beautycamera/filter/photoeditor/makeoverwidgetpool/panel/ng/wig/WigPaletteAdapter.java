/*
 * Shows wig hair colors as swatches in a list with a single color view type. Each holder lays a
 * hair texture image onto its swatch when created. setColors paints the swatch from only the first
 * detected color at partial opacity. Items are built one per palette through createItem.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.wig;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

/**
 * Palette adapter for the wig panel.
 */
class WigPaletteAdapter extends ColorAdapter<ColorAdapter.ColorItem, WigPaletteAdapter.ColorViewHolder>
{
    /**
     * With only one type, getItemViewType always reports ordinal 0, the first entry of the list
     * given to super.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<ColorViewHolder>
    {
        COLOR
                {
                    @Override
                    public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return inflateViewHolder(inflater, parent);
                    }

                    public ColorViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new ColorViewHolder(inflater.inflate(R.layout.item_color_feature, parent, false));
                    }
                },
    }

    WigPaletteAdapter(Activity activity)
    {
        super(activity, Arrays.asList(ViewType.values()));
    }

    @Override
    public int getItemViewType(int position)
    {
        return ViewType.COLOR.ordinal();
    }

    @Override
    public ColorAdapter.ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorItem(palette);
    }

    public static class ColorViewHolder extends ColorAdapter.ColorViewHolder
    {
        public ColorViewHolder(View view)
        {
            super(view);
            // The texture is set once per holder in the constructor, so it stays across rebinds.
            ImageView overlay = (ImageView) findView(R.id.colorItemColorTexture);
            overlay.setImageResource(R.drawable.texture_hair);
        }

        @Override
        public final void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
            // An empty list leaves the swatch and serial color as they were, so a reused holder
            // keeps its previous row's color.
            if(!colors.isEmpty()) {
                YMKPrimitiveData.DetectedColor detectedColor = colors.get(0);
                this.updateSerialColor(detectedColor);
                // Alpha 204 of 255 draws the color at 80% opacity; for example red 200, green 100,
                // blue 50 becomes 0xCCC86432.
                this.colorView.setBackgroundColor(Color.argb(204, detectedColor.getRed(), detectedColor.getGreen(), detectedColor.getBlue()));
            }
        }
    }
}
