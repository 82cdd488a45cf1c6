/*
 * Lists lipstick patterns as rows in a fragment-hosted RecyclerView. The constructor wraps each
 * pattern in a PatternItem in iteration order and installs the list through replaceItems after the
 * base constructor has set up the view types. Generic, the concrete subclass, uses one pattern
 * view type for every row. It fills each row's text with a localized name found by mapping the
 * pattern's data name to a string resource.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.lipstick;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pattern list adapter for the lipstick panel.
 */
abstract class LipstickPatternAdapter
    extends BaseFragmentListAdapter<LipstickPatternAdapter.PatternItem, LipstickPatternAdapter.PatternViewHolder>
{
    LipstickPatternAdapter(Fragment fragment, RecyclerView listView, List<? extends ActionTriggers.ViewTypeFactory<PatternViewHolder>> viewTypeList, Iterable<SkuUnit.Pattern2> patterns)
    {
        super(fragment, listView, viewTypeList);

        {
            // An empty iterable gives an empty item list; items are installed only after the base
            // constructor has run.
            List<PatternItem> itemList = new ArrayList<>();

            for (SkuUnit.Pattern2 pattern : patterns) {
                itemList.add(new PatternItem(pattern));
            }

            replaceItems(itemList);
        }
    }

    /**
     * Every row shares one layout; the type ordinal 0 matches the only entry in the list passed to
     * super.
     */
    static class Generic extends LipstickPatternAdapter
    {
        Generic(Fragment fragment, RecyclerView listView, Iterable<SkuUnit.Pattern2> patterns)
        {
            super(fragment, listView, Arrays.asList(ViewType.values()), patterns);
        }

        @Override
        protected int getPatternViewType()
        {
            // Reports the same single type that getItemViewType gives every row.
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position)
        {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public void onBindViewHolder(PatternViewHolder holder, int position)
        {
            super.onBindViewHolder(holder, position);

            PatternItem item = getItem(position);

            // The text view is looked up by id on every bind and filled after the base bind has
            // run.
            TextView nameView = (TextView) holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);

            // The pattern's data name is mapped to a string resource id, which is then resolved
            // through the app-wide Globals instance.
            nameView.setText(
                Globals.getInstance().getString(
                    PanelDataCenter.getPatternNameResId(
                        item.getPattern().getData().getName()
                    )
                )
            );
        }


        /**
         * The single constant inflates the same layout that getItemLayout returns.
         */
        enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder>
        {
            PATTERN
                    {
                        @Override
                        public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            return inflateViewHolder(inflater, parent);
                        }

                        public PatternViewHolder inflateViewHolder(LayoutInflater inflater, ViewGroup parent)
                        {
                            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_lipstick, parent, false);
                            return new PatternViewHolder(view);
                        }
                    },
        }
    }


    /**
     * Adds nothing to the base holder; it fixes the holder type used by this adapter and its view
     * type factories.
     */
    public static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder
    {
        PatternViewHolder(View view)
        {
            super(view);
        }
    }


    /**
     * Wraps a pattern with no extra state of its own.
     */
    public static final class PatternItem extends BaseFragmentListAdapter.PatternItem
    {
        PatternItem(SkuUnit.Pattern2 pattern)
        {
            super(pattern);
        }
    }

    @Override
    protected int getItemLayout() {
        // Same layout the PATTERN view type inflates.
        return R.layout.item_pattern_lipstick;
    }
}
