/*
 * Lists eyebrow patterns with thumbnails: a "none" entry at position 0 followed by one PatternItem
 * per SkuUnit.Pattern2. loadItems builds that list on a background scheduler and, once the work
 * finishes or fails, hands it to replaceItems. The view type chooses among three layouts: the
 * "none" row, the row whose pattern id is "Eyebrow_general", and ordinary patterns. Binding runs
 * the base bind first, then sets the item's thumbnail on the holder.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyebrows;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class EyebrowsPatternAdapter extends FragmentTextureAdapter<EyebrowsPatternAdapter.PatternItem,
        EyebrowsPatternAdapter.PatternViewHolder> {

    /**
     * The recycler is passed to the base adapter together with the view-type list, whose order
     * matches the enum ordinals.
     */
    EyebrowsPatternAdapter(Fragment fragment, RecyclerView recycler) {
        super(fragment, recycler, Arrays.asList(ViewType.values()));
    }

    @NonNull
    @Override
    protected PatternItem createItem(@NonNull SkuUnit.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    @CallSuper
    @Override
    public void onBindViewHolder(@NonNull PatternViewHolder holder, int position) {
        // The base bind runs first, and the thumbnail is set afterwards.
        super.onBindViewHolder(holder, position);
        PatternItem item = getItem(position);
        holder.setThumbnail(item.getThumbnail());
    }

    @Override
    protected int getPatternViewType() {
        // Reports PATTERN's ordinal, 2, to the base adapter as the ordinary pattern row type.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 always gives NONE (0). A later item whose id equals "Eyebrow_general" in any
        // letter case, for example "EYEBROW_GENERAL", gives ORIGINAL (1). Every other item gives
        // PATTERN (2).
        try {
            return (position == 0
                    ? ViewType.NONE
                    : "Eyebrow_general".equalsIgnoreCase(getItem(position).getPattern().getId()) ? ViewType.ORIGINAL : ViewType.PATTERN)
                    .ordinal();
        } catch (Exception e) {
            // Items that cannot be read as patterns use the pattern layout.
            return ViewType.PATTERN.ordinal();
        }
    }

    public static final class PatternItem extends BaseFragmentListAdapter.PatternItem {

        public PatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @NonNull
            @Override
            public PatternViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        ORIGINAL {
            @NonNull
            @Override
            public PatternViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_eyebrow_original, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @NonNull
            @Override
            public PatternViewHolder createViewHolder(@NonNull LayoutInflater li, @NonNull ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        },
    }

    public static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {

        public PatternViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * The list is created outside the callable so that the after-terminate action replaces items
     * with the same list the callable filled. Nothing runs until the Single is subscribed. The
     * build runs on the background scheduler, and results and the replacement are delivered on the
     * main thread. On failure, the items added before the error are still applied.
     */
    public final Single<List<PatternItem>> loadItems(Iterable<SkuUnit.Pattern2> models) {
        List<PatternItem> items = new ArrayList<>();
        return Single.fromCallable((Callable<List<PatternItem>>) () -> buildItems(items, models))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> refreshItems(items));

    }

    /**
     * With empty models the result holds only noneItem. An element that is not a SkuUnit.Pattern2
     * throws ClassCastException, and null models throws NullPointerException.
     */
    private List buildItems(List items, Iterable models) throws Exception {
        // The "none" entry comes first, followed by one item per pattern.
        items.add(DEFAULT_ITEM);
        // Each element is cast as it is read, so the "none" entry is already in the list when a
        // cast fails.
        Iterator iterator = models.iterator();
        while(iterator.hasNext()) {
            SkuUnit.Pattern2 pattern = (SkuUnit.Pattern2) iterator.next();
            items.add(this.createItem(pattern));
        }
        return items;
    }

    private void refreshItems(List items) throws Exception{
        // Reached only from the after-terminate action in loadItems, on the main thread.
        replaceItems(items);
    }

    @Override
    protected int getItemLayout() {
        // Gives the base adapter the ordinary pattern row layout, the same one PATTERN inflates.
        return R.layout.item_pattern_feature;
    }
}
