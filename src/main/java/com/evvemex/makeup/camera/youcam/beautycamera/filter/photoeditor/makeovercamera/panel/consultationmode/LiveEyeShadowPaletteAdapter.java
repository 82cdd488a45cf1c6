/*
 * Supplies the row layouts for the eye shadow palette list in consultation mode and adjusts each
 * row after the base adapter has bound it. The enum constants act as view-holder factories and are
 * handed to the base adapter in declaration order. Each factory reads the accessibility flag at
 * the moment it inflates a row. onBindViewHolder lets the base class bind first, then sets the
 * selected state, gives locked rows a spoken description, and restyles unlocked PALETTE rows whose
 * SKU is a luxury one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.ViewTypeFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow.EyeShadowPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.ymk.model.SkuBeautyMode;

import java.util.Arrays;

/**
 * Eye shadow palette list for the live consultation panel. Each row type has a standard layout and
 * an accessibility layout, picked by ConsultationModeUnit.isAccessibilityMode().
 */
public class LiveEyeShadowPaletteAdapter extends EyeShadowPaletteAdapter
{
    /**
     * Row types are compared by ordinal, as onBindViewHolder does with PALETTE.ordinal(). values()
     * reaches the base adapter in declaration order, so reordering or inserting constants changes
     * which factory builds which row.
     */
    enum ViewType implements ViewTypeFactory<EyeShadowViewHolder>
    {
        NONE {
            @Override
            public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                // NONE inflates through the supplied inflater, while the other constants build
                // their own from the parent's context. In every constant the accessibility flag is
                // read only when a holder is created, not when it is later rebound.
                return new EyeShadowViewHolder(inflater.inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none : R.layout.item_color_none_accessibility, parent, false));
            }
        },
        PALETTE {
            @Override
            public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_live_eye_shadow :  R.layout.item_template_live_eye_shadow_accessibility, parent, false);
                // The second argument is true only for the standard layout and false for the
                // accessibility layout.
                return new EyeShadowViewHolder(view, !ConsultationModeUnit.isAccessibilityMode());
            }
        },
        SUB_PALETTE_COLOR_1 {
            @Override
            public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_1_color_cm : R.layout.item_palette_sku_1_color_cm_accessibility, parent, false);
                // The five SUB_PALETTE_COLOR constants differ only in their layout resource, one
                // per colour count from 1 to 5. All of them produce an EyeShadowSubViewHolder.
                return new EyeShadowSubViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_2 {
            @Override
            public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_2_color_cm : R.layout.item_palette_sku_2_color_cm_accessibility, parent, false);
                return new EyeShadowSubViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_3 {
            @Override
            public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_3_color_cm : R.layout.item_palette_sku_3_color_cm_accessibility, parent, false);
                return new EyeShadowSubViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_4 {
            @Override
            public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_4_color_cm : R.layout.item_palette_sku_4_color_cm_accessibility, parent, false);
                return new EyeShadowSubViewHolder(view);
            }
        },
        SUB_PALETTE_COLOR_5 {
            @Override
            public EyeShadowViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_palette_sku_5_color_cm : R.layout.item_palette_sku_5_color_cm_accessibility, parent, false);
                return new EyeShadowSubViewHolder(view);
            }
        },
        ;
    }

    LiveEyeShadowPaletteAdapter(Activity context)
    {
        // The index of a constant in this list is the int view type, so it must stay in step with
        // the ordinal checks in onBindViewHolder.
        super(context, Arrays.asList(ViewType.values()));
    }

    @Override
    public void onBindViewHolder(EyeShadowViewHolder viewHolder, int position)
    {
        // The base binding runs first so that the selection, description and background changes
        // below override anything it sets.
        super.onBindViewHolder(viewHolder, position);

        // The selected state is set on every bind because a recycled view still carries the state
        // of the row it showed before.
        viewHolder.itemView.setSelected(isItemSelected(position));
        // A locked row gets only the spoken description and never the luxury styling, because the
        // else branch is skipped.
        if (isLocked(position)) {
            Resources resources = AppContext.get().getResources();
            // The description joins three parts with no separator: the turn-off string, the eye
            // shadow feature name and the button string.
            String desc = resources.getString(R.string.accessibility_turn_off) + AccessibilityText.getFeatureName(SkuBeautyMode.FeatureMode.EYE_SHADOW) + resources.getString(R.string.accessibility_button);
            viewHolder.itemView.setContentDescription(desc);

        } else if (viewHolder.getItemViewType() == ViewType.PALETTE.ordinal()){
            EyeShadowItem item = getItem(position);

            // For a luxury SKU, the luxury backgrounds replace the usual ones on the name and
            // border views. Other rows are left as the base binding made them.
            if(SkuUnit.isLuxurySku(item.getPalette().getSkuMetadata())){
                View name = viewHolder.itemView.findViewById(R.id.itemName);
                View border = viewHolder.itemView.findViewById(R.id.itemBorder);

                name.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                border.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
        }
    }

}
