package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.eyeshadow;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template.PanelDataCenter;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.SeekBarUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The eye shadow panel's perfect-style palettes: their list (PerfectStylePaletteAdapter), the
 * state of the chosen palette (its colours as edited, the chosen colour and the colour strengths
 * shown on the swatches) and the editing mode in which the colour picker and the strength slider
 * change that state.
 */
final class PerfectStyleUnit {
    interface OnModeChangeListener {
        void onModeChanged(int perfectStyleIndex);
    }

    interface OnStateChangeListener {
        void onStateChanged(State state, boolean fromPerfectStyleUnit, boolean recommended);
    }

    interface OnApplyListener {
        void onApply(State state);
    }

    interface OnFavoriteClickListener {
        void onFavoriteClick(View v, PerfectStylePaletteAdapter.PaletteItem paletteUnit);
    }

    /** The colour picker's side: told which colour of the palette is being edited. */
    interface ColorPickerHost {
        void onColorSelected(int index);
    }

    /** A palette row's state: the stock palette, the palette shown (a saved custom one after a save) and its colours. */
    static final class State {
        static final State EMPTY = new State(SkuUnit.Palette.NONE, SkuUnit.Palette.NONE);

        private final SkuUnit.Palette sourcePalette;
        private final SkuUnit.Palette palette;
        private List<YMKPrimitiveData.DetectedColor> colors;
        private List<Integer> textEntries = Collections.emptyList();
        private int colorIndex = -1;

        State(SkuUnit.Palette sourcePalette, SkuUnit.Palette palette) {
            this.sourcePalette = sourcePalette;
            this.palette = palette;
            this.colors = palette.getData() != null ? PanelDataCenter.getColors(palette.getData()) : new ArrayList<>();
        }

        State(State other) {
            this(other.sourcePalette, other.palette, other);
        }

        /** The palette becomes the one shown, keeping the colours and choices of the earlier state. */
        State(SkuUnit.Palette sourcePalette, SkuUnit.Palette palette, State previous) {
            this.sourcePalette = sourcePalette;
            this.palette = palette;
            this.colors = new ArrayList<>(previous.colors);
            this.textEntries = previous.textEntries;
            this.colorIndex = previous.colorIndex;
        }

        /** No colour stays chosen. */
        void release() {
            colorIndex = -1;
        }

        int getColorIndex() {
            return colorIndex;
        }

        SkuUnit.Palette getPalette() {
            return palette;
        }

        SkuUnit.Palette getSourcePalette() {
            return sourcePalette;
        }

        List<YMKPrimitiveData.DetectedColor> getColors() {
            return colors;
        }

        /** The colours as the user edited them, used when the palette takes edited colours. */
        List<YMKPrimitiveData.DetectedColor> getEditedColors() {
            return new ArrayList<>(colors);
        }

        /** The colour strengths shown on the swatches, one a colour. */
        List<Integer> getTextEntries() {
            return textEntries;
        }
    }

    final Drawable inactiveDrawable;
    final Drawable activeDrawable;
    private final SeekBarUnit seekBar;
    private PerfectStylePaletteAdapter adapter;
    private State state = new State(State.EMPTY);
    private boolean editing;
    private OnModeChangeListener modeListener;
    private OnStateChangeListener stateListener;
    private OnApplyListener applyListener;
    private OnFavoriteClickListener favoriteListener;
    private ColorPickerHost colorPickerHost;

    PerfectStyleUnit(EyeShadowPanel panel, View root) {
        inactiveDrawable = panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);
        activeDrawable = panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        seekBar = new SeekBarUnit.FirstSeekBarUnit(root) {
            @Override
            protected void onProgressDispatched(int progress, boolean fromUser, boolean isTracking) {
                if (fromUser && state.colorIndex >= 0 && state.colorIndex < state.colors.size()) {
                    state.colors.get(state.colorIndex).setIntensity(progress);
                    state.textEntries = intensitiesOf(state.colors);
                    storeState();
                    if (stateListener != null && !isTracking) {
                        stateListener.onStateChanged(state, true, false);
                    }
                }
            }
        };
    }

    private static List<Integer> intensitiesOf(List<YMKPrimitiveData.DetectedColor> colors) {
        List<Integer> intensities = new ArrayList<>();
        for (YMKPrimitiveData.DetectedColor color : colors) {
            intensities.add(color.getIntensity());
        }
        return intensities;
    }

    /** The list of the category's palettes; rows of the earlier list keep their state. */
    PerfectStylePaletteAdapter createPaletteAdapter(Activity activity, EyeShadowPanel.PaletteCategory category) {
        adapter = new PerfectStylePaletteAdapter(activity, this, adapter);
        return adapter;
    }

    SeekBarUnit getSeekBar() {
        return seekBar;
    }

    State getState() {
        return state;
    }

    boolean isEditing() {
        return editing;
    }

    void setEditing(boolean editing) {
        this.editing = editing;
        seekBar.setUnitVisibility(editing && state.colorIndex >= 0 ? View.VISIBLE : View.INVISIBLE);
    }

    void setOnModeChangeListener(OnModeChangeListener listener) {
        modeListener = listener;
    }

    void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    void setOnApplyListener(OnApplyListener listener) {
        applyListener = listener;
    }

    void setOnFavoriteClickListener(OnFavoriteClickListener listener) {
        favoriteListener = listener;
    }

    void setColorPickerHost(ColorPickerHost host) {
        colorPickerHost = host;
    }

    /** Before the list reloads: no row keeps a chosen colour. */
    void prepare() {
        if (adapter != null) {
            adapter.releaseAll();
        }
    }

    void reset() {
        state = new State(State.EMPTY);
        setEditing(false);
    }

    /** The patterns reload: the swatches' strengths are those of the next pattern. */
    void clear() {
        state.textEntries = Collections.emptyList();
    }

    /** Drops the colour edits of the state, back to the stock palette. */
    void clearTemporaryState() {
        state = new State(state.sourcePalette, state.sourcePalette);
    }

    void setPalette(SkuUnit.Palette palette) {
        state = new State(palette, palette);
    }

    void setPaletteColors(SkuUnit.Palette palette, List<YMKPrimitiveData.DetectedColor> colors) {
        state = new State(palette, palette);
        state.colors = new ArrayList<>(colors);
        storeState();
    }

    /** The pattern's colour strengths, or the given ones when restoring. */
    void setPattern(SkuUnit.Pattern2 pattern, List<Integer> textEntries) {
        state.textEntries = textEntries != null ? textEntries : intensitiesOf(state.colors);
        storeState();
    }

    void selectPalette(SkuUnit.Palette palette) {
        if (adapter == null) {
            return;
        }
        adapter.setSelectedPosition(adapter.positionOfId(palette.getId()));
        notifyChanged();
    }

    void setSelectedColorIndex(int index) {
        state.colorIndex = index;
        storeState();
    }

    void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
        state.colors = new ArrayList<>(colors);
        state.textEntries = intensitiesOf(colors);
        storeState();
    }

    /** The saved custom palette takes the place of the row's palette. */
    void setCustomPalette(SkuUnit.Palette palette, PerfectStylePaletteAdapter.PaletteItem item) {
        item.updatePalette(palette);
        if (adapter != null && adapter.hasSelection() && adapter.getSelectedItem() == item) {
            state = item.copyState();
        }
        refreshSelected();
    }

    /** Shows the favourite button when the colours were changed; a saved custom palette shows it on. */
    void updateTip(int visibility, boolean changeCustomColor) {
        PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item != null) {
            item.setFavoriteVisibility(changeCustomColor ? View.VISIBLE : visibility);
            item.setFavorite(changeCustomColor);
            refreshSelected();
        }
    }

    void cancelSave() {
        PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item != null) {
            item.setFavorite(false);
            refreshSelected();
        }
    }

    /** Closes the chosen palette: nothing is edited and the mode goes back to the list. */
    void collapse() {
        setEditing(false);
        if (modeListener != null) {
            modeListener.onModeChanged(0);
        }
    }

    /** A row was tapped: its state becomes the unit's and is applied. */
    void notifyChanged() {
        PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        state = item != null ? item.copyState() : new State(State.EMPTY);
        if (modeListener != null) {
            modeListener.onModeChanged(adapter.getSelectedPosition());
        }
        if (applyListener != null) {
            applyListener.onApply(state);
        }
    }

    void setFavorite(View v, PerfectStylePaletteAdapter.PaletteItem item) {
        if (favoriteListener != null) {
            favoriteListener.onFavoriteClick(v, item);
        }
    }

    /** A swatch of the chosen palette was tapped: the colour is chosen (or no colour) for editing. */
    void setColorSelected(int index, boolean selected) {
        state.colorIndex = selected ? index : -1;
        storeState();
        setEditing(selected);
        if (selected && colorPickerHost != null) {
            colorPickerHost.onColorSelected(index);
        }
    }

    private PerfectStylePaletteAdapter.PaletteItem selectedItem() {
        return adapter != null && adapter.hasSelection() ? adapter.getSelectedItem() : null;
    }

    private void storeState() {
        PerfectStylePaletteAdapter.PaletteItem item = selectedItem();
        if (item != null) {
            item.setState(state);
        }
    }

    private void refreshSelected() {
        if (adapter != null && adapter.hasSelection()) {
            adapter.notifyItemChanged(adapter.getSelectedPosition());
        }
    }
}
