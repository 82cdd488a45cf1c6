package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker.widget;

/**
 * Hears a {@link ScrollableNumberPicker}: each value while it is dragged, and the end of a drag.
 */
public interface NumberPickerListener {
    void onValueChanged(int newValue, boolean fromUser);

    void onValueChangeEnd();
}
