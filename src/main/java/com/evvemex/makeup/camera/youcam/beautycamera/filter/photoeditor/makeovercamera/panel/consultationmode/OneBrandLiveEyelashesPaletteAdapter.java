/*
 * Shows eyelash palettes as swatches in a RecyclerView, with a none row added at position 0.
 * setItems converts the palettes, inserts DEFAULT_ITEM in front and calls replaceItems. On bind,
 * each row looks up its palette's first pattern in the database and uses that pattern's thumbnail
 * as the swatch mask. Binding also sets the name label and selected state, and gives row 0 a
 * spoken description. The view type follows isLocked: locked rows inflate the none layout and all
 * others the eyelash palette layout.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.YmkDatabase;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class OneBrandLiveEyelashesPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder> {
    OneBrandLiveEyelashesPaletteAdapter(Activity activity)
    {
        super(activity, Arrays.asList(OneBrandLiveEyelashesPaletteAdapter.ViewType.values()));
    }

    @Override
    public void setItems(Iterable<SkuUnit.Palette> palettes)
    {
        List list = toItems(palettes);
        // Inserting at 0 moves every palette down by one. For example, 3 palettes give 4 items,
        // and palette i sits at position i+1.
        list.add(0, DEFAULT_ITEM);
        replaceItems(list);
    }

    @Override
    public void onBindViewHolder(OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        ColorAdapter.ColorItem colorItem = getItem(position);
        // This runs a database query every time a row binds, using the palette of the item at that
        // position.
        holder.setThumbnail(toPatternData(colorItem.getPalette()).getThumbnail());
        holder.setItemName(colorItem.getName());
        // A null or empty name hides the label and frees the space it took.
        holder.setNameVisibility(TextUtils.isEmpty(colorItem.getName()) ? View.GONE : View.VISIBLE);
        holder.itemView.setSelected(position == getSelectedPosition());


        // Position 0 is the none item that setItems inserts. Its description joins three strings
        // with no separator between them.
        if( 0 == position)
        {
            final Resources resources = AppContext.getContext().getResources();
            holder.itemView.setContentDescription(
                    resources.getString(R.string.accessibility_turn_off) +
                    resources.getString(R.string.accessibility_eye_lashes) +
                    resources.getString(R.string.accessibility_button));
        }
        else
        {
            // The description is cleared so that a recycled holder that once showed row 0 does not
            // keep the turn-off text.
            holder.itemView.setContentDescription(null);
        }
    }

    private static YMKPrimitiveData.PatternData toPatternData(SkuUnit.Palette palette)
    {
        List<String> list = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), palette.getId(), (YMKPrimitiveData.SourceType)null);
        // Only the first pattern guid is used. When the palette has no guids, an empty id is
        // passed instead.
        return  PanelDataCenter.getPattern(CollectionUtils2.isEmpty((Collection) list) ?  "" : list.get(0));
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette)
    {
        return new ColorAdapter.ColorItem(palette);
    }

    @Override
    public int getItemViewType(int position)
    {
        ViewType viewType;
        // The type depends on isLocked, not on position, so any locked row gets the none layout.
        if (isLocked(position))
            viewType = ViewType.NONE;
        else
            viewType =ViewType.COLOR;
        return viewType.ordinal();
    }

    /**
     * Both row layouts use this holder, so every view it looks up is resolved for the none row
     * too.
     */
    static class EyelashViewHolder extends ColorAdapter.ColorViewHolder
    {
        /**
         * Field initializers run after super(view), so findView can already reach the
         * inflated view here.
         */
        private final TextView nameView = ((TextView)findView(R.id.panel_beautify_template_name));
        private final View closeIconView = findView(R.id.panel_beautify_template_close_icon);
        private final View newIconView;

        public EyelashViewHolder(View view)
        {
            super(view);
            // The close and new icons are hidden when the holder is created, and this adapter
            // never shows them again.
            closeIconView.setVisibility(View.GONE);
            newIconView = findView(R.id.panel_beautify_template_new_icon);
            newIconView.setVisibility(View.GONE);
        }

        public void setItemName(CharSequence name)
        {
            Log.d("eyelash", "itemName: "+name);
            nameView.setText(name);
        }

        /** The pattern's thumbnail file as the swatch's mask. */
        void setThumbnail(String thumbnail)
        {
            // BitmapFactory.decodeFile returns null when the path is null or cannot be decoded,
            // and that null is passed on as the mask.
            setMaskBitmap(android.graphics.BitmapFactory.decodeFile(thumbnail));
        }

        private void setNameVisibility(int visibility)
        {
            // This guards against findView having returned null for the name view.
            if (nameView != null)
                nameView.setVisibility(visibility);
        }
    }


    /**
     * NONE has ordinal 0 and COLOR has ordinal 1. These match the values that getItemViewType
     * returns.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder>
    {
        NONE()
        {
            @Override
            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                        ? R.layout.item_color_none_accessibility
                        : R.layout.item_color_none, parent, false));
            }
        },
        COLOR()
        {
            @Override
            public OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                return new OneBrandLiveEyelashesPaletteAdapter.EyelashViewHolder(inflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                        ? R.layout.item_live_sku_eyelash_accessibility_palette
                        : R.layout.item_live_sku_eyelash_palette, parent, false));
            }
        }
    }
}
