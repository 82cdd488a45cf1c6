/*
 * Lists eye color patterns: an "original" entry at position 0 that uses the color "none" layout,
 * then one PatternItem per SkuUnit.Pattern2. loadItems builds that list off the main thread and
 * replaces the adapter's items once it terminates. The other methods answer questions about the
 * current items and selection: which pattern id is selected, where the first pattern row sits,
 * whether a row is a custom pattern, and whether the selected row is a premium one.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyecolor;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.YMKPrimitiveData;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class EyeColorPatternAdapter extends FragmentTextureAdapter<EyeColorPatternAdapter.PatternItem, EyeColorPatternAdapter.PatternBaseViewHolder> {
    EyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    /**
     * Same flow as the eyebrow loader. The shared list is filled by the background callable and
     * passed to replaceItems after success or failure, with delivery on the main thread.
     */
    final Single<List<PatternItem>> loadItems(List<SkuUnit.Pattern2> models) {
        final List<PatternItem> items = new ArrayList();
        return Single.fromCallable((Callable<List<PatternItem>>) () -> buildItems(items, models))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> refreshItems(items));
    }

    @NonNull
    @Override
    protected PatternItem createItem(@NonNull SkuUnit.Pattern2 pattern) {
        return new EyeColorPatternAdapter.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(@NonNull PatternBaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The thumbnail is set only after the base bind has finished.
        holder.setThumbnail(getItem(position).getThumbnail());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives ORIGINAL (0); every other position gives PATTERN (1).
        return (position == 0 ? ViewType.ORIGINAL : ViewType.PATTERN)
                .ordinal();
    }

    String findFirstTextureIndex() {
        String patternId = null;
        // Each pass overwrites the id, so the last selected position wins: if the positions come
        // back as 2 then 5, item 5's id is returned. It returns null when nothing is selected.
        for (Integer p : getSelectedPositions()) {
            patternId = getItem(p).getPattern().getId();
        }
        return patternId;
    }

    int findPatternPosition() {
        // Only position 0 is ORIGINAL, so this returns 1 whenever there are at least two items.
        // With one item or none it falls back to 0.
        for (int index = 0; index < getItemCount(); index++) {
            int viewType = getItemViewType(index);
            if (viewType == ViewType.PATTERN.ordinal()) {
                return index;
            }
        }
        return 0;
    }

    /** A pattern row (not the original one). */
    boolean isCustomItem(int position) {
        // The validity check runs first, so isDefaultAt is asked only about positions that exist.
        return isValidPosition(position) && !isDefaultAt(position);
    }

    /** The selected pattern row is a premium pattern (as ColorAdapter locks its selected premium row). */
    boolean isLocked(int position) {
        // The three checks run left to right, so the cast to PatternData and the premium check are
        // reached only for a selected, valid, non-default row.
        return isItemSelected(position) && isCustomItem(position)
                && ((YMKPrimitiveData.PatternData) getItem(position).getPattern().getData()).isPremium();
    }

    /**
     * ORIGINAL creates the nested NoneViewHolder and PATTERN creates PatternViewHolder. Both are
     * private, so only this adapter's ViewType can build them.
     */
    static class PatternBaseViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        PatternBaseViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        private static final class NoneViewHolder extends PatternBaseViewHolder {

            NoneViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        private static final class PatternViewHolder extends PatternBaseViewHolder {

            PatternViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }

    static class PatternItem extends BaseFragmentListAdapter.PatternItem {
        PatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<EyeColorPatternAdapter.PatternBaseViewHolder> {
        ORIGINAL {
            @NonNull
            @Override
            public EyeColorPatternAdapter.PatternBaseViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new EyeColorPatternAdapter.PatternBaseViewHolder.NoneViewHolder(view);
            }
        },
        PATTERN {
            @NonNull
            @Override
            public EyeColorPatternAdapter.PatternBaseViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eye_color_pattern_edit, parent, false);
                return new EyeColorPatternAdapter.PatternBaseViewHolder.PatternViewHolder(view);
            }
        };
    }

    /**
     * A null models list throws NullPointerException in the loop after the default entry has been
     * added, and loadItems then applies that partial list.
     */
    private List buildItems(List items, List<SkuUnit.Pattern2> models) throws Exception {
        // The original entry comes first, followed by one item per pattern.
        items.add(DEFAULT_ITEM);
        for (SkuUnit.Pattern2 model : models) {
            items.add(createItem(model));
        }
        return items;
    }

    private void refreshItems(List items) throws Exception {
        replaceItems(items);
    }

    @Override
    protected int getItemLayout() {
        // Gives the base adapter the pattern edit layout, the same one the PATTERN view type
        // inflates.
        return R.layout.item_pattern_eye_color_pattern_edit;
    }
}
