/*
 * Builds one row per palette category and binds each row's image and name from the category
 * itself. The rows are fixed when the adapter is built, and two lookups map between categories and
 * row positions.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ActivityImageLoader;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The eye shadow panel's row of perfect-style palette categories (favorites, then 5 down to 1
 * colour), each shown with its image and name.
 */
final class EyeShadowPaletteCategoryAdapter extends ListAdapter<EyeShadowPaletteCategoryAdapter.CategoryItem, EyeShadowPaletteCategoryAdapter.CategoryViewHolder> {

    EyeShadowPaletteCategoryAdapter(Activity activity) {
        super(activity, Arrays.asList(ViewType.values()), createItems());
    }

    /**
     * Rows follow the declaration order of the PaletteCategory constants, with UNDEFINED left out.
     */
    private static List<CategoryItem> createItems() {
        List<CategoryItem> items = new ArrayList<>();
        for (EyeShadowPanel.PaletteCategory category : EyeShadowPanel.PaletteCategory.values()) {
            if (category != EyeShadowPanel.PaletteCategory.UNDEFINED) {
                items.add(new CategoryItem(category));
            }
        }
        return items;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // The base binding runs first. The image and name are then set on every bind, so a
        // recycled holder shows its new category.
        super.onBindViewHolder(holder, position);
        EyeShadowPanel.PaletteCategory category = getItem(position).category;
        ActivityImageLoader.displayImage(holder.image, category.imagePath);
        holder.text.setText(category.textRes);
    }

    /**
     * Searches the rows in order. UNDEFINED is never listed, so it always gives -1.
     */
    int positionOfCategory(EyeShadowPanel.PaletteCategory category) {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).category == category) {
                return i;
            }
        }
        return -1;
    }

    boolean isFavoritePosition(int position) {
        // getItem is called only for a position that isValidPosition accepts; any other position
        // gives false.
        return isValidPosition(position) && getItem(position).category == EyeShadowPanel.PaletteCategory.FAVORITE;
    }

    /**
     * Each row carries only its category, and binding reads the image path and text resource from
     * it.
     */
    static final class CategoryItem implements ListAdapter.ListItem {
        final EyeShadowPanel.PaletteCategory category;

        CategoryItem(EyeShadowPanel.PaletteCategory category) {
            this.category = category;
        }
    }

    static final class CategoryViewHolder extends ActionTriggers.TriggerEvent {
        /**
         * Field initialisers run after the super constructor returns, so findView can already
         * search itemView here.
         */
        final ImageView image = (ImageView) findView(R.id.paletteCategoryImage);
        final TextView text = (TextView) findView(R.id.paletteCategoryText);

        CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * There is only one row type, so every category row uses the same layout.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<CategoryViewHolder> {
        CATEGORY {
            @Override
            public CategoryViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new CategoryViewHolder(inflater.inflate(R.layout.item_eye_shadow_palette_category, parent, false));
            }
        }
    }
}
