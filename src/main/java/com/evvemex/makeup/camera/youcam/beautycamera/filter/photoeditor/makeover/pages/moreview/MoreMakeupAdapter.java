/*
 * Turns a list of makeup categories into typed rows for a list adapter, optionally led by a
 * premium-collections header block. Each ViewType constant acts as the factory for its view
 * holder, and getItemViewType returns the row type's ordinal. This matches the position of that
 * type in the list given to the superclass, because that list is built from values() in
 * declaration order. onBindViewHolder delegates to the holder's bind override for that row.
 * setItems rebuilds every row, headers included, from a new category list.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupCategory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.PreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;
import com.pf.common.AppContext;
import com.pf.common.utility.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreMakeupAdapter extends ListAdapter<MoreMakeupAdapter.CategoryItem, MoreMakeupAdapter.BaseViewHolder>
{
    public enum ViewType implements ActionTriggers.ViewTypeFactory<BaseViewHolder>
    {
        /**
         * ONE_COLUMN_CATEGORY and TWO_COLUMN_CATEGORY inflate the same layout and holder, so only
         * their view type ordinal differs.
         */
        ONE_COLUMN_CATEGORY {
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                // Inflates with the parent's context; the passed inflater is not used.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.makeup_download_category_item, viewGroup, false);
                return new CategoryViewHolder(view);
            }
        },
        TWO_COLUMN_CATEGORY {
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.makeup_download_category_item, viewGroup, false);
                return new CategoryViewHolder(view);
            }
        },
        PREMIUM_COLLECTIONS {
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_premium_collection_view, viewGroup, false);
                return new PremiumViewHolder(view);
            }
        },
        TITLE {
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_store_title_view, viewGroup, false);
                return new TitleViewHolder(view);
            }
        }
    }
    /**
     * One row; depending on which constructor built it, it carries a title, a category, or
     * neither.
     */
    public static class CategoryItem implements ListAdapter.ListItem
    {
        private final ViewType type;

        private MakeupCategory category;
        private String title;
        private CategoryItem(final ViewType type)
        {
            this.type = type;
        }

        private CategoryItem(final ViewType type, final String title)
        {
            this.type = type;
            this.title = title;
        }

        private CategoryItem(final ViewType type, final MakeupCategory category)
        {
            this.type = type;
            this.category = category;
        }
        public String getTitle()
        {
            // Rows built without a title, or with an empty one, yield "" rather than null.
            return TextUtils.isEmpty(title) ? "" : title;
        }

        public MakeupCategory getCategory()
        {
            return category;
        }
    }

    static class BaseViewHolder extends ActionTriggers.TriggerEvent
            {
        BaseViewHolder(View itemView)
        {
            super(itemView);
        }

        /**
         * Rows without their own binding, as the base holder, are left unchanged.
         */
        public void bind(final CategoryItem item)
        {
        }
    }

    static class CategoryViewHolder extends BaseViewHolder
    {
        final TextView nameView;
        final ImageView imageView;
        final ImageView newIconView;
        MakeupCategory category;

        CategoryViewHolder(View view)
        {
            super(view);
            imageView = (ImageView) findView(R.id.categoryImage);
            nameView = (TextView) findView(R.id.categoryName);
            newIconView = (ImageView) findView(R.id.categoryNewIcon);
        }

        @Override
        public void bind(CategoryItem item)
        {
            category = item.getCategory();
            // A category marked not visible is collapsed with GONE, taking no space, while its row
            // stays in the adapter.
            itemView.setVisibility(category.isVisible() ? View.VISIBLE : View.GONE);
            imageView.setImageDrawable(ColorUtils.getDrawable(category.getIcon()));
            nameView.setText(category.getName());
            // INVISIBLE keeps the icon's space, so the name layout does not shift between new and
            // old categories.
            newIconView.setVisibility(category.isNew() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static class PremiumViewHolder extends BaseViewHolder
    {
        final ImageView newIconView;
        PremiumViewHolder(View itemView)
        {
            super(itemView);
            newIconView = (ImageView) findView(R.id.categoryNewIcon);
        }

        @Override
        public void bind(CategoryItem item)
        {
            // The new icon shows until the premium collections have been seen, according to
            // PreferenceHelper.
            newIconView.setVisibility(PreferenceHelper.hasSeenPremiumCollections() ? View.GONE : View.VISIBLE);
        }
    }

    static class TitleViewHolder extends BaseViewHolder
    {
        final TextView titleView;
        TitleViewHolder(View itemView)
        {
            super(itemView);
            titleView = (TextView) findView(R.id.title);
        }

        @Override
        public void bind(CategoryItem item)
        {
            // Forced visible on every bind, in case the view was last shown in a hidden state.
            itemView.setVisibility(View.VISIBLE);
            titleView.setText(item.getTitle());
        }
    }

    public MoreMakeupAdapter(final Activity activity, final List<MakeupCategory> categories)
    {
        super(activity, Arrays.asList(ViewType.values()));
        buildItems(categories);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        holder.bind(getItem(position));
        // Stores the adapter position at bind time on the item view.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemViewType(int position)
    {
        CategoryItem item = getItem(position);
        return item.type.ordinal();
    }

    public void setItems(final Iterable<MakeupCategory> categories)
    {
        buildItems(categories);
    }

    private void buildItems(final Iterable<MakeupCategory> categories)
    {
        List<CategoryItem> items = new ArrayList<>();
        // The header block is added unless the store is the China store or consultation mode is
        // on; with it, three categories give six rows: title, premium, title, then three category
        // rows.
        if (!StoreProvider.CURRENT.isChina() && !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode())
        {
            items.add(new CategoryItem(ViewType.TITLE, AppContext.getContext().getString(R.string.premium_collections)));
            items.add(new CategoryItem(ViewType.PREMIUM_COLLECTIONS));
            items.add(new CategoryItem(ViewType.TITLE, AppContext.getContext().getString(R.string.free_template)));
        }
        for (MakeupCategory category : categories)
        {
            // This one category id is shown in a single column
            if (category.getId() == 1420059L)
            {
                items.add(new CategoryItem(ViewType.ONE_COLUMN_CATEGORY, category));
            }
            else
            {
                items.add(new CategoryItem(ViewType.TWO_COLUMN_CATEGORY, category));
            }
        }
        // Hands the whole rebuilt list to the superclass, replacing all earlier rows.
        replaceItems(items);
    }

}
