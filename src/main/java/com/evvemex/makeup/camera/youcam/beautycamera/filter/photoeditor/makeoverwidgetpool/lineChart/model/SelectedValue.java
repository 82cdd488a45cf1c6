package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

/** The selected point of a chart: line index and point index within that line's values. */
public class SelectedValue {
    /** What kind of value is selected. */
    public enum SelectedValueType {
        NONE, LINE
    }

    private final int firstIndex;
    private final int secondIndex;
    private final SelectedValueType type;

    public SelectedValue(int firstIndex, int secondIndex, SelectedValueType type) {
        this.firstIndex = firstIndex;
        this.secondIndex = secondIndex;
        this.type = type;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    public SelectedValueType getType() {
        return type;
    }
}
