/*
 * Builds RecyclerView adapters that show makeup pattern thumbnails, with one nested subclass per
 * feature. Each subclass pairs an enum of row factories with the view type it reports for each
 * position. loadPatterns turns the patterns into PatternItem rows on a background scheduler and
 * hands the result to replaceItems on the main thread. Each factory picks an accessibility layout
 * when ConsultationModeUnit reports accessibility mode at inflation time. The eye-color adapter
 * puts a none row first, and the eyebrow adapter gives one pattern id its own row type.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel.consultationmode;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit.Pattern2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.ViewTypeFactory;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.FragmentViewHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter.PatternItem;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Subclasses pass their ViewType.values() as the factory list and return ordinals as view types.
 * Because values() lists constants in ordinal order, each ordinal equals its factory's index in
 * that list.
 */
abstract class MultiBrandPatternAdapter extends FragmentTextureAdapter<PatternItem, FragmentViewHolder> {

    public MultiBrandPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends ViewTypeFactory<FragmentViewHolder>> viewTypes) {
        super(fragment, recyclerView, viewTypes);
    }

    @Override
    protected PatternItem createItem(SkuUnit.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    /**
     * Nothing runs until the returned Single is subscribed. Each call converts into a fresh list,
     * so for 3 patterns the adapter ends up with exactly 3 rows and keeps none from earlier loads.
     */
    public Single<List<PatternItem>> loadPatterns(final List<Pattern2> patterns) {
        final List<PatternItem> items = new ArrayList<>();

        // If conversion throws, the Single ends in error and doOnSuccess is skipped, so the
        // adapter keeps its previous rows.
        return Single.fromCallable((Callable<List<PatternItem>>) () -> convertItems(patterns, items))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(list -> onItemsConverted(list));
    }

    /**
     * Appends to items instead of building a new list, so the list returned is the very object the
     * caller holds.
     */
    private List convertItems(List patterns, List items) throws Exception {
        // The list is cast without a check. An element that is not a Pattern2 throws
        // ClassCastException inside the callable, and that fails the Single.
        for(SkuUnit.Pattern2 pattern: (List<SkuUnit.Pattern2>)patterns)
            items.add(createItem(pattern));
        return items;
    }

    private void onItemsConverted(List list) throws Exception
    {
        // This runs on the main thread because of observeOn, so the adapter contents change on the
        // UI thread.
        replaceItems(list);
    }

    /** Rows are inflated by the view-type factories; this is the plain pattern row. */
    @Override
    protected int getItemLayout() {
        return R.layout.item_pattern;
    }

    @Override
    public void onBindViewHolder(final FragmentViewHolder holder, int position) {
        // The superclass binds first, and then the thumbnail and selection are set. Selection is
        // worked out again on every bind, so a recycled holder does not keep the highlight of the
        // row it last showed.
        super.onBindViewHolder(holder, position);
        holder.setThumbnail(getItem(position).getThumbnail());
        holder.itemView.setSelected(position == getSelectedPosition());
    }

    /**
     * This adapter has a single view type, so every row is inflated from the pattern factory
     * whatever its position.
     */
    protected static class LivePatternAdapter extends MultiBrandPatternAdapter{

        LivePatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }


        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }


        enum ViewType implements ViewTypeFactory<FragmentViewHolder> {
            PATTERN() {
                @Override
                public FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    // The accessibility flag is read each time a holder is created, not when the
                    // adapter is built.
                    return new FragmentViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                            ? R.layout.item_pattern_accessibility
                            : R.layout.item_pattern, parent, false));
                }
            };
        }
    }

    /**
     * This works like LivePatternAdapter, but rows inflate the contour-pattern layouts.
     */
    protected static class LiveContourPatternAdapter extends MultiBrandPatternAdapter{

        LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }


        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }


        enum ViewType implements ViewTypeFactory<FragmentViewHolder> {
            PATTERN() {
                @Override
                public FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FragmentViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                            ? R.layout.item_contour_pattern_accessibility
                            : R.layout.item_contour_pattern, parent, false));
                }
            };
        }
    }

    /**
     * Position 0 holds a none row, and the converted patterns follow it.
     */
    static class LiveEyeColorPatternAdapter extends MultiBrandPatternAdapter {

        LiveEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        public final Single<List<PatternItem>> loadPatterns(final List<Pattern2> patterns) {
            // The default item is added and replaceItems is called synchronously, before
            // subscription. This makes the none row available at once, and the background
            // conversion then appends patterns after it. For example, 4 patterns give 5 rows with
            // the none row at index 0.
            final List<PatternItem> items = new ArrayList<>();
            // The none item comes first in the list.
            items.add(DEFAULT_ITEM);
            replaceItems(items);

            return Single.fromCallable((Callable<List<PatternItem>>) () -> convertItems(patterns, items))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(list -> onItemsConverted(list));
        }

        /**
         * Unlike the base version, this builds each PatternItem directly and does not go through
         * createItem.
         */
        private static List convertItems(List list, List items) throws Exception
        {
            for(SkuUnit.Pattern2 pattern: (List<SkuUnit.Pattern2>)list)
                items.add(new PatternItem(pattern));
            return items;
        }

        private void onItemsConverted(List list) throws Exception
        {
            replaceItems(list);
        }

        private static int getNoneViewType() {
            return ViewType.NONE.ordinal();
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // A default item maps to NONE (ordinal 0), and every other row maps to PATTERN
            // (ordinal 1).
            return isDefaultAt(position) ? getNoneViewType() : getPatternViewType();
        }

        enum ViewType implements ViewTypeFactory<FragmentViewHolder>
        {
            NONE() {
                @Override
                public FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FragmentViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                    ? R.layout.item_color_none_accessibility
                    : R.layout.item_color_none, parent, false));
                }
            },
            PATTERN() {
                @Override
                public FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FragmentViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                            ? R.layout.item_pattern_eye_color_pattern_accessibility_consultation
                            : R.layout.item_pattern_eye_color_pattern_consultation, parent, false));
                }
            }
        }
    }

    /**
     * One pattern id is shown with the original-row layout, and all other ids use the eyebrow
     * pattern layout.
     */
    static class LiveEyebrowPatternAdapter extends MultiBrandPatternAdapter {

        LiveEyebrowPatternAdapter(final Fragment fragment, final RecyclerView recyclerView) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            try {
                // The match ignores case, so "EYEBROW_GENERAL" also gives ORIGINAL (ordinal 0).
                // Any other id, including null, gives PATTERN (ordinal 1).
                return (("Eyebrow_general".equalsIgnoreCase(getItem(position).getPattern().getId()))
                        ? ViewType.ORIGINAL : ViewType.PATTERN).ordinal();
            } catch (Exception e) {
                // If the item or its pattern cannot be read, the row falls back to a pattern row
                // instead of throwing while the list is laid out.
                return ViewType.PATTERN.ordinal();
            }
        }

        @Override
        public final Single<List<PatternItem>> loadPatterns(final List<Pattern2> patterns) {
            final List<PatternItem> items = new ArrayList<>();

            // This is the same pipeline as the base loadPatterns, using this class's own private
            // helpers.
            return Single.fromCallable((Callable<List<PatternItem>>) () -> convertItems(patterns, items))
                    .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(list -> onItemsConverted(list));
        }

        private List convertItems(List list, List items) throws Exception {
            for(Pattern2 pattern: (List<Pattern2>)list)
                items.add(createItem(pattern));
            return items;
        }

        private void onItemsConverted(List list) throws Exception
        {
            replaceItems(list);
        }

        enum ViewType implements ViewTypeFactory<FragmentViewHolder>
        {
            ORIGINAL() {
                @Override
                public FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FragmentViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                    ? R.layout.item_pattern_original_accessibility
                    : R.layout.item_pattern_original, parent, false));
                }
            },
            PATTERN() {
                @Override
                public FragmentViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                    return new FragmentViewHolder(layoutInflater.inflate(ConsultationModeUnit.isAccessibilityMode()
                            ? R.layout.item_pattern_accessibility
                            : R.layout.item_pattern_eyebrow, parent, false));
                }
            }
        }
    }
}
