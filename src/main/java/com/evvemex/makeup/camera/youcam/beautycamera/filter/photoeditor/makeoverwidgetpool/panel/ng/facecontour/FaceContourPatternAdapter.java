/*
 * Lists face contour patterns in a RecyclerView, where positions the base adapter reports as
 * default use the NONE layout and all others show a pattern thumbnail. loadItems first shows only
 * the default item, then builds one item per SKU pattern through a Single and replaces the list
 * again when it ends. Binding sets each holder's thumbnail and its long-press listener, looked up
 * by view type from the listeners registered with setOnItemLongTriggerListener.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.AppSchedulers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.FragmentTextureAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ActionTriggers;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.BaseFragmentListAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FaceContourPatternAdapter extends FragmentTextureAdapter<FaceContourPatternAdapter.ContourPatternItem, FaceContourPatternAdapter.ContourViewHolder> {

    FaceContourPatternAdapter(android.support.v4.app.Fragment fragment, RecyclerView mRecyclerView) {
        // The view types are the enum values, so each type number is the ordinal returned by
        // getItemViewType.
        super(fragment, mRecyclerView, Arrays.asList(FaceContourPatternAdapter.ViewType.values()));
    }

    @Override
    protected FaceContourPatternAdapter.ContourPatternItem createItem(SkuUnit.Pattern2 sku) {
        return new ContourPatternItem(sku);
    }

    @CallSuper
    @Override
    public void onBindViewHolder(@NonNull FaceContourPatternAdapter.ContourViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        FaceContourPatternAdapter.ContourPatternItem item = getItem(position);
        holder.bindSkuItem(item.getSkuItem());
        // The listener is looked up on every bind, so one registered later applies after the next
        // bind; a view type with no listener gives null.
        holder.longTrigger = longTriggers.get(getItemViewType(position));
    }

    /**
     * Long-press listeners keyed by view type ordinal; a later put for the same type replaces the
     * earlier one.
     */
    private final android.util.SparseArray<ActionTriggers.OnItemTriggerListener> longTriggers = new android.util.SparseArray<>();

    void setOnItemLongTriggerListener(int viewType, ActionTriggers.OnItemTriggerListener listener) {
        longTriggers.put(viewType, listener);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_thumbnail_face_contour;
    }

    @Override
    protected int getPatternViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Default positions map to NONE (ordinal 0), all others to PATTERN (ordinal 1).
        ViewType viewType = isDefaultAt(position) ? ViewType.NONE : ViewType.PATTERN;
        return viewType.ordinal();
    }

    public final Single<List<FaceContourPatternAdapter.ContourPatternItem>> loadItems(
            @NonNull final Iterable<SkuUnit.Pattern2> skuCollection) {
        // The same list is shown at once holding only the default item, then filled and shown
        // again, so the default stays at index 0.
        final List<FaceContourPatternAdapter.ContourPatternItem> items = new ArrayList<>();
        items.add(DEFAULT_ITEM);
        replaceItems(items);

        // Nothing runs until the returned Single is subscribed; the list is filled on
        // AppSchedulers.MAIN_EXECUTOR, observed on the Android main thread, and doAfterTerminate
        // replaces the adapter items whether building succeeded or failed.
        return Single.<List<FaceContourPatternAdapter.ContourPatternItem>>fromCallable(() -> buildItems(skuCollection, items))
                .subscribeOn(AppSchedulers.MAIN_EXECUTOR)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> this.refreshItems(items));
    }

    /**
     * Appends one item per SKU to the given list and returns that same list.
     */
    private static List buildItems(
            final Iterable skuCollection,
            final List items) throws Exception {
        for (SkuUnit.Pattern2 sku : (Iterable<SkuUnit.Pattern2>) skuCollection) {
            items.add(new ContourPatternItem(sku));
        }
        return items;
    }

    private void refreshItems(final List items) throws Exception {
        replaceItems(items);
    }

    public static final class ContourPatternItem   extends BaseFragmentListAdapter.PatternItem {

        ContourPatternItem(@NonNull SkuUnit.Pattern2 sku) {
            super(sku);
        }

        @MainThread
        public boolean isMarked() {
            // Contour patterns never show a mark.
            return false;
        }
    }

    static class ContourViewHolder extends BaseFragmentListAdapter.FragmentViewHolder {
        ContourViewHolder(View itemView) {
            super(itemView);
        }

        private ActionTriggers.OnItemTriggerListener longTrigger;

        @Override
        protected boolean handleLongClick() {
            // Returns false, leaving the long press unhandled, when no listener was set for this
            // holder's view type.
            return longTrigger != null && longTrigger.onTrigger(this);
        }

        void bindSkuItem(SkuUnit.SkuItem<?> sku) {
            android.widget.ImageView image = (android.widget.ImageView) findView(R.id.panel_beautify_template_button_image);
            // Only pattern data carries a thumbnail; for anything else the image keeps what it
            // showed before.
            if (image != null && sku != null && sku.getData() instanceof com.pf.ymk.model.YMKPrimitiveData.PatternData) {
                image.setImageBitmap(com.pf.common.utility.AssetUtils.loadBitmap(((com.pf.ymk.model.YMKPrimitiveData.PatternData) sku.getData()).getThumbnail()));
            }
        }
    }

    /**
     * Each constant inflates its own layout: NONE for the default item and PATTERN for SKU
     * patterns; their order sets the ordinals used as view types.
     */
    enum ViewType implements ActionTriggers.ViewTypeFactory<ContourViewHolder> {
        NONE {
            @NonNull
            @Override
            public ContourViewHolder createViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_thumbnail_face_contour_none, parent, false);
                return new ContourViewHolder(itemView);
            }
        },
        PATTERN {
            @NonNull
            @Override
            public ContourViewHolder createViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup parent) {
                final View itemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_thumbnail_face_contour, parent, false);
                return new ContourViewHolder(itemView);
            }
        },
    }
}
