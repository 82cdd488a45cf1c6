/*
 * Lists eyelash palettes in consultation mode on top of DefaultColorAdapter, using two row types.
 * getItemViewType maps locked positions to NONE and all others to COLOR, and those ordinals index
 * the factory list passed to the base adapter. Binding looks up the palette's first pattern
 * through getTemplateData and decodes its thumbnail into the row's mask. It then shows the item
 * description as the name, sets the selected state, and gives locked rows a spoken description.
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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultColorAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.ViewTypeFactory;
import com.pf.common.AppContext;
import com.pf.common.utility.CollectionUtils2;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

public class LiveEyelashesPaletteAdapter extends DefaultColorAdapter<ColorAdapter.ColorItem, LiveEyelashesPaletteAdapter.EyelashViewHolder>
{
    /**
     * The ordinals double as the int view types returned by getItemViewType, so the order of the
     * constants must match the order of values() in the constructor.
     */
    public enum ViewType implements ViewTypeFactory<LiveEyelashesPaletteAdapter.EyelashViewHolder>
    {
        NONE {
            @Override
            public LiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater,
                                                                                  ViewGroup parent)
            {
                return new LiveEyelashesPaletteAdapter.EyelashViewHolder(inflater.inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_color_none : R.layout.item_color_none_accessibility, parent, false));
            }
        },
        COLOR {
            @Override
            public LiveEyelashesPaletteAdapter.EyelashViewHolder createViewHolder(LayoutInflater inflater,
                                                                                  ViewGroup parent)
            {
                // The accessibility flag is read when a holder is created, so it picks between the
                // standard and accessibility eyelash layouts only at inflation time.
                return new LiveEyelashesPaletteAdapter.EyelashViewHolder(inflater.inflate(!ConsultationModeUnit.isAccessibilityMode() ? R.layout.item_live_sku_eyelash_palette : R.layout.item_live_sku_eyelash_accessibility_palette, parent, false));
            }
        };
    }

    static class EyelashViewHolder extends ColorAdapter.ColorViewHolder
    {
        /**
         * These field initialisers run right after super(itemView) returns, so nameView and
         * closeIcon already hold their views when the constructor body uses them.
         */
        private final TextView nameView = (TextView) findView(R.id.panel_beautify_template_name);
        private final View closeIcon = findView(R.id.panel_beautify_template_close_icon);
        private final View newIcon;

        public EyelashViewHolder(View itemView) {
            super(itemView);

            // The close and new icons are hidden in every row this holder is built for, including
            // the none row.
            closeIcon.setVisibility(View.GONE);
            newIcon = findView(R.id.panel_beautify_template_new_icon);
            newIcon.setVisibility(View.GONE);
        }

        public void setItemName(CharSequence name) {
            // Each name is written to the debug log under the "eyelash" tag before it is
            // displayed.
            Log.d("eyelash", "itemName: " + name);
            nameView.setText(name);

        }

        public final void setNameVisibility(int visibility) {
            // Nothing happens when nameView is null, whereas setItemName calls setText on it
            // without this check.
            if (nameView != null) {
                nameView.setVisibility(visibility);
            }
        }
    }

    LiveEyelashesPaletteAdapter(Activity context)
    {
        super(context, Arrays.asList(LiveEyelashesPaletteAdapter.ViewType.values()));
    }

    @Override
    public void onBindViewHolder(LiveEyelashesPaletteAdapter.EyelashViewHolder viewHolder, int position)
    {
        // The base binding runs first, and the name, mask and selection set here override it.
        super.onBindViewHolder(viewHolder, position);

        ColorAdapter.ColorItem item = getItem(position);

        // The thumbnail path comes from the first pattern linked to the palette.
        // BitmapFactory.decodeFile returns null when the file cannot be decoded, so setMaskBitmap
        // may receive null.
        String thumbnail = getTemplateData(item.getPalette()).getThumbnail();
        viewHolder.setMaskBitmap(android.graphics.BitmapFactory.decodeFile(thumbnail));

        String itemName = item.getDescription();
        viewHolder.setItemName(itemName);
        // TextUtils.isEmpty treats null and "" alike, so a missing description hides the name view
        // instead of showing a blank label.
        viewHolder.setNameVisibility(TextUtils.isEmpty(itemName) ? View.GONE : View.VISIBLE);
        // The selected state is compared with the single selected position and reset on every
        // bind, because recycled views keep their old state.
        viewHolder.itemView.setSelected(position == getSelectedPosition());

        if (isLocked(position)) {
            Resources resources = AppContext.get().getResources();
            StringBuilder sb = new StringBuilder();
            sb.append(resources.getString(R.string.accessibility_turn_off));
            sb.append(resources.getString(R.string.accessibility_eye_lashes));
            // The description is the turn-off string, then the eyelash name string, then the
            // button string, joined with no separator.
            sb.append(resources.getString(R.string.accessibility_button));
            String desc = sb.toString();
            viewHolder.itemView.setContentDescription(desc);
        }
    }

    public static YMKPrimitiveData.PatternData getTemplateData(SkuUnit.Palette palette) {
        // Queries the readable database for the pattern ids linked to this palette id, passing a
        // null source type.
        List<String> ymkColorIds = YmkDatabase.YmkColorQuery.getPatternGuidsByPalette(AppContextHolder.getReadableDatabase(), palette.getId(), (YMKPrimitiveData.SourceType)null);
        // The first id wins. When the query finds none, an empty id is passed to
        // PanelDataCenter.getPattern instead.
        String templateId = CollectionUtils2.isEmpty(ymkColorIds) ? "" : ymkColorIds.get(0);
        return PanelDataCenter.getPattern(templateId);
    }

    @Override
    protected ColorAdapter.ColorItem createItem(SkuUnit.Palette palette)
    {
        // Each item only wraps the palette, with no extra data.
        return new ColorAdapter.ColorItem(palette);
    }

    @Override
    public int getItemViewType(int position)
    {
        // For example, a locked position returns NONE.ordinal(), which is 0, and any other
        // position returns COLOR.ordinal(), which is 1.
        return (isLocked(position) ? ViewType.NONE : ViewType.COLOR).ordinal();
    }
}
