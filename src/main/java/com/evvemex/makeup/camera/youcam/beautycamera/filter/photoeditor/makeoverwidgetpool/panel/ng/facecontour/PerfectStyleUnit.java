/*
 * Keeps the face contour panel's palette list, where row 0 is the "none" entry and later rows are
 * palettes. Selecting a row builds a State from the palette's colours and seeds one strength per
 * colour from them. It also sets the chosen colour index to 0, or to -1 when the palette has no
 * colours. A tap goes through onRowTapped, which tells its listeners in a fixed order: colour
 * selected, then pattern state, then colour change with apply true. The panel later replaces the
 * strengths through setPattern, setPatternWithIntensities, updateIntensities and restoreColors.
 * getSelectedSubType maps the chosen colour index to the sub type it paints, and the list is shown
 * only for the PATTERN category.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.facecontour;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku.SkuUnit;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The face contour panel's perfect-style palettes (built-in SKU): their list, the chosen palette
 * with its colours (the first the highlight, the second the contour), their strengths and the
 * chosen colour. Taps on the list are told to the panel.
 */
final class PerfectStyleUnit {
    /**
     * Keys of the map that restoreColors reads. HIGHLIGHT strengths are placed before CONTOUR
     * strengths.
     */
    enum ContourColorType {
        HIGHLIGHT,
        CONTOUR
    }

    /** Told of a category tab the user picks in the unit; by default nothing more happens. */
    interface TabSelectedListener {
        default void onTabSelected(FaceContourPanel.Category category) {
        }
    }

    interface OnColorChangeListener {
        void onColorChange(PaletteSelection selection, boolean apply);
    }

    interface OnColorSelectedListener {
        void onColorSelected(int index);
    }

    interface OnPaletteTabChangeListener {
        void onPaletteTabChange(int tab);
    }

    /** Asked when a palette is picked: without a pattern the panel picks one. */
    interface PatternStateListener {
        boolean hasPattern();

        void onNoPattern();

        void onPatternSelected();
    }

    interface OnNoneSelectedListener {
        void onNoneSelected();
    }

    /**
     * The type OnColorChangeListener receives. The unit passes its State as this type.
     */
    static class PaletteSelection {
        final SkuUnit.Palette palette;

        PaletteSelection(SkuUnit.Palette palette) {
            this.palette = palette;
        }

        SkuUnit.Palette getPalette() {
            return palette;
        }
    }

    /** The chosen palette with its colours and their strengths (one a colour). */
    static final class State extends PaletteSelection {
        /**
         * Shared instance with Palette.NONE. setPickedColors checks for it by identity.
         */
        static final State EMPTY = new State(SkuUnit.Palette.NONE);

        private List<YMKPrimitiveData.DetectedColor> colors;
        private List<Integer> intensities = Collections.emptyList();

        State(SkuUnit.Palette palette) {
            super(palette);
            // The palette's colour list is copied into a new list, but the colour objects in it
            // are the same ones.
            colors = palette.getData() != null ? new ArrayList<>(palette.getData().getColors()) : new ArrayList<>();
        }

        List<YMKPrimitiveData.DetectedColor> getColors() {
            return colors;
        }

        List<Integer> getIntensities() {
            return intensities;
        }
    }

    private final RecyclerView list;
    private final FaceContourPaletteAdapter adapter;
    /**
     * Fixed at construction. Only HIGHLIGHT_CONTOUR splits the chosen colour into two sub types.
     */
    private final ItemSubType subType;
    private State state = State.EMPTY;
    /**
     * -1 means no colour is chosen, and getSelectedSubType then returns null.
     */
    private int colorIndex = -1;
    private TabSelectedListener tabSelectedListener;
    private OnColorChangeListener colorChangeListener;
    private OnColorSelectedListener colorSelectedListener;
    private OnPaletteTabChangeListener tabChangeListener;
    private PatternStateListener patternStateListener;
    private OnNoneSelectedListener noneSelectedListener;

    PerfectStyleUnit(FaceContourPanel panel, View root, ItemSubType subType) {
        this.subType = subType;
        // The root must hold a RecyclerView with this id, because the cast and setAdapter depend
        // on it.
        list = (RecyclerView) root.findViewById(R.id.perfectStyleRecyclerView);
        adapter = new FaceContourPaletteAdapter(panel.getActivity());
        adapter.setOnItemTriggerListener(event -> {
            onRowTapped(event.getAdapterPosition());
            return true;
        });
        list.setAdapter(adapter);
    }

    private void onRowTapped(int position) {
        // Row 0 clears the selection and tells only the none listener. No colour, pattern or
        // colour-change event follows.
        if (position == 0) {
            clearSelection();
            if (noneSelectedListener != null) {
                noneSelectedListener.onNoneSelected();
            }
            return;
        }
        // This sets colorIndex first, so onColorSelected receives 0 for a palette with colours and
        // -1 for one without.
        selectPaletteAt(position);
        if (colorSelectedListener != null) {
            colorSelectedListener.onColorSelected(colorIndex);
        }
        if (patternStateListener != null) {
            // Exactly one of the two pattern callbacks runs, which lets the panel pick a pattern
            // before the colours are applied.
            if (patternStateListener.hasPattern()) {
                patternStateListener.onPatternSelected();
            } else {
                patternStateListener.onNoPattern();
            }
        }
        if (colorChangeListener != null) {
            // Sent last, so the strengths any pattern callback set are already in the state passed
            // here.
            colorChangeListener.onColorChange(state, true);
        }
    }

    void setTabSelectedListener(TabSelectedListener listener) {
        tabSelectedListener = listener;
    }

    void setOnColorChangeListener(OnColorChangeListener listener) {
        colorChangeListener = listener;
    }

    void setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorSelectedListener = listener;
    }

    void setOnPaletteTabChangeListener(OnPaletteTabChangeListener listener) {
        tabChangeListener = listener;
    }

    void setPatternStateListener(PatternStateListener listener) {
        patternStateListener = listener;
    }

    void setOnNoneSelectedListener(OnNoneSelectedListener listener) {
        noneSelectedListener = listener;
    }

    State getState() {
        return state;
    }

    boolean isVisible() {
        return list.getVisibility() == View.VISIBLE;
    }

    void hide() {
        list.setVisibility(View.GONE);
    }

    void setPalettes(List<SkuUnit.Palette> palettes) {
        // Replaces the rows and shows the list, but leaves the selection position alone.
        adapter.setItems(palettes);
        list.setVisibility(View.VISIBLE);
    }

    void selectPaletteAt(int position) {
        adapter.setSelectedPosition(position);
        // A position the adapter rejects, such as -1, still goes to setSelectedPosition but yields
        // EMPTY as the state.
        state = adapter.isValidPosition(position) ? new State(((FaceContourPaletteAdapter.PaletteItem) adapter.getItem(position)).getPalette()) : State.EMPTY;
        colorIndex = state.colors.isEmpty() ? -1 : 0;
        // Example: colours with strengths 40 and 60 give [40, 60]. EMPTY has no colours, so its
        // list comes out empty.
        state.intensities = intensitiesOf(state.colors);
    }

    void selectDefaultPalette() {
        selectPaletteAt(adapter.firstNonDefaultIndex());
    }

    void selectFirst() {
        // Row 1 is the first palette after "none". With at most one row, -1 is passed and the
        // state becomes EMPTY.
        selectPaletteAt(adapter.getItemCount() > 1 ? 1 : -1);
    }

    /** Picks the palette's row; apply tells the panel to apply it. */
    void selectPalette(SkuUnit.Palette palette, boolean apply) {
        selectPaletteAt(adapter.positionOfId(palette.getId()));
        // The event carries the state just built for the row found by id.
        if (apply && colorChangeListener != null) {
            colorChangeListener.onColorChange(state, true);
        }
    }

    boolean hasSelection() {
        return adapter.isSelectedNotDefault();
    }

    boolean isPaletteSelected() {
        // Example: a selected row whose palette has an empty id counts as no palette picked.
        return hasSelection() && !TextUtils.isEmpty(state.getPalette().getId());
    }

    boolean isNoneSelected() {
        return adapter.getSelectedPosition() == 0;
    }

    void clearSelection() {
        // Row 0 stays selected rather than no row at all, so isNoneSelected then holds.
        adapter.setSelectedPosition(0);
        state = State.EMPTY;
        colorIndex = -1;
    }

    void showCurrentSelection() {
        list.setVisibility(View.VISIBLE);
        scrollToSelected();
    }

    void scrollToSelected() {
        if (adapter.hasSelection()) {
            list.scrollToPosition(adapter.getSelectedPosition());
        }
    }

    void refresh() {
        adapter.refresh();
    }

    /** No colour of the palette stays chosen. */
    void collapse() {
        // The palette and its strengths stay as they are. Only getSelectedSubType changes,
        // returning null from now on.
        colorIndex = -1;
    }

    void setCategory(FaceContourPanel.Category category) {
        list.setVisibility(category == FaceContourPanel.Category.PATTERN ? View.VISIBLE : View.GONE);
    }

    void onCategoryClicked(FaceContourPanel.Category category) {
        setCategory(category);
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(category);
        }
        if (tabChangeListener != null) {
            // Passes the category's position in its enum declaration, not a list row.
            tabChangeListener.onPaletteTabChange(category.ordinal());
        }
    }

    /** The sub type the chosen colour paints: the first colour the highlight, the second the contour. */
    ItemSubType getSelectedSubType() {
        // Trace: HIGHLIGHT with index 1 gives HIGHLIGHT, and any sub type with -1 gives null.
        // HIGHLIGHT_CONTOUR gives HIGHLIGHT for index 0 and CONTOUR for any other non-negative
        // index.
        if (subType != ItemSubType.HIGHLIGHT_CONTOUR || colorIndex < 0) {
            return colorIndex < 0 ? null : subType;
        }
        return colorIndex == 0 ? ItemSubType.HIGHLIGHT : ItemSubType.CONTOUR;
    }

    void setSelectedColorIndex(int index) {
        colorIndex = index;
    }

    void setPickedColors(List<YMKPrimitiveData.DetectedColor> colors) {
        if (state == State.EMPTY) {
            // A fresh state with Palette.NONE replaces the shared EMPTY before writing, so EMPTY's
            // own lists are not overwritten.
            state = new State(SkuUnit.Palette.NONE);
        }
        state.colors = new ArrayList<>(colors);
        state.intensities = intensitiesOf(state.colors);
        // Redraws the selected row only when the adapter has a selection.
        refreshSelected();
    }

    /** The strengths of the colours as the panel's records hold them. */
    void updateIntensities(Iterable<YMKPrimitiveData.DetectedColor> colors) {
        // Reads only the strengths. The colours passed in and the state's colours are not changed.
        List<Integer> intensities = new ArrayList<>();
        for (YMKPrimitiveData.DetectedColor color : colors) {
            intensities.add(color.getIntensity());
        }
        state.intensities = intensities;
    }

    /** A new pattern starts from the palette's own colour strengths. */
    void setPattern(SkuUnit.Pattern2 pattern) {
        // Resets the strengths to those of the state's current colours.
        state.intensities = intensitiesOf(state.colors);
    }

    void setPatternWithIntensities(SkuUnit.Pattern2 pattern, List<Integer> intensities) {
        setPattern(pattern);
        // With null the palette's own strengths set just before are kept. Otherwise the given list
        // is copied over them.
        if (intensities != null) {
            state.intensities = new ArrayList<>(intensities);
        }
    }

    /** Takes back the strengths saved for the highlight and the contour colours. */
    void restoreColors(Map<ContourColorType, List<Integer>> saved) {
        // The map must hold both keys, since a missing key makes the list copy or addAll throw
        // NullPointerException. Example: HIGHLIGHT [30] and CONTOUR [70] give [30, 70], while two
        // empty lists leave the strengths as they were.
        List<Integer> intensities = new ArrayList<>(saved.get(ContourColorType.HIGHLIGHT));
        intensities.addAll(saved.get(ContourColorType.CONTOUR));
        if (!intensities.isEmpty()) {
            state.intensities = intensities;
        }
    }

    private static List<Integer> intensitiesOf(List<YMKPrimitiveData.DetectedColor> colors) {
        List<Integer> intensities = new ArrayList<>();
        for (YMKPrimitiveData.DetectedColor color : colors) {
            intensities.add(color.getIntensity());
        }
        return intensities;
    }

    private void refreshSelected() {
        if (adapter.hasSelection()) {
            adapter.notifyItemChanged(adapter.getSelectedPosition());
        }
    }
}
