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
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.DefaultItemAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.ItemAdapter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.common.SkuItemAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picker list for contour patterns. The default item is drawn with the "none" layout, and every
 * other row uses the pattern layout.
 */
final class FaceContourPatternAdapter extends DefaultItemAdapter<SkuUnit.Item, FaceContourPatternAdapter.ContourPatternItem, FaceContourPatternAdapter.ViewType, FaceContourPatternAdapter.ContourViewHolder> {

    FaceContourPatternAdapter(android.support.v4.app.Fragment fragment, RecyclerView mRecyclerView) {
        // The view type ints returned below are ordinals of this enum, listed here in values()
        // order. Reordering NONE and PATTERN changes which layout each int selects.
        super(fragment, mRecyclerView, Arrays.asList(FaceContourPatternAdapter.ViewType.values()));
    }

    @Override
    protected FaceContourPatternAdapter.ContourPatternItem createItem(SkuUnit.Item sku) {
        return new ContourPatternItem(sku);
    }

    @CallSuper
    @Override
    public void a(@NonNull FaceContourPatternAdapter.ContourViewHolder holder, int position) {
        // The super call must run first (@CallSuper); this override only adds binding of the row's
        // sku item.
        super.a(holder, position);
        FaceContourPatternAdapter.ContourPatternItem item = getItem(position);
        holder.bindSkuItem(item.getSkuItem());
    }

    @Override
    protected int getDefaultViewType() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the default position gets NONE; every other position, including any sku, gets
        // PATTERN.
        ViewType viewType = isDefaultAt(position) ? ViewType.NONE : ViewType.PATTERN;
        return viewType.ordinal();
    }

    public final Single<List<FaceContourPatternAdapter.ContourPatternItem>> loadItems(
            @NonNull final Iterable<SkuUnit.Item> skuCollection) {
        // The default item is set on its own first, so the "none" row is present before any sku
        // items are built.
        final List<FaceContourPatternAdapter.ContourPatternItem> items = new ArrayList<>();
        items.add(defaultItem);
        setItems(items);

        // buildItems fills the same list instance, and refreshItems passes it to setItems again
        // once the chain runs.
        return Single.fromCallable(() -> buildItems(skuCollection, items))
                .subscribeOn(AppSchedulers.MAIN_EXECUTOR)
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate(() -> this.refreshItems(items));
    }

    /**
     * Appends one item per sku after the default item and returns the same list. An empty
     * collection leaves only the default item.
     */
    private static List buildItems(
            final Iterable skuCollection,
            final List items) throws Exception {
        for (SkuUnit.Item sku : (Iterable<SkuUnit.Item>) skuCollection) {
            items.add(new ContourPatternItem(sku));
        }
        return items;
    }

    private void refreshItems(final List items) throws Exception {
        setItems(items);
    }

    public static final class ContourPatternItem   extends SkuItemAdapter.Item {

        ContourPatternItem(@NonNull SkuUnit.Item sku) {
            super(sku);
        }

        @MainThread
        @Override
        public boolean isMarked() {
            // Contour patterns never show a mark.
            return false;
        }
    }

    static class ContourViewHolder extends SkuItemAdapter.ViewHolder {
        ContourViewHolder(View itemView) {
            super(itemView);
        }
    }

    enum ViewType implements ItemAdapter.ViewTypeFactory<ContourViewHolder> {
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
