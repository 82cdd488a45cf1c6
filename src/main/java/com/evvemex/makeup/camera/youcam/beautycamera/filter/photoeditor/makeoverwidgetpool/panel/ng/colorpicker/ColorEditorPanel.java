/*
 * Fills a row of square swatches inside the given root view. setDataEditCenter rebuilds the row on
 * each call: it clears the row, then adds a white swatch that calls onColorReset. After that it
 * adds one swatch per detected colour of each record, in DataEditCenter.EDIT_BEAUTY_MODES order,
 * and each such swatch calls onColorSelected with its own colour. The listener is read when a
 * swatch is clicked, so a listener set after the row is built still hears the clicks.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.DataEditCenter;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

/**
 * The multi-colour blender of the colour picker: the colours of an edited image (all features of
 * its edit center) as swatches to pick from, after a first swatch that goes back to the picker's
 * own colour.
 */
final class ColorEditorPanel {
    /** Hears the pick of an edited colour, or the way back to the picker's colour. */
    interface EditorListener {
        void onColorReset();

        void onColorSelected(YMKPrimitiveData.DetectedColor selectedColor);
    }

    /**
     * Swatches are added to this group with LinearLayout.LayoutParams.
     */
    private final ViewGroup swatchRow;
    private DataEditCenter dataEditCenter;
    private EditorListener listener;

    ColorEditorPanel(View rootView) {
        swatchRow = rootView.findViewById(R.id.color_picker_multi_color_blender);
    }

    DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    void setListener(EditorListener listener) {
        this.listener = listener;
    }

    void setDataEditCenter(DataEditCenter editCenter) {
        dataEditCenter = editCenter;
        // Clearing first keeps repeated calls from stacking swatches. A null center leaves the row
        // empty, without even the reset swatch.
        swatchRow.removeAllViews();
        if (editCenter == null) {
            return;
        }
        addSwatch(Color.WHITE, v -> {
            if (listener != null) {
                listener.onColorReset();
            }
        });
        for (BeautyMode mode : DataEditCenter.EDIT_BEAUTY_MODES) {
            DataEditCenter.DataEditRecord record = editCenter.getRecord(mode);
            // Modes with no record or no colours add no swatches.
            if (record == null || record.getColors() == null) {
                continue;
            }
            for (YMKPrimitiveData.DetectedColor color : record.getColors()) {
                // Each lambda captures its own colour, so every swatch reports the colour it
                // shows.
                addSwatch(color.getColor(), v -> {
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                });
            }
        }
    }

    private void addSwatch(int color, View.OnClickListener onClick) {
        // Converts 32 dp to pixels, with the cast truncating: a density of 2.0 gives 64 px and 1.5
        // gives 48 px.
        int size = (int) (32 * swatchRow.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // This stroke width is 1 raw pixel; it is not scaled by density.
        background.setStroke(1, Color.GRAY);
        View swatch = new View(swatchRow.getContext());
        swatch.setBackground(background);
        swatch.setOnClickListener(onClick);
        swatchRow.addView(swatch, new LinearLayout.LayoutParams(size, size));
    }
}
