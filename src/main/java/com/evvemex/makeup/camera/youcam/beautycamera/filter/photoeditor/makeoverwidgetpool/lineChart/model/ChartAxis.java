package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.List;

/** An axis of a line chart: its ticks, label text size (sp) and colour, and its line colour. */
public class ChartAxis {
    private final List<AxisValue> values;
    private int textSize = 12;
    private int maxLabelChars;
    private int textColor = Color.LTGRAY;
    private int lineColor = Color.LTGRAY;

    public ChartAxis(List<AxisValue> values) {
        this.values = values;
    }

    public List<AxisValue> getValues() {
        return values;
    }

    public int getTextSize() {
        return textSize;
    }

    public ChartAxis setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    /** Characters of room kept for labels; 0 sizes the room by the longest label. */
    public int getMaxLabelChars() {
        return maxLabelChars;
    }

    public ChartAxis setMaxLabelChars(int maxLabelChars) {
        this.maxLabelChars = maxLabelChars;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public ChartAxis setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getLineColor() {
        return lineColor;
    }

    public ChartAxis setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }
}
