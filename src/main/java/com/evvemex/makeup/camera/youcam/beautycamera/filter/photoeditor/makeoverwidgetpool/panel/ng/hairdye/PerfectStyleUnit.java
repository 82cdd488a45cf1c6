/*
 * Keeps one PaletteEvent as the current choice and replaces it whole on every change rather than
 * changing its fields. Row taps come from the adapter's trigger listener into onRowTapped, which
 * moves the adapter's selected row, rebuilds the choice and then calls one of two listener paths.
 * select and selectDefault set the choice from code and call no listener, and setColors keeps the
 * palette but swaps in new colours. Each listener is optional, and a null one is skipped.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.hairdye;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Action;

/**
 * The hair dye panel's two-colour (ombre) palettes: their list, the chosen palette and its colours.
 * Picking a palette is told to the panel; picking the chosen one again takes its colours back.
 */
final class PerfectStyleUnit {
    /**
     * Called when a different palette row is picked, with the new palette and an empty colour
     * list.
     */
    interface ColorChangeListener {
        void onChange(PaletteEvent event);
    }

    /**
     * Called before the colour listener on a new pick, always with index 0.
     */
    interface ColorIndexListener {
        void onIndexChange(int index);
    }

    /**
     * Called only when the already chosen row is tapped again, with the colours kept from before.
     */
    interface PaletteChangeListener {
        void onPaletteChange(PaletteEvent event);
    }

    /** A palette with the colours it is dyed with. */
    static final class PaletteEvent {
        private final SkuUnit.Palette palette;
        private final List<YMKPrimitiveData.DetectedColor> colors;

        PaletteEvent(SkuUnit.Palette palette, List<YMKPrimitiveData.DetectedColor> colors) {
            this.palette = palette;
            this.colors = colors;
        }

        SkuUnit.Palette getPalette() {
            return palette;
        }

        List<YMKPrimitiveData.DetectedColor> getColors() {
            return colors;
        }
    }

    private final RecyclerView list;
    private final HairDyePaletteAdapter adapter;
    /**
     * Starts on the empty palette with no colours, so getSelection never returns null.
     */
    private PaletteEvent selection = new PaletteEvent(SkuUnit.Palette.NONE, new ArrayList<>());
    private boolean editable = true;
    private ColorChangeListener colorChangeListener;
    private ColorIndexListener colorIndexListener;
    private PaletteChangeListener paletteChangeListener;

    PerfectStyleUnit(HairDyePanel panel, View root) {
        list = (RecyclerView) root.findViewById(R.id.perfectStyleGridView);
        adapter = new HairDyePaletteAdapter(panel.getActivity());
        adapter.setOnItemTriggerListener(event -> {
            onRowTapped(event.getAdapterPosition());
            return true;
        });
        list.setAdapter(adapter);
    }

    private void onRowTapped(int position) {
        if (!editable || !adapter.isValidPosition(position)) {
            return;
        }
        // Compared before setSelectedPosition moves the selection; after it, this check would
        // always be true.
        boolean again = position == adapter.getSelectedPosition();
        adapter.setSelectedPosition(position);
        // A repeat tap keeps the same colour list object; a new pick starts empty until setColors
        // fills it.
        selection = new PaletteEvent(adapter.getItem(position).getPalette(), again ? selection.colors : new ArrayList<>());
        if (again) {
            if (paletteChangeListener != null) {
                paletteChangeListener.onPaletteChange(selection);
            }
            return;
        }
        if (colorIndexListener != null) {
            colorIndexListener.onIndexChange(0);
        }
        if (colorChangeListener != null) {
            colorChangeListener.onChange(selection);
        }
    }

    void setOnColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    void setOnColorIndexChangeListener(ColorIndexListener listener) {
        colorIndexListener = listener;
    }

    void setOnPaletteChangeListener(PaletteChangeListener listener) {
        paletteChangeListener = listener;
    }

    void hide() {
        list.setVisibility(View.GONE);
    }

    /** Shows the palettes, then runs onShown. */
    void setPalettes(List<SkuUnit.Palette> palettes, Action onShown) {
        adapter.setPalettes(palettes);
        list.setVisibility(View.VISIBLE);
        try {
            // A failure in onShown is logged and swallowed, so the palettes still show.
            onShown.run();
        } catch (Exception e) {
            Log.e("PerfectStyleUnit", "setPalettes", e);
        }
    }

    /** While locked, taps on the palettes do nothing. */
    void setEditable(boolean editable) {
        this.editable = editable;
    }

    void selectDefault() {
        select(adapter.getItemCount() > 0 ? adapter.getItem(0).getPalette() : SkuUnit.Palette.NONE, true);
    }

    /** Marks the palette chosen; with a changed colour list its colours start empty until set. */
    void select(SkuUnit.Palette palette, boolean colorListChanged) {
        adapter.setSelectedPosition(adapter.indexOf(palette));
        // Colours survive only when the list did not change and the palette is the same object;
        // for example, select(p, false) after picking p keeps them, while select(q, false) clears
        // them.
        selection = new PaletteEvent(palette, colorListChanged || selection.palette != palette
                ? new ArrayList<>() : selection.colors);
        // indexOf gives -1 for null or an unknown palette; the list scrolls only when the adapter
        // reports a selection.
        if (adapter.hasSelection()) {
            list.scrollToPosition(adapter.getSelectedPosition());
        }
    }

    void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
        // Copied, so later changes to the caller's list do not reach the selection.
        selection = new PaletteEvent(selection.palette, new ArrayList<>(colors));
    }

    PaletteEvent getSelection() {
        return selection;
    }
}
