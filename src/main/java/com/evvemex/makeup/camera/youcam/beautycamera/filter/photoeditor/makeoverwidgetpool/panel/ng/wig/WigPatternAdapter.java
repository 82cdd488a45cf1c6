/*
 * Lists wig styles for a fragment; the list built by createPatternItems puts a default entry
 * first, followed by one row per pattern. getItemViewType gives the default entry the none layout
 * and every other row the pattern layout, whose holder shows a name. Binding delegates to each
 * holder's bind, which does nothing for the default row. For pattern rows it sets the selected
 * state, the display name and whether the name is shown. Helper methods read the current
 * selection, clear new badges and find the first pattern whose wig model is not colored.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.wig;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.TemplateUtils;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.ItemLookup;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

class WigPatternAdapter extends FragmentTextureAdapter
{
    @Override
    protected PatternItem createItem(SkuUnit.Pattern2 pattern) {
        // Routes through newPatternItem, the same hook createPatternItems uses, so overriding
        // newPatternItem changes both paths.
        return newPatternItem(pattern);
    }

    /**
     * NONE and PATTERN have ordinals 0 and 1, matching their positions in the list handed to
     * super.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder>
    {
        NONE
                {
                    @Override
                    public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return inflateViewHolder(inflater, parent);
                    }

                    public PatternViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new PatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
                    }
                },
        PATTERN
                {
                    @Override
                    public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return inflateViewHolder(inflater, parent);
                    }

                    public PatternViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent)
                    {
                        return new PatternViewHolder.NameViewHolder(inflater.inflate(R.layout.item_pattern_wig, parent, false));
                    }
                },
    }

    WigPatternAdapter(Fragment fragment, RecyclerView listView)
    {
        super(fragment, listView, Arrays.asList(ViewType.values()));
    }

    public final List<PatternItem> createPatternItems(List<SkuUnit.Pattern2> patterns) {
        List results = new ArrayList();
        // DEFAULT_ITEM takes position 0: patterns [p1, p2] give [DEFAULT_ITEM, p1, p2], three
        // items, with p1 at position 1.
        results.add(DEFAULT_ITEM);
        Iterator i = patterns.iterator();

        while(i.hasNext()) {
            SkuUnit.Pattern2 pattern = (SkuUnit.Pattern2)i.next();
            results.add(newPatternItem(pattern));
        }

        return results;
    }

    protected WigPatternAdapter.PatternItem newPatternItem(SkuUnit.Pattern2 pattern) {
        return new WigPatternAdapter.PatternItem(pattern);
    }

    public void onBindViewHolder(PatternViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        // Each holder class decides what to show; the base holder's bind is empty, so the NONE row
        // keeps only its inflated layout.
        holder.bind(this, (PatternItem)this.getItem(position));
    }

    @Override
    protected int getItemLayout() {
        // Same layout the PATTERN view type inflates.
        return R.layout.item_pattern_wig;
    }

    SkuUnit.Pattern2 getCurrentPattern() {
        return ((BaseFragmentListAdapter.PatternItem) getSelectedItem()).getPattern();
    }

    List<PatternItem> createItems(SkuUnit skuUnit) {
        return createPatternItems(skuUnit.getPatterns());
    }

    void resetNewBadges() {
        // Clears the badge on every item, default entry included, then refreshes once rather than
        // once per item.
        for (int i = 0; i < getItemCount(); i++) {
            ((BaseFragmentListAdapter.PatternItem) getItem(i)).clearNewBadge();
        }
        refresh();
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // isDefaultAt decides the layout, so position 0 of a list from createPatternItems uses the
        // none layout.
        return this.isDefaultAt(position)?ViewType.NONE.ordinal():ViewType.PATTERN.ordinal();
    }

    SkuUnit.Pattern2 getFirstNonColoredPattern() {
        for(int i = 0; i < this.getItemCount(); ++i) {
            // The view type check skips the default entry; the first pattern in list order whose
            // wig model mode is not COLORED wins, and SkuUnit.Pattern2.NONE is returned when there
            // is none.
            if(this.getItemViewType(i) == this.getPatternViewType() && ((WigPatternAdapter.PatternItem)this.getItem(i)).getPattern().getData().getWigModelMode() != YMKPrimitiveData.WigModelMode.COLORED) {
                return ((WigPatternAdapter.PatternItem)this.getItem(i)).getPattern();
            }
        }

        return SkuUnit.Pattern2.NONE;
    }

    static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder
    {
        PatternViewHolder(View view)
        {
            super(view);
        }

        /**
         * Does nothing here; only NameViewHolder fills in a row.
         */
        void bind(WigPatternAdapter adapter, WigPatternAdapter.PatternItem patternItem)
        {
        }

        private static class NameViewHolder extends PatternViewHolder
        {
            private final TextView nameView;

            NameViewHolder(View view)
            {
                super(view);
                nameView = (TextView) findView(R.id.panel_beautify_template_item_name);
            }

            @Override
            void bind(WigPatternAdapter adapter, WigPatternAdapter.PatternItem patternItem)
            {
                // Selection is read from the adapter by position on every bind, so a reused view
                // does not keep an old selected state.
                itemView.setSelected(adapter.isItemSelected(getAdapterPosition()));
                final String name = getDisplayName(patternItem);
                this.nameView.setText(name);
                // The name is hidden when it is empty, or when the row is activated and its
                // pattern is downloadable, not selectable, or has a data version below
                // TemplateUtils.VERSION. For example, an activated downloadable row hides even a
                // non-empty name.
                int visibility = ( (TextUtils.isEmpty(name))
                        || (itemView.isActivated() && (patternItem.getPattern().isDownloadable() || !patternItem.isSelectable() || patternItem.getPattern().getData().getVersion() < TemplateUtils.VERSION)) ) ? View.GONE : View.VISIBLE;

                this.nameView.setVisibility(visibility);
            }

            static String getDisplayName(WigPatternAdapter.PatternItem pi)
            {
                try {
                    // When the data asks for the SKU name, it comes from a WIG item lookup by
                    // pattern id; a missing item makes requireNonNull throw, which like any other
                    // exception yields an empty name and so a hidden label.
                    return pi.getPattern().getData().usesSkuName() ? Objects.requireNonNull(ItemLookup.find(pi.getPattern().getId(), BeautyMode.WIG)).getName(): pi.getName();
                } catch (Exception e) {
                    return "";
                }
            }
        }

    }

    static  class PatternItem extends BaseFragmentListAdapter.PatternItem
    {
        /**
         * Private, so items are made only inside this class, here through newPatternItem.
         */
        private PatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }
}
