/*
 * Lists contour or highlight palettes in consultation mode on top of FaceContourPaletteAdapter.
 * Three row factories are handed to the base adapter in declaration order, and each one chooses
 * the accessibility layout when it creates a row. bindPaletteHolder adds the selected state, a
 * spoken description for locked rows that names contour or highlight from the subType given at
 * construction, and luxury backgrounds for PALETTE rows. getSkuColors turns the selected palette
 * into Pattern2 entries for the SKU, and falls back to the SKU's own patterns when the lookup
 * finds nothing.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AccessibilityText;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.ViewTypeFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour.FaceContourPaletteAdapter;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LiveFaceContourPaletteAdapter extends FaceContourPaletteAdapter
{
    /**
     * The index of each constant in values() becomes its int view type, which bindPaletteHolder
     * compares with PALETTE.ordinal().
     */
    enum ViewType implements ViewTypeFactory<PaletteHolder>
    {
        NONE {
            @Override
            public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new PaletteHolder(inflater.inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none : R.layout.item_color_none_accessibility, parent, false));
            }
        },
        PALETTE {
            @Override
            public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_live_contour : R.layout.item_template_live_contour_accessibility, parent, false);
                // The second argument is true only for the standard layout. SUB_PALETTE rows use
                // the one-argument constructor instead.
                return new PaletteHolder(view, !ConsultationModeUnit.isAccessibilityMode());
            }
        },
        SUB_PALETTE {
            @Override
            public PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_template_face_contour_sub_palette : R.layout.item_template_face_contour_sub_palette_accessibility, parent, false);
                return new PaletteHolder(view);
            }
        },
        ;
    }

    /**
     * subType only picks the feature name in the locked description. Any value other than CONTOUR
     * names the highlight feature.
     */
    private final ItemSubType subType;

    LiveFaceContourPaletteAdapter(Activity context, ItemSubType subType)
    {
        super(context, Arrays.asList(ViewType.values()));
        this.subType = subType;
    }

    @Override
    public void bindPaletteHolder(PaletteHolder paletteHolder, int position)
    {
        // The base binding runs first so that the selection, description and background changes
        // below override it.
        super.bindPaletteHolder(paletteHolder, position);

        paletteHolder.itemView.setSelected(isItemSelected(position));
        if (isLocked(position)) {
            Resources resources = AppContext.get().getResources();
            // For example, an adapter built with ItemSubType.CONTOUR yields turn-off, then the
            // contour feature name, then button, while one built with HIGHLIGHT yields the
            // highlight feature name in the middle.
            String title = subType == ItemSubType.CONTOUR ? AccessibilityText.getFeatureName(SkuBeautyMode.FeatureMode.FACE_CONTOUR_PATTERN) : AccessibilityText.getFeatureName(SkuBeautyMode.FeatureMode.FACE_HIGHLIGHT);
            String desc = resources.getString(R.string.accessibility_turn_off) + title + resources.getString(R.string.accessibility_button);
            paletteHolder.itemView.setContentDescription(desc);
        } else if (paletteHolder.getItemViewType() == ViewType.PALETTE.ordinal()){
            // The cast is needed because getItem returns the base item type.
            PaletteItem item = (PaletteItem) getItem(position);

            // For a luxury SKU, the luxury backgrounds replace the usual ones on the name and
            // border views. Other rows are left as the base binding made them.
            if(SkuUnit.isLuxurySku(item.getPalette().getSkuMetadata())){
                View name = paletteHolder.itemView.findViewById(R.id.itemName);
                View border = paletteHolder.itemView.findViewById(R.id.itemBorder);

                name.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                border.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            }
        }

    }

    @Override
    public List<SkuUnit.Pattern2> getSkuColors(SkuUnit skuUnit) {
        // -1 means no palette is selected, and in that case the result is an empty list rather
        // than the SKU's own patterns.
        int paletteIndex = getSelectedPosition();
        if (paletteIndex == -1) {
            return Collections.emptyList();
        } else {
            List<SkuUnit.Pattern2> result = new ArrayList<>();
            TemplateConsts.PatternPosition contour = TemplateConsts.PatternPosition.CONTOUR;
            // The position follows the sub types of skuUnit, not this adapter's subType field. It
            // is CONTOUR unless the unit lists HIGHLIGHT.
            if (skuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT)) {
                contour = TemplateConsts.PatternPosition.HIGHLIGHT;
            }

            int otherPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
            // The lookup covers two positions: the single contour or highlight position, and the
            // combined contour-plus-highlight position built above.
            List<Integer> positions = Arrays.asList(new Integer[]{contour.getValue(), otherPosition});
            YMKPrimitiveData.ColorPrimitive colorPrimitive = ((PaletteItem)this.getItem(paletteIndex)).getPalette().getData();
            String optionId = ((PaletteItem)this.getItem(paletteIndex)).getPalette().getIndexString();
            String colorId = ((PaletteItem)this.getItem(paletteIndex)).getPalette().getId();
            // The patterns are found by the palette id together with its index string, limited to
            // the two positions, with null as the last argument.
            List<String> contourColorIds = PanelDataCenter.getPatternIdsByPalette(colorId, optionId, positions, null);
            if (!CollectionUtils2.isEmpty(contourColorIds)) {
                Iterator<String> iterator = contourColorIds.iterator();

                // Each pattern id becomes one Pattern2 paired with the unit's currently selected
                // SKU, and the ids keep the order the lookup returned.
                while(iterator.hasNext()) {
                    String contourColorId = iterator.next();
                    SkuMetadata selectedSku = skuUnit.getSelectedSku();

                    SkuUnit.Pattern2 pattern = new SkuUnit.Pattern2(selectedSku, contourColorId);
                    result.add(pattern);
                }
            }

            // Falls back to the SKU's own patterns when none were found for this palette
            return result.isEmpty() ? skuUnit.getPatterns() : result;
        }
    }
}
