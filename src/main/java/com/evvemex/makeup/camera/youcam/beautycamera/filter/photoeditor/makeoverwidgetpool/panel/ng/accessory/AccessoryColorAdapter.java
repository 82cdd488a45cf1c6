/*
 * Lists the colours of one style as swatches, one per position of the held style data, on top of
 * the ActionTriggers base. Binding a position fetches that position's mask and its list of
 * detected colours from the style data and hands both to a ColorViewHolder. The holder fills the
 * swatch with one to four colours, or makes it transparent for any other count. Every position
 * uses the single COLOR view type, built from item_color_feature.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

import widget.MultiColorView;

final class AccessoryColorAdapter extends ActionTriggers<AccessoryColorAdapter.ColorViewHolder> {
    /**
     * Fixed at construction and never replaced; every position the adapter binds is an index into
     * it.
     */
    private final PanelDataCenter.StyleData panelData;

    AccessoryColorAdapter(Activity activity, PanelDataCenter.StyleData panelData) {
        // Hands every ViewType value to the base class; getItemViewType answers with ordinals of
        // this same enum.
        super(activity, Arrays.asList(ViewType.values()));
        this.panelData = panelData;
    }

    public PanelDataCenter.StyleData getPanelData() {
        return panelData;
    }

    /** The mask of the style's colour at the position. */
    YMKPrimitiveData.Mask getMaskAt(int position) {
        return panelData.getMask(position);
    }

    /**
     * Maps a mask to a colour through TemplateUtils using this adapter's style data; binding does
     * not call it.
     */
    int getColorForMask(YMKPrimitiveData.Mask mask) {
        return TemplateUtils.colorFor(panelData, mask);
    }

    @Override
    public int getItemViewType(int position) {
        // Only one type exists, so every row is a ColorViewHolder whatever the position.
        return ViewType.COLOR.ordinal();
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        // The base class binds first, then this position's mask and colours are set on the holder.
        super.onBindViewHolder(holder, position);
        holder.setMask(getMaskAt(position));
        holder.setColors(panelData.get(position));
    }

    @Override
    public int getItemCount() {
        // The count follows the style data, so getMaskAt and panelData.get are only asked for
        // positions 0 to size minus one.
        return panelData.size();
    }

    public static class ColorViewHolder extends ActionTriggers.TriggerEvent {

        private final MultiColorView colorView;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.colorItemColor);
            // hot icon
            itemView.findViewById(R.id.colorItemHotIcon).setVisibility(View.GONE);
        }

        /** Shows the colour's mask image in the swatch, where the layout has a mask view. */
        final void setMask(YMKPrimitiveData.Mask mask) {
            // The mask view is looked up on every bind rather than kept; a layout without
            // colorItemMask gives null and the mask step is skipped.
            android.widget.ImageView maskView = itemView.findViewById(R.id.colorItemMask);
            if (maskView != null) {
                // A null mask or a mask without a path clears the image by passing a null URI;
                // otherwise the path is turned into a file URI.
                maskView.setImageURI(mask == null || mask.getPath() == null ? null : android.net.Uri.fromFile(new java.io.File(mask.getPath())));
            }
        }

        public final void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
            // Picks the MultiColorView call by list size: one colour becomes a plain background,
            // two or four go to setColors, and three go to a setColors overload with an extra 0.8F
            // argument. The list itself must not be null, since size() is read first.
            if (colors.size() == 1) {
                YMKPrimitiveData.DetectedColor detectedColor1 = colors.get(0);
                colorView.setBackgroundColor(detectedColor1.getColor());
            }
            else if (colors.size() == 2) {
                YMKPrimitiveData.DetectedColor detectedColor1 = colors.get(0);
                YMKPrimitiveData.DetectedColor detectedColor2 = colors.get(1);
                colorView.setColors(detectedColor1.getColor(), detectedColor2.getColor());
            }
            else if (colors.size() == 3) {
                YMKPrimitiveData.DetectedColor detectedColor1 = colors.get(0);
                YMKPrimitiveData.DetectedColor detectedColor2 = colors.get(1);
                YMKPrimitiveData.DetectedColor detectedColor3 = colors.get(2);
                colorView.setColors(detectedColor1.getColor(), detectedColor2.getColor(), detectedColor3.getColor(), 0.8F);
            }
            else if (colors.size() == 4) {
                YMKPrimitiveData.DetectedColor detectedColor1 = colors.get(0);
                YMKPrimitiveData.DetectedColor detectedColor2 = colors.get(1);
                YMKPrimitiveData.DetectedColor detectedColor3 = colors.get(2);
                YMKPrimitiveData.DetectedColor detectedColor4 = colors.get(3);
                colorView.setColors(detectedColor1.getColor(), detectedColor2.getColor(), detectedColor3.getColor(), detectedColor4.getColor());
            }
            else {
                // Reached for an empty list or one with five or more colours, which both show a
                // transparent swatch.
                colorView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<ColorViewHolder> {
        COLOR {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflate(inflater, parent);
            }

            public ColorViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                // Builds its own inflater from the parent's context instead of using the one
                // passed in.
                final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                // Passing false leaves attaching the row to the list itself.
                final View view = layoutInflater.inflate(R.layout.item_color_feature, parent, false);
                return new ColorViewHolder(view);
            }
        }
    }
}
