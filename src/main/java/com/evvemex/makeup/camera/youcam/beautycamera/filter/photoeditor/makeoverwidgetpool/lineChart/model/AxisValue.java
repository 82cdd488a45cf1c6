package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

/** One tick of a chart axis: its position in chart units and its label. */
public class AxisValue {
    private final float value;
    private String label;

    public AxisValue(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label != null ? label : String.valueOf(value);
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
