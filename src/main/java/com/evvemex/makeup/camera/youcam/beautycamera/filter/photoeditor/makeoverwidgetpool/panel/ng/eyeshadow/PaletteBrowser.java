/*
 * Shows a category's palettes as a list in the given view and lets a tap pick one for the panel.
 * Palettes load on a background pool, and the adapter is filled on the UI thread. The browser
 * remembers the current category and palette, and after each load it marks that palette again in
 * the new list. Taps update the palette and the row selection, then report to the selection
 * listener with trigger true. setPalette and selectPalette only mark a palette and tell no one.
 * Builder supplies panel, view and sku unit, and panel must be set because the constructor uses it
 * at once.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuItemActionUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.List;

/**
 * The eye shadow panel's palette browser: the perfect-style palettes of the chosen category in a
 * list shown over the panel; tapping one picks it for the panel.
 */
final class PaletteBrowser {
    interface VisibilityListener {
        void onShow(boolean willShow);

        void onHide(boolean willHide);
    }

    interface OnPaletteSelectedListener {
        void onPaletteSelected(SkuUnit.Palette palette, boolean trigger);
    }

    private final EyeShadowPanel panel;
    private final View view;
    private final SkuUnit skuUnit;
    private final EyeShadowPaletteAdapter adapter;
    private VisibilityListener visibilityListener;
    private OnPaletteSelectedListener selectedListener;
    /**
     * Stays DEFAULT until loadPalettes stores a category, and refresh reloads whatever is stored
     * here.
     */
    private EyeShadowPanel.PaletteCategory category = EyeShadowPanel.PaletteCategory.DEFAULT;
    /**
     * NONE until a tap or setPalette. It is kept across loads so each new list can mark it again.
     */
    private SkuUnit.Palette palette = SkuUnit.Palette.NONE;

    private PaletteBrowser(Builder builder) {
        panel = builder.panel;
        view = builder.view;
        skuUnit = builder.skuUnit;
        adapter = new EyeShadowPaletteAdapter(panel.getActivity());
        adapter.setOnItemTriggerListener(event -> {
            // The palette is read from the tapped row before the selection moves. Returning true
            // consumes the tap even when no listener is set.
            palette = adapter.getItem(event.getAdapterPosition()).getPalette();
            adapter.setSelectedPosition(event.getAdapterPosition());
            if (selectedListener != null) {
                selectedListener.onPaletteSelected(palette, true);
            }
            return true;
        });
        // Any other kind of view still has its visibility switched by show and hide, but it gets
        // no list.
        if (view instanceof RecyclerView) {
            ((RecyclerView) view).setAdapter(adapter);
        }
    }

    void show() {
        // Visibility changes first, then the listener is told, and the flag passed is always true.
        view.setVisibility(View.VISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onShow(true);
        }
    }

    void hide() {
        view.setVisibility(View.GONE);
        if (visibilityListener != null) {
            visibilityListener.onHide(true);
        }
    }

    void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    void setOnPaletteSelectedListener(OnPaletteSelectedListener listener) {
        selectedListener = listener;
    }

    /** The "more palettes" entry of the list (opens the store). */
    void setOnMoreClickListener(View.OnClickListener listener) {
        View more = panel.findView(R.id.openPaletteBrowserBtn);
        if (more != null) {
            more.setOnClickListener(listener);
        }
    }

    /** Marks the palette as the browser's selection, without telling the panel. */
    void setPalette(SkuUnit.Palette palette) {
        this.palette = palette;
        // The field keeps the palette even when the current list lacks its id, so the next load
        // can mark it once it is present.
        adapter.setSelectedPosition(adapter.positionOfId(palette.getId()));
    }

    void selectPalette(SkuUnit.Palette palette) {
        setPalette(palette);
        RecyclerView list = view instanceof RecyclerView ? (RecyclerView) view : null;
        // Scrolls only when the id was found and the adapter reports a selection.
        if (list != null && adapter.hasSelection()) {
            list.scrollToPosition(adapter.getSelectedPosition());
        }
    }

    /** Shows the browser at the palette, selected when it is in the list. */
    void showPalette(String paletteId) {
        // The palette field is left as it was, so the next load marks the earlier palette again
        // rather than this id.
        adapter.setSelectedPosition(adapter.positionOfId(paletteId));
        show();
    }

    /** Loads the category's palettes in the background; true once the list holds them. */
    ListenableFuture<Boolean> loadPalettes(EyeShadowPanel.PaletteCategory category) {
        // Stored before the task starts, so refresh reloads this category even while the load is
        // still running.
        this.category = category;
        // FAVORITE reads the user's own palettes. Any other category asks for palettes with
        // category.colorCount colours.
        ListenableFutureTask<List<SkuUnit.Palette>> task = ListenableFutureTask.create(() ->
                category == EyeShadowPanel.PaletteCategory.FAVORITE ? skuUnit.getUserPalettes() : skuUnit.getPalettes(category.colorCount));
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        // The function runs through the activity's runOnUiThread, so the adapter is changed only
        // on the UI thread. If the task fails, the returned future fails and the list keeps its
        // old items.
        return com.google.common.util.concurrent.Futures.transform(task, palettes -> {
            adapter.setItemsWithoutDefault(palettes);
            // Marks the remembered palette in the new list, by id.
            setPalette(palette);
            return true;
        }, panel.getActivity()::runOnUiThread);
    }

    void refresh() {
        // The returned future is dropped, so the caller cannot see whether the load succeeded.
        loadPalettes(category);
    }

    /**
     * Each setter returns the builder, so calls chain before build.
     */
    static final class Builder {
        private EyeShadowPanel panel;
        private View view;
        private SkuUnit skuUnit;

        Builder setPanel(EyeShadowPanel panel) {
            this.panel = panel;
            return this;
        }

        Builder setView(View view) {
            this.view = view;
            return this;
        }

        Builder setSkuUnit(SkuUnit skuUnit) {
            this.skuUnit = skuUnit;
            return this;
        }

        /** Downloads of the browser's items go through the panel's own action unit. */
        Builder setActionUnit(SkuItemActionUnit actionUnit) {
            return this;
        }

        PaletteBrowser build() {
            return new PaletteBrowser(this);
        }
    }
}
