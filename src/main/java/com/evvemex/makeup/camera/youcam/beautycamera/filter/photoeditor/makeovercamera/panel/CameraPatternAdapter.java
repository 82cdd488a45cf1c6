/*
 * Backs the camera makeup panel's pattern lists: an abstract RecyclerView adapter turns
 * SkuUnit.Pattern2 entries into PatternItem rows, and its nested subclasses differ in which
 * layouts they inflate, whether a leading default row is added and how a position maps to a view
 * type. loadPatterns builds the rows on a background scheduler and hands the finished list to
 * replaceItems once the Single ends. Each subclass has an enum of view holder factories whose
 * ordinals are the view type ints it returns. Some factories pick a video layout by reading
 * videoMode from the adapter attached to the parent RecyclerView, and the stored touch listener is
 * attached to every row as it is bound.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeovercamera.panel;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppSchedulers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.VideoConsultationUtility;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers.ViewTypeFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared base for every pattern list here; subclasses only supply the factory list, the view type
 * for each position and, where needed, their own loading or binding.
 */
abstract class CameraPatternAdapter extends FragmentTextureAdapter<BaseFragmentListAdapter.PatternItem, CameraPatternAdapter.PatternViewHolder> {
    // Selects the video consultation layouts for this adapter's view types.
    private final boolean videoMode;

    private CameraPatternAdapter(
        final Fragment fragment,
        final RecyclerView recyclerView,
        final List<? extends ViewTypeFactory<PatternViewHolder>> viewTypes,
        final boolean videoM) {
        super(fragment, recyclerView, viewTypes);
        // Computed once at construction: an active video consultation forces video layouts even
        // when the caller passed false, and later changes to that global state are not seen by
        // this adapter.
        videoMode = videoM || VideoConsultationUtility.isVideoConsultation();
    }

    /** The video mode of the adapter of the list (the parent) that asks for a view holder. */
    private static boolean isVideoMode(final ViewGroup parent) {
        // Requires the parent to be a RecyclerView whose adapter is a CameraPatternAdapter; any
        // other parent or adapter makes the casts throw ClassCastException.
        return ((CameraPatternAdapter) ((RecyclerView) parent).getAdapter()).videoMode;
    }

    /** Position of the pattern with this guid; -1 when it is not listed. */
    public int indexOf(String patternGuid) {
        // Linear scan that returns the first match; rows whose pattern is null are skipped, so
        // they can never be found by guid.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).getPattern() != null && getItem(i).getPattern().getId().equals(patternGuid)) {
                return i;
            }
        }
        return -1;
    }

    /** An item is selected. */
    public boolean hasSelection() {
        return isValidPosition(getSelectedPosition());
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_pattern_camera;
    }

    /**
     * Kept so it can be attached to each row at bind time; a null listener removes touch handling
     * from rows bound afterwards.
     */
    private View.OnTouchListener touchListener;

    public void setTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public void clear() {
        // Hands over a fresh empty list, so the adapter ends with no rows at all, not even a
        // default row.
        replaceItems(new ArrayList<BaseFragmentListAdapter.PatternItem>());
    }

    /** The default ("none") row stands for no pattern picked yet. */
    public boolean isPlaceholderItem(BaseFragmentListAdapter.PatternItem item) {
        // A null item is treated as a placeholder too, so callers can pass a lookup result without
        // a null check.
        return item == null || isDefaultItem(item);
    }

    /**
     * Nothing runs until the returned Single is subscribed, because Single.fromCallable is lazy; a
     * new item list is made on each call.
     */
    public Single<List<BaseFragmentListAdapter.PatternItem>> loadPatterns(final List<SkuUnit.Pattern2> patternXs) {
        final List<BaseFragmentListAdapter.PatternItem> items = new ArrayList<>();

        // Items are built on AppSchedulers.BACKGROUND and the result is delivered on the main
        // thread; doFinally runs after success, error or disposal, so whatever was collected, even
        // a partial list after a failure, is still passed to replaceItems.
        return Single.fromCallable(() -> collectItems(patternXs, items))
                .subscribeOn(AppSchedulers.BACKGROUND)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> submitItems(items));
    }

    /**
     * Appends one row per pattern in input order, with no default row, and returns the same list
     * it filled; an empty input gives an empty list.
     */
    private List<BaseFragmentListAdapter.PatternItem> collectItems(final List<SkuUnit.Pattern2> patternXs, final List<BaseFragmentListAdapter.PatternItem> items) throws Exception {
        for (SkuUnit.Pattern2 patternX : patternXs) {
            items.add(createItem(patternX));
        }
        return items;
    }

    /**
     * Invoked from doFinally, which expects an action that may throw, hence the throws clause.
     */
    private void submitItems(final List<BaseFragmentListAdapter.PatternItem> items) throws Exception {
        replaceItems(items);
    }

    @Override
    protected BaseFragmentListAdapter.PatternItem createItem(final SkuUnit.Pattern2 patternX) {
        // Default wrapping of one pattern into a list row; collectItems goes through this method
        // so subclasses can change it.
        return new BaseFragmentListAdapter.PatternItem(patternX);
    }

    @Override
    public void onBindViewHolder(final PatternViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, so a listener installed after rows were created still reaches them
        // the next time they are bound.
        holder.itemView.setOnTouchListener(touchListener);
        holder.bind(getItem(position).getSkuItem());
    }

    /**
     * Row holder shared by all subclasses; the nested PatternItemViewHolder adds nothing but is
     * the type most factories return, while the eye color factories return this base type.
     */
    static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        public PatternViewHolder(final View view) {
            super(view);
        }

        private static class PatternItemViewHolder extends PatternViewHolder {

            PatternItemViewHolder(final View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * One view type only: every row, at any position, uses the item_pattern_camera layout.
     */
    protected static class LivePatternAdapter extends CameraPatternAdapter {

        public LivePatternAdapter(
                final Fragment fragment,
                final RecyclerView recyclerView,
                final boolean videoMode) {
            // values() lists constants in ordinal order, so the ordinal returned by
            // getItemViewType lines up with the index of its factory in this list.
            super(fragment, recyclerView, Arrays.asList(CameraPatternAdapter.LivePatternAdapter.ViewType.values()), videoMode);
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // Ignores the position, so a default row, if present, is drawn with the same layout as
            // a pattern.
            return ViewType.PATTERN.ordinal();
        }

        /**
         * Reordering or adding constants changes the ordinals that serve as view type ints.
         */
        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternViewHolder.PatternItemViewHolder(inflater.inflate(R.layout.item_pattern_camera, parent, false));
                }
            }
        }
    }

    /**
     * Same single view type as the live adapter, but rows inflate item_pattern_ex_camera.
     */
    static class LivePatternExAdapter extends CameraPatternAdapter {

        LivePatternExAdapter(
                final Fragment fragment,
                final RecyclerView recyclerView,
                final boolean videoMode) {
            super(fragment, recyclerView, Arrays.asList(CameraPatternAdapter.LivePatternExAdapter.ViewType.values()), videoMode);
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternViewHolder.PatternItemViewHolder(inflater.inflate(R.layout.item_pattern_ex_camera, parent, false));
                }
            }
        }
    }

    /**
     * Three view types: a leading "none" row, a row for the pattern named "Eyebrow_general", and
     * ordinary pattern rows.
     */
    static class LiveEyebrowPatternAdapter extends CameraPatternAdapter {

        LiveEyebrowPatternAdapter(
                final Fragment fragment,
                final RecyclerView recyclerView,
                final boolean videoMode) {
            super(fragment, recyclerView, Arrays.asList(CameraPatternAdapter.LiveEyebrowPatternAdapter.ViewType.values()), videoMode);
        }

        /**
         * Overrides the base loadPatterns, since the signature matches; the private collectItems
         * and submitItems called from here are this class's own, not the base ones.
         */
        public final Single<List<BaseFragmentListAdapter.PatternItem>> loadPatterns(final List<SkuUnit.Pattern2> patternXs) {
            final List<BaseFragmentListAdapter.PatternItem> items = new ArrayList<>();

            // Same threading and doFinally hand-off as the base version; the only difference is
            // the leading default row.
            return Single.fromCallable(() -> collectItems(items, patternXs))
                    .subscribeOn(AppSchedulers.BACKGROUND)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> submitItems(items));
        }

        private List<BaseFragmentListAdapter.PatternItem> collectItems(final List<BaseFragmentListAdapter.PatternItem> items, final List<SkuUnit.Pattern2> patternXs) throws Exception {
            // The default row goes first, which is what getItemViewType relies on when it treats
            // position 0 as the "none" entry.
            items.add(DEFAULT_ITEM);

            for (SkuUnit.Pattern2 patternX : patternXs) {
                items.add(createItem(patternX));
            }
            return items;
        }

        private void submitItems(final List<BaseFragmentListAdapter.PatternItem> items) throws Exception {
            replaceItems(items);
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // The first row is the "none" entry.
                if (position == 0) {
                    return ViewType.NONE.ordinal();
                }
                BaseFragmentListAdapter.PatternItem item = getItem(position);
                // Name match ignores case, so "EYEBROW_GENERAL" also gets the ORIGINAL layout; a
                // null name compares as not equal and falls through to PATTERN.
                if ("Eyebrow_general".equalsIgnoreCase(item.getName())) {
                    return ViewType.ORIGINAL.ordinal();
                }
                return ViewType.PATTERN.ordinal();
            } catch (Exception e) {
                return ViewType.PATTERN.ordinal();
            }
        }

        /**
         * Declared order NONE, ORIGINAL, PATTERN gives view types 0, 1 and 2.
         */
        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            NONE {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // The "none" row switches to item_color_none_video when the owning adapter is
                    // in video mode; the other two eyebrow layouts never change.
                    return new PatternViewHolder.PatternItemViewHolder(inflater.inflate(isVideoMode(parent) ? R.layout.item_color_none_video : R.layout.item_pattern_none, parent, false));
                }
            },
            ORIGINAL {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternViewHolder.PatternItemViewHolder(inflater.inflate(R.layout.item_pattern_original_camera, parent, false));
                }
            },
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternViewHolder.PatternItemViewHolder(inflater.inflate(R.layout.item_pattern_camera, parent, false));
                }
            }
        }
    }

    /**
     * Eye color list whose two layout sets, built-in or main SKU, are chosen per load from the
     * first pattern.
     */
    static class CameraEyeColorPatternAdapter extends CameraPatternAdapter {

        /**
         * Set by loadPatterns and read by both view type methods; it stays false until the first
         * load.
         */
        private boolean hasBuiltInPattern;

        CameraEyeColorPatternAdapter(
                final Fragment fragment,
                final RecyclerView recyclerView,
                final boolean videoMode) {
            super(fragment, recyclerView, Arrays.asList(CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.values()), videoMode);
        }

        @Override
        public final Single<List<BaseFragmentListAdapter.PatternItem>> loadPatterns(final List<SkuUnit.Pattern2> patternXs) {
            // Decided by the first pattern alone: for [custom, other] it is true and the built-in
            // layouts are used, while an empty list or a non-custom first pattern gives false and
            // the SKU layouts.
            hasBuiltInPattern = !patternXs.isEmpty() && patternXs.get(0).isCustom();
            final List<BaseFragmentListAdapter.PatternItem> items = new ArrayList<>();
            // The default row is shown at once, before the background work starts, so the list is
            // never empty while patterns load.
            items.add(DEFAULT_ITEM);
            replaceItems(items);
            // The same list that already holds the default row receives the patterns, so the final
            // list is the default row followed by every pattern in input order.
            return Single.fromCallable(() -> collectItems(patternXs, items))
                    .subscribeOn(AppSchedulers.BACKGROUND)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> submitItems(items));
        }

        /**
         * Wraps each pattern directly, bypassing createItem, so an override of createItem has no
         * effect on this list.
         */
        private static List<BaseFragmentListAdapter.PatternItem> collectItems(final List<SkuUnit.Pattern2> patternXs, final List<BaseFragmentListAdapter.PatternItem> items) throws Exception {
            for (SkuUnit.Pattern2 patternX : patternXs) {
                items.add(new BaseFragmentListAdapter.PatternItem(patternX));
            }
            return items;
        }

        private void submitItems(final List<BaseFragmentListAdapter.PatternItem> items) throws Exception {
            replaceItems(items);
        }

        /**
         * Example: hasBuiltInPattern true gives NONE_BUILT_IN, ordinal 0; false gives NONE_SKU,
         * ordinal 2.
         */
        private int getNoneViewType() {
            return (hasBuiltInPattern ? CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_BUILT_IN : CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.NONE_SKU).ordinal();
        }

        @Override
        protected int getPatternViewType() {
            // Example: hasBuiltInPattern true gives PATTERN_BUILT_IN, ordinal 1; false gives
            // PATTERN_MAIN_SKU, ordinal 3.
            return (hasBuiltInPattern ? CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_BUILT_IN : CameraPatternAdapter.CameraEyeColorPatternAdapter.ViewType.PATTERN_MAIN_SKU).ordinal();
        }

        @Override
        public int getItemViewType(final int position) {
            // The default row takes the "none" layout of the current set and every other row the
            // pattern layout, so both view types change together when hasBuiltInPattern changes.
            return isDefaultAt(position) ? getNoneViewType() : getPatternViewType();
        }

        /**
         * Ordinals 0 to 3 follow the declared order; the view type methods above depend on it.
         */
        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            NONE_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // Built-in "none" row: the video variant comes from the owning adapter's
                    // videoMode.
                    return new PatternViewHolder(inflater.inflate(isVideoMode(parent) ? R.layout.item_color_none_eye_color_video : R.layout.item_color_none_eye_color, parent, false));
                }
            },
            PATTERN_BUILT_IN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternViewHolder(inflater.inflate(R.layout.item_camera_pattern_eye_color_pattern, parent, false));
                }
            },
            NONE_SKU {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // SKU "none" row: shares item_color_none_video with the eyebrow list in video
                    // mode, otherwise uses its own camera layout.
                    return new PatternViewHolder(inflater.inflate(isVideoMode(parent) ? R.layout.item_color_none_video : R.layout.item_color_none_camera, parent, false));
                }
            },
            PATTERN_MAIN_SKU {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternViewHolder(inflater.inflate(R.layout.item_pattern_eye_color_pattern_camera, parent, false));
                }
            },
        }
    }

    /**
     * Single view type whose rows also show the pattern's name in a text view.
     */
    static class LipstickPatternAdapter extends CameraPatternAdapter {

        LipstickPatternAdapter(
                final Fragment fragment,
                final RecyclerView recyclerView,
                boolean videoMode) {
            super(fragment, recyclerView, Arrays.asList(CameraPatternAdapter.LipstickPatternAdapter.ViewType.values()), videoMode);
        }

        @Override
        public void onBindViewHolder(final PatternViewHolder holder, final int position) {
            // The base bind runs first, so the touch listener and the item binding are in place
            // before the label is set.
            super.onBindViewHolder(holder, position);

            final BaseFragmentListAdapter.PatternItem patternItem = getItem(position);
            // The inflated layout must contain camera_lipstick_pattern_text; if it does not,
            // textView is null and setText throws.
            final TextView textView = holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // Needs every row to carry a pattern with data, so a row with no pattern, such as a
            // default row, cannot be bound here.
            textView.setText(patternItem.getPattern().getData().getName());
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // Video mode swaps in item_pattern_lipstick_video; both layouts are expected
                    // to hold the text view read in onBindViewHolder.
                    return new PatternViewHolder.PatternItemViewHolder(inflater.inflate(isVideoMode(parent) ? R.layout.item_pattern_lipstick_video : R.layout.item_pattern_lipstick, parent, false));
                }
            }
        }
    }

    /**
     * Single view type; every row inflates item_thumbnail_face_contour and no default row is
     * added.
     */
    static class LiveContourPatternAdapter extends CameraPatternAdapter {

        LiveContourPatternAdapter(
                final Fragment fragment,
                final RecyclerView recyclerView,
                final boolean videoMode) {
            super(fragment, recyclerView, Arrays.asList(CameraPatternAdapter.LiveContourPatternAdapter.ViewType.values()), videoMode);
        }

        @Override
        protected int getPatternViewType() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewTypeFactory<PatternViewHolder> {
            PATTERN {
                @Override
                public PatternViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return createHolder(inflater, parent);
                }

                public PatternViewHolder createHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new PatternViewHolder.PatternItemViewHolder(inflater.inflate(R.layout.item_thumbnail_face_contour, parent, false));
                }
            }
        }
    }
}
