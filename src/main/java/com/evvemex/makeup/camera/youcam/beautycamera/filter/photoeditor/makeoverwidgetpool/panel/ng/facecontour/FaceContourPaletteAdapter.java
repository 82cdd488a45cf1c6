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

/**
 * Face-contour palette list: the default item first, then for each palette GUID one PALETTE header
 * ahead of that GUID's SUB_PALETTE rows (NONE rows for the EMPTY palette).
 */
public class FaceContourPaletteAdapter
    extends DefaultColorAdapter
{
    /**
     * Shared across adapters and keyed by drawable resource id. A lookup tries the base create,
     * then decodes the resource, and as a last resort returns a blank 1x1 bitmap, so loadBitmap
     * never returns null.
     */
    public static final BitmapLruCache<Integer> BITMAP_CACHE = new BitmapLruCache(64)
    {
        @Override
        protected Object create(Object paramObject)
        {
            return loadBitmap((Integer)paramObject);
        }

        protected Bitmap loadBitmap(Integer param1Integer)
        {
            Bitmap localBitmap = (Bitmap)super.create(param1Integer);
            if (Bitmaps.isValid(localBitmap))
                return localBitmap;
            localBitmap = BitmapFactory.decodeResource(Globals.getInstance().getResources(), param1Integer);
            if (Bitmaps.isValid(localBitmap))
                return localBitmap;
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    };

    public FaceContourPaletteAdapter(Activity paramActivity)
    {
        this(paramActivity, Arrays.asList(ViewType.values()));
    }

    public FaceContourPaletteAdapter(Activity paramActivity, List<? extends ActionTriggers.ViewTypeFactory<PaletteHolder>> paramList)
    {
        super(paramActivity, paramList, false);
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette paramPalette)
    {
        return newPaletteItem(paramPalette);
    }

    @Override
    public void setItems(Iterable paramIterable)
    {
        // Index 0 is always the default item. The second list records GUIDs that already have a
        // header.
        ArrayList localArrayList = new ArrayList();
        ArrayList localArrayList1 = new ArrayList();
        localArrayList.add(this.DEFAULT_ITEM);
        Iterator localIterator = paramIterable.iterator();
        while (localIterator.hasNext())
        {
            SkuUnit.Palette localPalette = (SkuUnit.Palette)localIterator.next();
            // A header goes in only before the first palette of each GUID, even if that GUID shows
            // up again later. Example: A1, A2, B1 gives default, A header, A1, A2, B header, B1.
            if (!localArrayList1.contains(localPalette.getId()))
            {
                localArrayList.add(new PaletteItem(localPalette, ViewType.PALETTE));
                localArrayList1.add(localPalette.getId());
            }
            // Every palette gets its own row, including repeats of a GUID.
            localArrayList.add(newPaletteItem(localPalette));
        }
        replaceItems(localArrayList);
    }

    public void bindPaletteHolder(PaletteHolder paramPaletteHolder, int paramInt)
    {
        super.onBindViewHolder(paramPaletteHolder, paramInt);
        boolean bool1 = paramInt == getSelectedPosition();
        paramPaletteHolder.itemView.setActivated(isItemSelected(paramInt));
        PaletteItem localPaletteItem = (PaletteItem)getItem(paramInt);
        // Badged means marked, flagged or labeled. With launch flags enabled, the badge also
        // requires consultation preview mode.
        boolean bool4 = localPaletteItem.getPalette().hasFlag();
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
            bool4 = bool4 & ConsultationModeUnit.getInstance().isPreviewMode();
        paramPaletteHolder.setItemName(getItemName(localPaletteItem));
        paramPaletteHolder.setName((CharSequence)getItemDescription(localPaletteItem));
        // 0 is VISIBLE and 8 is GONE. The description hides when it is empty, or when this row is
        // both selected and badged.
        paramPaletteHolder.setNameVisibility(!TextUtils.isEmpty(getItemDescription(localPaletteItem)) && (!bool1 || !bool4) ? 0 : 8);
        if (localPaletteItem.type == ViewType.SUB_PALETTE)
        {
            List<Integer> localList1 = localPaletteItem.getPalette().getIndices();
            List localList2 = new ArrayList();
            // The row's colors: those kept on the item (picked or loaded), else the palette's own
            // (the item's load by the base binding is still on its way).
            List<YMKPrimitiveData.DetectedColor> itemColors = localPaletteItem.getColors().isEmpty()
                    ? localPaletteItem.getPalette().getColors() : localPaletteItem.getColors();
            // With no color indices, all colors show. Otherwise only the listed indices show, in
            // list order.
            if (CollectionUtils2.isEmpty((Collection)localList1))
            {
                localList2 = itemColors;
            }
            else
            {
                for (int j = 0; j < localList1.size(); j++)
                {
                    int k = localList1.get(j);
                    localList2.add(itemColors.get(k));
                    // Marker j tracks whether color k was adjusted. markerIds holds two ids, so j
                    // is expected to stay below two.
                    paramPaletteHolder.setMarkerVisibility(j, localPaletteItem, k);
                }
            }
            paramPaletteHolder.bindSubColors(localList2);
            // Index of the palette's GUID in categoryFlipper, or -1 if it is absent.
            int i = indexOfPalette(localPaletteItem.getPalette().getId());
            SkuUnit.Palette localPalette = localPaletteItem.getPalette();
            String str1 = SkuManager2.getSkuDownloadCompletable().getAccessibilityLabel(localPalette.getSkuGuid(), localPalette.getId(), SkuUnit.isSkuWhiteListed(localPalette.getSkuGuid()));
            // Falls back to the description when there is no accessibility label.
            if (TextUtils.isEmpty(str1))
                str1 = SkuManager2.getSkuDownloadCompletable().getItemLongName(localPalette.getSkuGuid(), localPalette.getId(), SkuUnit.isSkuWhiteListed(localPalette.getSkuGuid()));
            // The spoken text is the color count, the sub-palette label, then this position minus
            // the palette index found above.
            String str2 = localList2.size() + Globals.getInstance().getString(R.string.accessibility_sub_palette) + (paramInt - i);
            paramPaletteHolder.setAccessibilityText(str1 + " " + str2 + Globals.getInstance().getString(R.string.accessibility_button));
        }
    }

    // Each holder base type is routed to the palette binding.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt)
    {
        bindPaletteHolder((PaletteHolder)paramViewHolder, paramInt);
    }

    @Override
    public void onBindViewHolder(ActionTriggers.TriggerEvent paramTriggerEvent, int paramInt)
    {
        bindPaletteHolder((PaletteHolder)paramTriggerEvent, paramInt);
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder paramColorViewHolder, int paramInt)
    {
        bindPaletteHolder((PaletteHolder)paramColorViewHolder, paramInt);
    }

    @Override
    public int getItemViewType(int paramInt)
    {
        // Locked positions always use the NONE layout, whatever the item's own type.
        if (isLocked(paramInt))
            return ViewType.NONE.ordinal();
        return ((PaletteItem)getItem(paramInt)).type.ordinal();
    }

    protected PaletteItem newPaletteItem(SkuUnit.Palette paramPalette)
    {
        // Identity check against the EMPTY palette.
        if (paramPalette == SkuUnit.Palette.NONE)
            return new PaletteItem(paramPalette, ViewType.NONE);
        return new PaletteItem(paramPalette, ViewType.SUB_PALETTE);
    }

    public static String getItemName(ColorAdapter.ColorItem paramColorItem)
    {
        SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        String str2 = paramColorItem.getPalette().getSkuGuid();
        String str3 = paramColorItem.getPalette().getId();
        return SkuManager2.getSkuDownloadCompletable().getItemShortName(str2, str3, SkuUnit.isSkuWhiteListed(str2));
    }

    public static String getItemDescription(ColorAdapter.ColorItem paramColorItem)
    {
        SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN.toString();
        String str2 = paramColorItem.getPalette().getSkuGuid();
        String str3 = paramColorItem.getPalette().getId();
        return SkuManager2.getSkuDownloadCompletable().getItemLongName(str2, str3, SkuUnit.isSkuWhiteListed(str2));
    }

    /**
     * Returns the categoryFlipper index of the first item with a matching GUID, or -1. A null
     * argument never matches.
     */
    public int indexOfPalette(String paramString)
    {
        Iterator localIterator = this.items.iterator();
        while (localIterator.hasNext())
        {
            PaletteItem localPaletteItem = (PaletteItem)localIterator.next();
            if (localPaletteItem.getPalette().getId().equals(paramString))
                return this.items.indexOf(localPaletteItem);
        }
        return -1;
    }

    /**
     * paramString must be non-null. Only SUB_PALETTE rows with that GUID take the colors; headers
     * are left alone. The whole list is then rebound.
     */
    void setSubPalettes(List<YMKPrimitiveData.DetectedColor> paramList, String paramString)
    {
        for (int i = 0; i < getItemCount(); i++)
        {
            PaletteItem localPaletteItem = (PaletteItem)getItem(i);
            if ((localPaletteItem.type == ViewType.SUB_PALETTE) && (paramString.equals(localPaletteItem.getPalette().getId())))
                localPaletteItem.setColors(paramList);
        }
        refresh();
    }

    boolean isSubPaletteShown()
    {
        for (int i = 0; i < getItemCount(); i++)
            if (((PaletteItem) getItem(i)).type == ViewType.SUB_PALETTE)
                return true;
        return false;
    }

    /** The row's palette has colours changed by the colour picker. */
    boolean isItemModified(int position)
    {
        if (!isValidPosition(position) || isLocked(position))
            return false;
        SkuUnit.Palette palette = ((PaletteItem) getItem(position)).getPalette();
        return ColorPaletteEditor.getInstance().isAdjusted(palette.getSkuGuid(), palette.getId());
    }

    void refreshSelected()
    {
        if (hasSelection())
            notifyItemChanged(getSelectedPosition());
    }

    /** Redraws the palette row and the row of its sub palette. */
    void setExpandedPositions(List<Integer> positions)
    {
        for (Integer position : positions)
            if (isValidPosition(position))
                notifyItemChanged(position);
    }

    @Override
    public List<SkuUnit.Pattern2> getSkuColors(SkuUnit paramSkuUnit)
    {
        int i = firstNonDefaultIndex();
        // Only the default item is present, so there are no patterns.
        if (i == -1)
            return Collections.emptyList();
        ArrayList localArrayList = new ArrayList();
        // The positions queried are the sku's own position (HIGHLIGHT when it has that subtype,
        // else CONTOUR) plus the combined CONTOUR and HIGHLIGHT position.
        int j = (paramSkuUnit.getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT : TemplateConsts.PatternPosition.CONTOUR).getValue();
        int k = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR, TemplateConsts.PatternPosition.HIGHLIGHT);
        List localList1 = Arrays.asList(new Integer[] { Integer.valueOf(j), Integer.valueOf(k) });
        List<String> localList2 = PanelDataCenter.getPatternIdsByPalette(((PaletteItem)getItem(i)).getPalette().getData().getGuid(), ((PaletteItem)getItem(i)).getPalette().getIndexString(), localList1, null);
        if (!CollectionUtils2.isEmpty((Collection)localList2))
        {
            Iterator<String> localIterator = localList2.iterator();
            while (localIterator.hasNext())
            {
                String str = localIterator.next();
                localArrayList.add(new SkuUnit.Pattern2(paramSkuUnit.getSelectedSku(), str));
            }
        }
        // When the query gives no GUIDs, the sku's own patterns are used.
        return localArrayList.isEmpty() ? paramSkuUnit.getPatterns() : localArrayList;
    }

    public static final class PaletteItem extends ColorAdapter.ColorItem
    {
        private final FaceContourPaletteAdapter.ViewType type;

        public PaletteItem(SkuUnit.Palette paramPalette, FaceContourPaletteAdapter.ViewType paramViewType)
        {
            super(paramPalette);
            this.type = paramViewType;
        }
    }

    public static class PaletteHolder extends ColorAdapter.ColorViewHolder
    {
        /**
         * Marker ids for color slots 0 and 1.
         */
        private static final List<Integer> markerIds = ImmutableList.of(Integer.valueOf(R.id.colorPickerAdjustMarkerIndex1), Integer.valueOf(R.id.colorPickerAdjustMarkerIndex2));
        private ColorChooserPanel colorPicker;
        private final TextView nameView = (TextView)findView(R.id.itemName);
        private View multiColorView = findView(R.id.paletteMultiColor);

        public PaletteHolder(View paramView)
        {
            this(paramView, true);
        }

        public PaletteHolder(View paramView, boolean paramBoolean)
        {
            super(paramView, paramBoolean);
        }

        @Override
        public void setColors(List<YMKPrimitiveData.DetectedColor> paramList)
        {
        }

        public void setName(CharSequence paramCharSequence)
        {
            if (TextUtils.isEmpty(paramCharSequence))
            {
                // 4 is INVISIBLE, so the name keeps its space in the layout.
                this.nameView.setVisibility(4);
                return;
            }
            this.nameView.setVisibility(0);
            this.nameView.setText(paramCharSequence);
        }

        void setItemName(String name)
        {
            TextView view = (TextView) findView(R.id.sku_series_text);
            if (view != null)
                view.setText(name);
        }

        void setAccessibilityText(String text)
        {
            itemView.setContentDescription(text);
        }

        public void setNameVisibility(int paramInt)
        {
            if (this.nameView != null)
                this.nameView.setVisibility(paramInt);
        }

        void bindSubColors(List<YMKPrimitiveData.DetectedColor> paramList)
        {
            // Builds a new chooser panel on every bind, with one chooser per color. Its drawables
            // come from the shared cache.
            this.colorPicker = new ColorChooserPanel.Builder(this.multiColorView).setChooserIds(ColorChooserPanel.chooserIds.subList(0, paramList.size())).setArrowIds(Collections.<Integer>emptyList()).setInactiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color)))).setActiveDrawable(new BitmapDrawable(Globals.getInstance().getResources(), FaceContourPaletteAdapter.BITMAP_CACHE.get(Integer.valueOf(R.drawable.colorbtn_eyeshadow_color_shine)))).enableText().build();
            if (this.multiColorView != null)
                this.multiColorView.setVisibility(0);
            if (this.colorPicker != null)
            {
                this.colorPicker.setColors(paramList);
                // With a single color, the second chooser and the second marker are hidden.
                if (paramList.size() == 1)
                {
                    this.colorPicker.getRoot().findViewById(R.id.colorChooser2).setVisibility(8);
                    findView(R.id.colorPickerAdjustMarkerIndex2).setVisibility(8);
                }
            }
        }

        private void setMarkerVisibility(int paramInt1, FaceContourPaletteAdapter.PaletteItem paramPaletteItem, int paramInt2)
        {
            // Visible when the color at paramInt2 was adjusted, otherwise INVISIBLE so the layout
            // keeps its space.
            findView(markerIds.get(paramInt1)).setVisibility(ColorPaletteEditor.getInstance().isAdjusted(paramPaletteItem.getPalette().getSkuGuid(), paramPaletteItem.getPalette().getId(), paramInt2) ? 0 : 4);
        }
    }

    /**
     * getItemViewType returns these ordinals, so reordering the constants changes the view type
     * numbers.
     */
    static enum ViewType
        implements ActionTriggers.ViewTypeFactory<FaceContourPaletteAdapter.PaletteHolder>
    {
        NONE
        {
            @Override
            public FaceContourPaletteAdapter.PaletteHolder createViewHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                return createHolder(paramLayoutInflater, paramViewGroup);
            }

            public FaceContourPaletteAdapter.PaletteHolder createHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.item_template_face_contour_none, paramViewGroup, false);
                return new FaceContourPaletteAdapter.PaletteHolder(localView);
            }
        },
        PALETTE
        {
            @Override
            public FaceContourPaletteAdapter.PaletteHolder createViewHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                return createHolder(paramLayoutInflater, paramViewGroup);
            }

            public FaceContourPaletteAdapter.PaletteHolder createHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.item_template_face_contour, paramViewGroup, false);
                return new FaceContourPaletteAdapter.PaletteHolder(localView);
            }
        },
        SUB_PALETTE
        {
            @Override
            public FaceContourPaletteAdapter.PaletteHolder createViewHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                return createHolder(paramLayoutInflater, paramViewGroup);
            }

            public FaceContourPaletteAdapter.PaletteHolder createHolder(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup)
            {
                View localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.item_template_face_contour_sub_palette, paramViewGroup, false);
                return new FaceContourPaletteAdapter.PaletteHolder(localView);
            }
        }
    }
}
