/*
 * Shows lipstick palettes as color swatches in a list, drawing each row's mask bitmap and, for
 * holographic lipstick types, tinting it and adding a gloss layer. onBindViewHolder stamps the
 * adapter's selected tag onto each palette, lets the base class bind, then calls the static
 * bindPaletteView. bindPaletteView looks up the palette's lipstick types in the database to choose
 * the mask image. Holographic colors come from a lazily filled cache keyed by color id, which
 * refreshPaletteInfo reloads on demand. getSkuColors turns the selected palette's lipstick types
 * into patterns for the current SKU.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.lipstick;

import android.text.TextUtils;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Palette adapter for the lipstick panel; each item shows a mask and, for some types, a gloss.
 */
public class LipstickPaletteAdapter
    extends DefaultColorAdapter<ColorAdapter.ColorItem, ColorAdapter.ColorViewHolder>
{
    /**
     * Fallback mask drawable set by setPaletteImage; it is null until then and may stay null, in
     * which case a row gets a null mask bitmap unless its lipstick type supplies its own mask
     * image.
     */
    private BitmapDrawable mPaletteDrawable;

    /**
     * Tag pushed into every palette on each bind; it starts empty and is replaced by
     * setPaletteImage or setLipstickType, both of which rebind all rows.
     */
    private String mSelectedTag = "";

    /**
     * Holographic palette info per color id, loaded through loadPaletteInfo on first request and
     * kept with no size or time limit; getCachedPaletteInfo turns failed loads into EMPTY.
     */
    private final LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo> mColorCache = CacheBuilder.newBuilder().build(
            CacheLoader.from(s -> loadPaletteInfo(s))
    );

    /**
     * View types are identified by ordinal, which matches each constant's position in the list
     * handed to the base constructor because both come from values() in declaration order.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<ColorAdapter.ColorViewHolder>
    {
        NONE
                {
                    @Override
                    public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return inflateViewHolder(inflater,parent);
                    }

                    public ColorAdapter.ColorViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new ColorAdapter.ColorViewHolder(inflater.inflate(R.layout.item_color_feature_none_ex, parent, false));
                    }
                },
        COLOR
                {
                    @Override
                    public ColorAdapter.ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return inflateViewHolder(inflater,parent);
                    }

                    public ColorAdapter.ColorViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_ex ,parent, false);
                        return new ColorAdapter.ColorViewHolder(view);
                    }
                },
    }


    /* package */ LipstickPaletteAdapter(Activity activity, List<SkuUnit.Palette> palettes)
    {
        super(activity, Arrays.asList(ViewType.values()));
        setItems(palettes);
    }

    @Override
    public void onBindViewHolder(ColorAdapter.ColorViewHolder holder,int position) {
        final SkuUnit.Palette palette = getItem(position).getPalette();
        // Set before the base bind so everything bound afterwards for this row sees the current
        // tag; since each bind re-applies it, a tag change only needs a rebind.
        palette.setSelectedTag(mSelectedTag);
        super.onBindViewHolder(holder,position);
        holder.createItem(palette);
        bindPaletteView(holder,palette,mPaletteDrawable,mColorCache);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Locked positions inflate the none layout and all others the color layout, so a locked
        // row reports type 0 and an unlocked row type 1.
        return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }

    public void setPaletteImage(String skuId,String paletteName)
    {
        // A null result is tolerated: bindPaletteView then hands the holder a null bitmap.
        mPaletteDrawable = ActivityImageLoader.getForActivity(getActivity()).getCachedDrawable(skuId);
        mSelectedTag = paletteName;
        // Rebinds every row so onBindViewHolder pushes the new tag into each palette and the new
        // fallback drawable into bindPaletteView.
        notifyDataSetChanged();
    }

    public static void  bindPaletteView(ColorViewHolder holder, SkuUnit.Palette palette, BitmapDrawable paletteDrawable, LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo> colorCache) {
        String lipstickType = palette.getLipstickTypeName();
        // The NONE palette skips the database lookup, so it keeps its own lipstick type name and
        // always uses the passed-in drawable.
        boolean isNone = SkuUnit.Palette.NONE.getId().equals(palette.getId());
        String maskImagePath = null;
        // A real palette takes its lipstick type and mask image from the color query
        if(!isNone) {
            List lipstickTypes = YmkDatabase.YmkColorQuery.queryLipstickTypes(AppContextHolder.getReadableDatabase(),palette.getId(),(YMKPrimitiveData.SourceType) null);
            if (!lipstickTypes.isEmpty()) {
                // Only the first returned type counts: with types [X, Y], X alone decides the mask
                // image and the holographic check.
                maskImagePath = YMKPrimitiveData.LipstickType.fromName((String) lipstickTypes.get(0)).getMaskImagePath();
            }
            // With no types found, the type becomes an empty string rather than keeping the
            // palette's own name.
            lipstickType = !lipstickTypes.isEmpty() ? (String) lipstickTypes.get(0) : "";
        }
        if (maskImagePath != null) {
            ActivityImageLoader imageLoader = ActivityImageLoader.getForView(holder.itemView);
            // This replaces the fallback for this row only; the parameter is local, so the adapter
            // field is untouched.
            paletteDrawable = imageLoader.getCachedDrawable(maskImagePath);
        }
        if (YMKPrimitiveData.isHolographic(lipstickType)) {
            YmkDatabase.PaletteInfos.PaletteInfo paletteInfo = getCachedPaletteInfo(palette.getId(), colorCache);
            int color;
            // EMPTY is compared by identity, which is what getCachedPaletteInfo returns on any
            // failure, so a failed load falls back to the default color.
            if (paletteInfo != YmkDatabase.PaletteInfos.EMPTY) color = paletteInfo.getColor();
            else color = YMKPrimitiveData.DEFAULT_COLOR;
            holder.setMaskBitmapWithColor(paletteDrawable != null ? paletteDrawable.getBitmap(): null, color);
            BitmapDrawable glossDrawable = ActivityImageLoader.getForView(holder.itemView).getCachedDrawable(YMKPrimitiveData.getGlossMaskId());
            holder.setGlossBitmap(glossDrawable != null ? glossDrawable.getBitmap(): null);
        } else {
            // Non-holographic rows hide the gloss so a reused holder does not keep a gloss from an
            // earlier holographic row.
            holder.hideGloss();
            holder.setMaskBitmap(paletteDrawable != null ? paletteDrawable.getBitmap(): null);
        }
    }

    private static YmkDatabase.PaletteInfos.PaletteInfo getCachedPaletteInfo(String colorid, LoadingCache<String, YmkDatabase.PaletteInfos.PaletteInfo> colorCache) {
        try {
            // Any failure, including a loader exception, becomes EMPTY instead of propagating into
            // binding.
            return colorCache.get(colorid);
        } catch (Throwable t) {
            return YmkDatabase.PaletteInfos.EMPTY;
        }
    }

    private static YmkDatabase.PaletteInfos.PaletteInfo loadPaletteInfo(String colorid) {
        // Always asks for the holographic type, so the cache only holds holographic palette info,
        // matching its sole use in the holographic branch.
        return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getName(), colorid);
    }

    void refreshPaletteInfo(String colorid) {
        // Reloads the entry for this color id; nothing is rebound here, so visible rows change
        // only when they are bound again.
        this.mColorCache.refresh(colorid);
    }

    @Override
    public ColorItem createItem(SkuUnit.Palette palette) {
        return new ColorItem(palette);
    }


    @Override
    public List<SkuUnit.Pattern2> getSkuColors(SkuUnit skuUnit) {
        final int position = getSelectedPosition();
        // No selection yields no colors at all, not the SKU's default patterns.
        if(position == -1) {
            return Collections.emptyList();
        } else {
            ArrayList patterns = new ArrayList();
            List<String> lipstickTypes;
            if(!SkuUnit.Palette.NONE.getId().equals(this.getItem(position).getPalette().getId())) {
                lipstickTypes = YmkDatabase.YmkColorQuery.queryLipstickTypes(AppContextHolder.getReadableDatabase(), this.getItem(position).getPalette().getData().getGuid(), (YMKPrimitiveData.SourceType)null);
            } else {
                lipstickTypes = Collections.emptyList();
            }

            if(!CollectionUtils2.isEmpty((Collection)lipstickTypes)) {
                Iterator<String> iterator = lipstickTypes.iterator();

                while(iterator.hasNext()) {
                    String type = iterator.next();
                    // Each lipstick type becomes one pattern for the selected SKU; types [A, B]
                    // give two patterns that differ only by type.
                    patterns.add(new SkuUnit.Pattern2(skuUnit.getSelectedSku(), type));
                }
            }

            // When the NONE palette is selected or the query finds nothing, the SKU's own patterns
            // are returned instead.
            return (List)(patterns.isEmpty()?skuUnit.getPatterns():patterns);
        }
    }

    /** The rows show the lipstick type of the selected pattern (its key), or the type's own name without one. */
    void setLipstickType(YMKPrimitiveData.LipstickType type, String patternKey) {
        mSelectedTag = TextUtils.isEmpty(patternKey) ? type.getName() : patternKey;
        // Rebinds all rows so the new tag reaches each palette through onBindViewHolder.
        notifyDataSetChanged();
    }
}
