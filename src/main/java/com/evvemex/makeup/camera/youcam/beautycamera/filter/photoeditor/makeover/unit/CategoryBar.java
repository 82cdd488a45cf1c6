/*
 * Drives a looping text category bar in an editing panel. The constructor shows the bar and asks
 * the subclass for its categories. bind then turns each category's string resource into upper-case
 * text, configures the loop view and sends index changes back to the subclass hook. It sends an
 * analytics tab-change event only for changes made by the user. Subclasses supply the category
 * list, the starting index and the count of visible items.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry.YMKFeatureRoomOperationEvent;
import com.pf.common.utility.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

import w.TextLoopView;

public abstract class CategoryBar {
    private final View editingBar;
    private final TextLoopView loopView;
    private final List<Category> categories;

    public CategoryBar(final View panelView) {
        editingBar = panelView.findViewById(R.id.editingCategoryBar);
        editingBar.setVisibility(View.VISIBLE);
        loopView = (TextLoopView) panelView.findViewById(R.id.categoryLoopView);
        // createCategories runs from the superclass constructor, so a subclass override sees its
        // own fields not yet initialized.
        categories = createCategories();
    }

    /**
     * Must run after construction; it returns this so it can be chained onto the constructor call.
     */
    public CategoryBar bind() {
        final List<String> categories = new ArrayList<>();

        final Resources res = Globals.getInstance().getResources();
        for (final Category cat : this.categories) {
            // Upper-casing uses the locale from LocaleUtils. The names list keeps the same order
            // as categories, so a loop index maps straight back to a category.
            final String name = res.getString(cat.stringRes).toUpperCase(LocaleUtils.getLocale());
            categories.add(name);
        }

        loopView.setCategoryList(categories);
        loopView.setDisplayCount(getVisibleCount());
        loopView.setCurrentIndex(getSelectedIndex());
        loopView.setNormalColor(Color.BLACK);
        loopView.setHighlightColor(Color.parseColor("#F23B77"));
        loopView.setTypeface(Typeface.SANS_SERIF);
        loopView.setOnIndexChangeListener(new TextLoopView.OnIndexChangeListener() {
            @Override
            public void onIndexChanged(final int curIndex, final boolean allIn, final boolean byUser) {
                // The loop view's index is used directly as a position in categories, so it relies
                // on the names list built above having the same order and size.
                Category selected = CategoryBar.this.categories.get(curIndex);
                onCategorySelected(selected, byUser);

                if (byUser) {
                    new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.CHANGE_TAB)
                        .setFeatureTab(featureTabFor(selected.stringRes))
                        .send();
                }
            }
        });
        loopView.invalidate();

        return this;
    }

    /**
     * Maps a category's string resource to an analytics tab value, for example
     * R.string.eyelashes_category_mascara gives MASCARA and any resource not listed gives PATTERN.
     */
    private final String featureTabFor(int stringRes) {
        String featureTab = FeatureTabUnit.FeatureTab.PATTERN.getValue();
        switch (stringRes) {
            case R.string.blush_category_color:
            case R.string.eye_color_category_color:
            case R.string.eyeliner_category_color:
            case R.string.general_category_color:
            case R.string.lipstick_category_color:
                featureTab = FeatureTabUnit.FeatureTab.COLOR.getValue();
                break;

            case R.string.eye_shadow_category_palette:
            case R.string.general_category_palette:
                featureTab = FeatureTabUnit.FeatureTab.PALETTE.getValue();
                break;

            case R.string.eyelashes_category_eyelashes:
                featureTab = FeatureTabUnit.FeatureTab.EYELASHES.getValue();
                break;

            case R.string.eyelashes_category_mascara:
                featureTab = FeatureTabUnit.FeatureTab.MASCARA.getValue();
                break;
            case R.string.lipstick_category_texture:
                featureTab = FeatureTabUnit.FeatureTab.TEXTURE.getValue();
                break;

            default:
                break;
        }

        return featureTab;
    }

    protected abstract List<Category> createCategories();

    /**
     * Hook called on every index change, whether made by the user or not; the default does
     * nothing.
     */
    protected void onCategorySelected(Category category, boolean byUser) {
    }

    protected abstract int getSelectedIndex();

    protected abstract float getVisibleCount();

    public static class Category {
        public final int stringRes;

        public Category(int stringRes) {
            this.stringRes = stringRes;
        }
    }
}
