/*
 * Backs the face contour palette list. The list holds a default row, then a PALETTE header the
 * first time each palette id appears, then one row per palette: NONE for Palette.NONE and
 * SUB_PALETTE otherwise. All onBindViewHolder overloads funnel into bindPaletteHolder, which fills
 * in names and description visibility, and for sub palette rows the color chips, adjustment
 * markers and accessibility text. setSubPalettes writes colors into matching sub palette rows and
 * rebinds, while isItemModified and the markers ask ColorPaletteEditor which colors were adjusted.
 * getSkuColors turns the first non-default row into patterns for a SKU unit, and chip drawables
 * come from the shared BITMAP_CACHE.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.CommonAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.ColorChooserPanel;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.ColorPaletteEditor;
import com.google.common.collect.ImmutableList;
import com.pf.common.cache.BitmapLruCache;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FaceContourPaletteAdapter
    extends DefaultColorAdapter
{
    /**
     * Shared by every holder for the chooser drawables, keyed by drawable resource id.
     */
    public static final BitmapLruCache<Integer> BITMAP_CACHE = new BitmapLruCache(64)
    {
        @Override
        protected Object create(Object key)
        {
            return loadBitmap((Integer)key);
        }

        // Tries the base cache's own creation first, then decodes the resource, and finally falls
        // back to a blank 1×1 ARGB_8888 bitmap, so a failed load still yields a usable bitmap.
        protected Bitmap loadBitmap(Integer resId)
        {
            Bitmap bitmap = (Bitmap)super.create(resId);
            if (Bitmaps.isValid(bitmap))
                return bitmap;
            bitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), resId);
            if (Bitmaps.isValid(bitmap))
                return bitmap;
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    };

    public FaceContourPaletteAdapter(Activity activity)
    {
        this(activity, Arrays.asList(ViewType.values()));
    }

    public FaceContourPaletteAdapter(Activity activity, List<? extends ActionTriggers.ViewTypeFactory<PaletteHolder>> viewTypes)
    {
        super(activity, viewTypes, false);
    }

    /**
     * Delegates to newPaletteItem, so items created through the base class get the same NONE or
     * SUB_PALETTE type as those built in setItems.
     */
    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette)
    {
        return newPaletteItem(palette);
    }

    @Override
    public void setItems(Iterable palettes)
    {
        // A header is added once per palette id, but every palette still gets its own row. Ids a,
        // a, b give DEFAULT, header a, row a, row a, header b, row b, and an empty input leaves
        // only the default row.
        ArrayList rows = new ArrayList();
        ArrayList guidsWithHeader = new ArrayList();
        rows.add(this.DEFAULT_ITEM);
        Iterator iterator = palettes.iterator();
        while (iterator.hasNext())
        {
            SkuUnit.Palette palette = (SkuUnit.Palette)iterator.next();
            if (!guidsWithHeader.contains(palette.getId()))
            {
                rows.add(new PaletteItem(palette, ViewType.PALETTE));
                guidsWithHeader.add(palette.getId());
            }
            rows.add(newPaletteItem(palette));
        }
        replaceItems(rows);
    }

    public void bindPaletteHolder(PaletteHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // selected drives the description rule below, while the row's activated state comes from
        // isItemSelected.
        boolean selected = position == getSelectedPosition();
        holder.itemView.setActivated(isItemSelected(position));
        PaletteItem item = (PaletteItem)getItem(position);
        // In consultation mode the badge counts only while preview mode is on.
        boolean badged = item.getPalette().hasFlag();
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
            badged = badged & ConsultationModeUnit.getInstance().isPreviewMode();
        holder.setItemName(getItemName(item));
        holder.setName((CharSequence)getItemDescription(item));
        // The description hides when it is empty, or when this row is
        // both selected and badged.
        holder.setNameVisibility(!TextUtils.isEmpty(getItemDescription(item)) && (!selected || !badged) ? View.VISIBLE : View.GONE);
        if (item.type == ViewType.SUB_PALETTE)
        {
            List<Integer> indices = item.getPalette().getIndices();
            List shownColors = new ArrayList();
            // The row's colors: those kept on the item (picked or loaded), else the palette's own
            // (the item's load by the base binding is still on its way).
            List<YMKPrimitiveData.DetectedColor> itemColors = item.getColors().isEmpty()
                    ? item.getPalette().getColors() : item.getColors();
            // With no indices every color is shown. Otherwise only the listed colors are shown, in
            // list order: indices [2, 0] show color 2 then color 0, and marker 0 reflects whether
            // color 2 was adjusted.
            if (CollectionUtils2.isEmpty((Collection)indices))
            {
                shownColors = itemColors;
            }
            else
            {
                // indices must have at most two entries, one per marker in markerIds, and each
                // entry must be below the size of itemColors.
                for (int j = 0; j < indices.size(); j++)
                {
                    int k = indices.get(j);
                    shownColors.add(itemColors.get(k));
                    holder.setMarkerVisibility(j, item, k);
                }
            }
            holder.bindSubColors(shownColors);
            // Finds the first row with this palette id, which is its header, since setItems puts
            // the header before the rows. A sub row right after a header at position 3 sits at 4
            // and is announced as number 1.
            int paletteIndex = indexOfPalette(item.getPalette().getId());
            SkuUnit.Palette palette = item.getPalette();
            String label = SkuManager2.getSkuDownloadCompletable().getAccessibilityLabel(palette.getSkuGuid(), palette.getId(), SkuUnit.isSkuWhiteListed(palette.getSkuGuid()));
            // Falls back to the long name when no accessibility label exists.
            if (TextUtils.isEmpty(label))
                label = SkuManager2.getSkuDownloadCompletable().getItemLongName(palette.getSkuGuid(), palette.getId(), SkuUnit.isSkuWhiteListed(palette.getSkuGuid()));
            String subPaletteText = shownColors.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (position - paletteIndex);
            holder.setAccessibilityText(label + " " + subPaletteText + Globals.getInstance().getString(R.string.accessibility_button));
        }
    }

    // Each holder base type is routed to the palette binding.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // The cast holds because every ViewType creates a PaletteHolder.
        bindPaletteHolder((PaletteHolder)holder, position);
    }

    @Override
    public void onBindViewHolder(ActionTriggers.TriggerEvent holder, int position)
    {
        bindPaletteHolder((PaletteHolder)holder, position);
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder holder, int position)
    {
        bindPaletteHolder((PaletteHolder)holder, position);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Locked rows always use the NONE layout whatever their item type; otherwise the item's
        // type decides. The ordinal matches the enum's index in ViewType.values(), which is the
        // list the one-argument constructor passes to the base.
        if (isLocked(position))
            return ViewType.NONE.ordinal();
        return ((PaletteItem)getItem(position)).type.ordinal();
    }

    protected PaletteItem newPaletteItem(SkuUnit.Palette palette)
    {
        // Only the Palette.NONE instance, compared by identity, gets the NONE layout.
        if (palette == SkuUnit.Palette.NONE)
            return new PaletteItem(palette, ViewType.NONE);
        return new PaletteItem(palette, ViewType.SUB_PALETTE);
    }

    /**
     * Returns the short name for the series text, while getItemDescription below returns the long
     * name. Both are looked up by SKU GUID and palette GUID with the SKU's whitelist flag.
     */
    public static String getItemName(ColorAdapter.ColorItem item)
    {
        SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        String skuGuid = item.getPalette().getSkuGuid();
        String paletteGuid = item.getPalette().getId();
        return SkuManager2.getSkuDownloadCompletable().getItemShortName(skuGuid, paletteGuid, SkuUnit.isSkuWhiteListed(skuGuid));
    }

    public static String getItemDescription(ColorAdapter.ColorItem item)
    {
        SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        String skuGuid = item.getPalette().getSkuGuid();
        String paletteGuid = item.getPalette().getId();
        return SkuManager2.getSkuDownloadCompletable().getItemLongName(skuGuid, paletteGuid, SkuUnit.isSkuWhiteListed(skuGuid));
    }

    public int indexOfPalette(String paletteGuid)
    {
        // Returns the index of the first row whose palette id equals paletteGuid, or -1 if there
        // is none; each row's palette id must be non-null, since equals is called on it.
        Iterator iterator = this.items.iterator();
        while (iterator.hasNext())
        {
            PaletteItem item = (PaletteItem)iterator.next();
            if (item.getPalette().getId().equals(paletteGuid))
                return this.items.indexOf(item);
        }
        return -1;
    }

    /**
     * paletteGuid must be non-null. Only SUB_PALETTE rows with that GUID take the colors; headers
     * are left alone. The whole list is then rebound.
     */
    void setSubPalettes(List<YMKPrimitiveData.DetectedColor> colors, String paletteGuid)
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            PaletteItem item = (PaletteItem)getItem(i);
            if ((item.type == ViewType.SUB_PALETTE) && (paletteGuid.equals(item.getPalette().getId())))
                item.setColors(colors);
        }
        refresh();
    }

    boolean isSubPaletteShown()
    {
        // True as soon as any SUB_PALETTE row exists; a list holding only default, header and NONE
        // rows gives false.
        for (int i = 0; i < getItemCount(); i++)
            if (((PaletteItem) getItem(i)).type == ViewType.SUB_PALETTE)
                return true;
        return false;
    }

    /** The row's palette has colours changed by the colour picker. */
    boolean isItemModified(int position)
    {
        // Invalid and locked positions report false without asking the editor.
        if (!isValidPosition(position) || isLocked(position))
            return false;
        SkuUnit.Palette palette = ((PaletteItem) getItem(position)).getPalette();
        return ColorPaletteEditor.getInstance().isAdjusted(palette.getSkuGuid(), palette.getId());
    }

    void refreshSelected()
    {
        // Rebinds only the selected row, and does nothing when there is no selection.
        if (hasSelection())
            notifyItemChanged(getSelectedPosition());
    }

    /** Redraws the palette row and the row of its sub palette. */
    void setExpandedPositions(List<Integer> positions)
    {
        // Positions outside the list are skipped instead of notified.
        for (Integer position : positions)
            if (isValidPosition(position))
                notifyItemChanged(position);
    }

    @Override
    public List<SkuUnit.Pattern2> getSkuColors(SkuUnit skuUnit)
    {
        // With no non-default row the result is empty, not the unit's own patterns.
        int firstIndex = firstNonDefaultIndex();
        if (firstIndex == -1)
            return Collections.emptyList();
        ArrayList patterns = new ArrayList();
        // Patterns are looked up at the unit's own position, plus the combined
        // contour-and-highlight position. The own position is HIGHLIGHT when the unit's subtypes
        // include HIGHLIGHT, and CONTOUR otherwise.
        int ownPosition = (skuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
        int combinedPosition = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        List positions = Arrays.asList(new Integer[] { Integer.valueOf(ownPosition), Integer.valueOf(combinedPosition) });
        // Matches by the first non-default row's palette data GUID and its index string.
        List<String> patternGuids = PanelDataCenter.getPatternIdsByPalette(((PaletteItem)getItem(firstIndex)).getPalette().getData().getGuid(), ((PaletteItem)getItem(firstIndex)).getPalette().getIndexString(), positions, null);
        if (!CollectionUtils2.isEmpty((Collection)patternGuids))
        {
            Iterator<String> iterator = patternGuids.iterator();
            while (iterator.hasNext())
            {
                String patternGuid = iterator.next();
                patterns.add(new SkuUnit.Pattern2(skuUnit.getSelectedSku(), patternGuid));
            }
        }
        // If no pattern GUID matched, the unit's existing patterns are returned instead.
        return patterns.isEmpty() ? skuUnit.getPatterns() : patterns;
    }

    public static final class PaletteItem extends ColorAdapter.ColorItem
    {
        /**
         * Fixed at construction. getItemViewType returns it for unlocked rows, so it picks the
         * row's layout.
         */
        private final FaceContourPaletteAdapter.ViewType type;

        public PaletteItem(SkuUnit.Palette palette, FaceContourPaletteAdapter.ViewType viewType)
        {
            super(palette);
            this.type = viewType;
        }
    }

    public static class PaletteHolder extends ColorAdapter.ColorViewHolder
    {
        /**
         * Holds two marker views, so setMarkerVisibility accepts marker indices 0 and 1.
         */
        private static final List<Integer> markerIds = ImmutableList.of(Integer.valueOf(R.id.colorPickerAdjustMarkerIndex1), Integer.valueOf(R.id.colorPickerAdjustMarkerIndex2));
        private ColorChooserPanel colorPicker;
        /**
         * Field initializers run after the super constructor, so findView already works on the row
         * view here.
         */
        private final TextView nameView = (TextView)findView(R.id.itemName);
        private View multiColorView = findView(R.id.paletteMultiColor);

        public PaletteHolder(View view)
        {
            this(view, true);
        }

        public PaletteHolder(View view, boolean subtractPadding)
        {
            super(view, subtractPadding);
        }

        /**
         * Left empty, so the base binding's color call draws nothing on this holder; sub palette
         * colors are drawn by bindSubColors instead.
         */
        @Override
        public void setColors(List<YMKPrimitiveData.DetectedColor> colors)
        {
        }

        public void setName(CharSequence name)
        {
            if (TextUtils.isEmpty(name))
            {
                // The name keeps its space in the layout.
                this.nameView.setVisibility(View.INVISIBLE);
                return;
            }
            this.nameView.setVisibility(View.VISIBLE);
            this.nameView.setText(name);
        }

        void setItemName(String name)
        {
            // Looked up on each call; layouts without this view are skipped.
            TextView view = (TextView) findView(R.id.sku_series_text);
            if (view != null)
                view.setText(name);
        }

        void setAccessibilityText(String text)
        {
            itemView.setContentDescription(text);
        }

        public void setNameVisibility(int visibility)
        {
            if (this.nameView != null)
                this.nameView.setVisibility(visibility);
        }

        void bindSubColors(List<YMKPrimitiveData.DetectedColor> colors)
        {
            // A new chooser panel is built on each bind with one chooser per color, so the colors
            // may not outnumber ColorChooserPanel.chooserIds. Its inactive and active drawables
            // come from BITMAP_CACHE.
            this.colorPicker = new ColorChooserPanel.Builder(this.multiColorView).setChooserIds(ColorChooserPanel.chooserIds.subList(0, colors.size())).setArrowIds(Collections.<Integer>emptyList()).setInactiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color)))).setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color_shine)))).enableText().build();
            if (this.multiColorView != null)
                this.multiColorView.setVisibility(View.VISIBLE);
            if (this.colorPicker != null)
            {
                this.colorPicker.setColors(colors);
                // With a single color, the second chooser and the second marker are hidden.
                if (colors.size() == 1)
                {
                    this.colorPicker.getRoot().findViewById(R.id.colorChooser2).setVisibility(View.GONE);
                    findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(View.GONE);
                }
            }
        }

        private void setMarkerVisibility(int markerIndex, FaceContourPaletteAdapter.PaletteItem item, int colorIndex)
        {
            // Visible when the color at colorIndex was adjusted, otherwise INVISIBLE so the layout
            // keeps its space.
            findView(markerIds.get(markerIndex)).setVisibility(ColorPaletteEditor.getInstance().isAdjusted(item.getPalette().getSkuGuid(), item.getPalette().getId(), colorIndex) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Each constant inflates its layout from the parent's context without attaching, since the
     * RecyclerView adds the row itself. NONE uses the none layout, PALETTE the header layout and
     * SUB_PALETTE the sub palette layout.
     */
    static enum ViewType
        implements ActionTriggers.ViewTypeFactory<FaceContourPaletteAdapter.PaletteHolder>
    {
        NONE
        {
            @Override
            public FaceContourPaletteAdapter.PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }

            public FaceContourPaletteAdapter.PaletteHolder createHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_none, parent, false);
                return new FaceContourPaletteAdapter.PaletteHolder(view);
            }
        },
        PALETTE
        {
            @Override
            public FaceContourPaletteAdapter.PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }

            public FaceContourPaletteAdapter.PaletteHolder createHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour, parent, false);
                return new FaceContourPaletteAdapter.PaletteHolder(view);
            }
        },
        SUB_PALETTE
        {
            @Override
            public FaceContourPaletteAdapter.PaletteHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return createHolder(inflater, parent);
            }

            public FaceContourPaletteAdapter.PaletteHolder createHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_face_contour_sub_palette, parent, false);
                return new FaceContourPaletteAdapter.PaletteHolder(view);
            }
        }
    }
}
