/*
 * Shows accessory patterns in a fragment's list, on top of FragmentTextureAdapter. loadPatterns
 * builds the item list on a background scheduler, with a default item first and then one
 * PatternItem per pattern, delivers it on the main thread and, once the Single has ended, swaps
 * the adapter's items for that same list. The default item's position uses the NONE view type,
 * which has no name label; all other positions use PATTERN rows that can show a name.
 * clearNewBadges clears the new flag on the listed items and redraws the list.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.accessory;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class AccessoryPatternAdapter extends FragmentTextureAdapter<AccessoryPatternAdapter.PatternItem, AccessoryPatternAdapter.PatternViewHolder> {
    AccessoryPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    Single<List<PatternItem>> loadPatterns(List<SkuUnit.Pattern2> patterns) {
        // Created outside the callable so the background fill and the later replaceItems call work
        // on the same list object.
        final List<PatternItem> items = new ArrayList<>();
        // The cast picks the Callable overload of fromCallable for the lambda, which throws a
        // checked Exception.
        return Single.fromCallable((Callable<List<PatternItem>>) () -> collectPatterns(items, patterns))
                .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> {
                    // doAfterTerminate runs after either success or error has reached the
                    // subscriber, on the main thread set by observeOn, so replaceItems runs on the
                    // main thread in both cases.
                    applyPatterns(items);
                });
    }

    /**
     * The default item always goes in at index 0, so pattern i ends up at position i plus one; two
     * patterns give three items, and an empty list gives only the default item.
     */
    private List<PatternItem> collectPatterns(List<PatternItem> target, List<SkuUnit.Pattern2> patterns) throws Exception {
        target.add(DEFAULT_ITEM);
        for (SkuUnit.Pattern2 pattern : patterns) {
            target.add(new PatternItem(pattern));
        }
        return target;
    }

    private void applyPatterns(List<PatternItem> patterns) throws Exception {
        replaceItems(patterns);
    }

    @Override
    protected PatternItem createItem(SkuUnit.Pattern2 pattern) {
        return createPatternItem(pattern);
    }

    protected PatternItem createPatternItem(SkuUnit.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final PatternItem item = getItem(position);
        holder.setThumbnail(item.getThumbnail());
        holder.setName(item.getName());
        // The ternary binds last, so the name is hidden when it is empty, or when the row is
        // activated and its pattern is ready, locked or premium. For example, an activated row
        // with a ready pattern hides its name, while a row that is not activated shows any
        // non-empty name. On NONE rows both calls do nothing.
        holder.setNameVisibility(TextUtils.isEmpty(item.getName()) ||
                holder.itemView.isActivated() &&
                        (item.getPattern().isReady() ||
                                item.getPattern().isLocked() ||
                                item.getPattern().isPremium()) ?
                View.GONE : View.VISIBLE);
    }

    @Override
    protected int getPatternViewType() {
        // Reports the PATTERN ordinal to the base class as the type for pattern rows.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default item's position gets NONE; every other position is a PATTERN row.
        return isDefaultAt(position) ? ViewType.NONE.ordinal() : ViewType.PATTERN.ordinal();
    }

    public static class PatternItem extends BaseFragmentListAdapter.PatternItem {
        PatternItem(SkuUnit.Pattern2 pattern) {
            super(pattern);
        }
    }

    static class PatternViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The plain holder ignores names and visibility; only PatternNameViewHolder overrides them
         * to act on a text view.
         */
        public void setName(String name) {}
        public void setNameVisibility(int visibility) {}

        private static final class PatternNameViewHolder extends PatternViewHolder {
            private final TextView nameView;
            PatternNameViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.panel_beautify_template_name);
            }

            @Override
            public void setName(String name) {
                nameView.setText(name);
            }

            @Override
            public void setNameVisibility(int visibility) {
                // The name view can be missing from the layout, so visibility is only set when it
                // was found.
                if (nameView != null) {
                    nameView.setVisibility(visibility);
                }
            }
        }
    }

    enum ViewType implements ActionTriggers.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflate(inflater, parent);
            }

            public PatternViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                // NONE uses the inflater passed in and the item_color_feature_none layout, with no
                // name view.
                return new PatternViewHolder(inflater.inflate(R.layout.item_color_feature_none, parent, false));
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return inflate(inflater, parent);
            }

            public PatternViewHolder inflate(LayoutInflater inflater, ViewGroup parent) {
                final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                final View view = layoutInflater.inflate(R.layout.item_pattern_accessory, parent, false);
                // PATTERN rows get the holder subclass that can set and hide a name.
                return new PatternViewHolder.PatternNameViewHolder(view);
            }
        }
    }

    @Override
    protected int getItemLayout() {
        // The same layout that PATTERN rows inflate.
        return R.layout.item_pattern_accessory;
    }

    /** The user goes to the store: the listed patterns are no longer new. */
    void clearNewBadges() {
        // Walks every position, the default item included; only items marked new are touched, and
        // the list is redrawn once after the loop.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItem(i).isNew()) {
                getItem(i).clearNewBadge();
            }
        }
        refresh();
    }
}
