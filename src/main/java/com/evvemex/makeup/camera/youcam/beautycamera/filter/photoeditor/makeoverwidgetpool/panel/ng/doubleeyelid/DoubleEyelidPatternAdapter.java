/*
 * Provides the pattern grid for the double-eyelid panel, with a fixed none item at position 0
 * followed by pattern items. The constructor shows the none item at once, then filters the pattern
 * ids on a background scheduler and replaces the list on the main thread. Paid sources are
 * included only when IAPInfo reports a purchase. Position 0 gets the NONE view type and every
 * other position gets PATTERN, which the panel uses to register its shared tap listener.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.doubleeyelid;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppContextHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;
import com.pf.common.rx.RxSchedulers2;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class DoubleEyelidPatternAdapter extends
    BaseFragmentListAdapter<DoubleEyelidPatternAdapter.EyelidPatternItem, DoubleEyelidPatternAdapter.EyelidViewHolder> {
    /**
     * Each constant builds holders from its own layout; the passed inflater is unused, and the
     * view is inflated from the parent's context without attaching, as RecyclerView attaches it
     * later.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<EyelidViewHolder> {
        NONE {
            @Override
            public EyelidViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_color_feature_none, parent, false);
                return new EyelidViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public EyelidViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new EyelidViewHolder(view);
            }
        },
    }

    DoubleEyelidPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        loadPatterns();
    }

    private void loadPatterns() {
        final List<String> patternIds =
            PanelDataCenter.getPatternIdsBySource(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.DEFAULT);
        // Collection and premium pattern ids are appended after the default ones, so purchased
        // patterns appear later in the grid.
        if (IAPInfo.getInstance().isPurchased()) {
            patternIds.addAll(PanelDataCenter.getPatternIdsBySource(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            patternIds.addAll(PanelDataCenter.getPatternIdsBySource(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }
        final List<EyelidPatternItem> items = new ArrayList<>();
        // The none item is added first so it stays at position 0, matching getItemViewType.
        items.add(new EyelidPatternItem.EyelidDefaultItem());
        replaceItems(items);
        // The same items list is shown at once and then extended in the background with the
        // available patterns.
        Single.fromCallable((Callable<List<EyelidPatternItem>>) () -> buildPatternItems(patternIds, items))
            .subscribeOn(AppContextHolder.BACKGROUND_SCHEDULER)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(() -> submitItems(items))

            .subscribe(RxSchedulers2.subscriber());
    }

    /**
     * Keeps the order of patternIds and skips any id that PanelDataCenter reports as unavailable;
     * each kept id becomes a Pattern2 under the PERFECT_SKU id.
     */
    private static List<EyelidPatternItem> buildPatternItems(List<String> patternIds, List<EyelidPatternItem> items) throws Exception {
        for (int i = 0; i < patternIds.size(); i++) {
            if (PanelDataCenter.isPatternAvailable(patternIds.get(i))) {
                items.add(new EyelidPatternItem.EyelidSkuItem(new SkuUnit.Pattern2(SkuManager2.PERFECT_SKU, patternIds.get(i))));
            }
        }
        return items;
    }

    private void submitItems(List<EyelidPatternItem> items) throws Exception {
        replaceItems(items);
    }

    // Id of the last selected item, or null when nothing is selected.
    String getCurrentPatternId() {
        String theId = null;
        for (final int s : getSelectedPositions()) {
            theId = getItem(s).getKey();
        }
        return theId;
    }

    @Override
    public void onBindViewHolder(EyelidViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        BaseFragmentListAdapter.PatternItem patternItem = getItem(position);
        // Thumbnail binding follows the base binding so the base class cannot overwrite it.
        holder.setThumbnail(patternItem.getThumbnail());
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // View type depends only on position: position 0 is the none item and all others are
        // patterns, so the order of the item list must keep the none item first.
        final ViewType type = (position == 0) ? ViewType.NONE : ViewType.PATTERN;
        return type.ordinal();
    }

    final static class EyelidViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        EyelidViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class EyelidPatternItem extends BaseFragmentListAdapter.PatternItem {

        static final class EyelidSkuItem extends EyelidPatternItem {
            EyelidSkuItem(SkuUnit.Pattern2 p) {
                super(p);
            }
        }

        static final class EyelidDefaultItem extends EyelidPatternItem {
            EyelidDefaultItem() {
                // Wraps Pattern2.NONE, the entry used for the none item at position 0.
                super(SkuUnit.Pattern2.NONE);
            }
        }

        /**
         * Private constructor, so only the two nested subclasses can create items.
         */
        private EyelidPatternItem(SkuUnit.Pattern2 p) {
            super(p);
        }
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_pattern_feature;
    }
}
