package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of colour swatches of the colour picker: one per colour being edited. Tapping a swatch
 * selects it; tapping the selected one again at once counts as a double tap.
 */
final class WheelPicker {
    static final int NONE = -1;
    private static final long DOUBLE_TAP_MILLIS = 400;

    /** Hears a swatch tap, with the index of the swatch. */
    interface OnSelectListener {
        void onSelect(int index, boolean dbClick);
    }

    private final ViewGroup swatchRow;
    private final OnSelectListener listener;
    private final List<View> swatches = new ArrayList<>();
    private int selected = NONE;
    private long lastTapTime;

    private WheelPicker(Builder builder) {
        swatchRow = builder.swatchRow;
        listener = builder.listener;
    }

    /** The selected index, or NONE. */
    int getState() {
        return selected;
    }

    /** Selects a swatch as a tap would (the listener hears it). */
    void setIndex(int index) {
        if (index >= 0 && index < swatches.size() && listener != null) {
            listener.onSelect(index, false);
        } else {
            select(index);
        }
    }

    /** Marks a swatch as selected, without telling the listener. */
    void select(int index) {
        selected = index >= 0 && index < swatches.size() ? index : NONE;
        for (int i = 0; i < swatches.size(); i++) {
            swatches.get(i).setActivated(i == selected);
        }
    }

    /** One swatch per colour; the selection is kept when it still fits. */
    void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
        swatchRow.removeAllViews();
        swatches.clear();
        int size = (int) (32 * swatchRow.getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.size(); i++) {
            final int index = i;
            View swatch = new View(swatchRow.getContext());
            swatch.setBackground(new GradientDrawable());
            swatch.setOnClickListener(v -> onTap(index));
            swatchRow.addView(swatch, new LinearLayout.LayoutParams(size, size));
            swatches.add(swatch);
        }
        setPaletteColors(colors);
        select(selected);
    }

    /** Repaints the swatches with the colours, in order. */
    void setPaletteColors(List<YMKPrimitiveData.DetectedColor> colors) {
        for (int i = 0; i < swatches.size() && i < colors.size(); i++) {
            ((GradientDrawable) swatches.get(i).getBackground()).setColor(colors.get(i).getColor());
        }
    }

    private void onTap(int index) {
        long now = SystemClock.uptimeMillis();
        boolean doubleTap = index == selected && now - lastTapTime < DOUBLE_TAP_MILLIS;
        lastTapTime = now;
        if (listener != null) {
            listener.onSelect(index, doubleTap);
        }
    }

    static final class Builder {
        private final ViewGroup swatchRow;
        private OnSelectListener listener;

        Builder(View pickerView) {
            swatchRow = pickerView.findViewById(R.id.color_picker_wheel);
        }

        Builder listener(OnSelectListener listener) {
            this.listener = listener;
            return this;
        }

        /** Clears the swatch row for a fresh set of colours. */
        Builder prepare() {
            swatchRow.removeAllViews();
            return this;
        }

        WheelPicker create() {
            return new WheelPicker(this);
        }
    }
}
