/*
 * Holds one chart line's points and its drawing options. The colour setters return this so calls
 * can chain, while the flag and size setters return nothing. The points list is kept as passed, so
 * the chart reads whatever it holds at its next draw.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

import android.graphics.Color;

import java.util.List;

/** One line of a line chart: its points and how it is drawn (colours in ARGB, sizes in dp). */
public class LineData {
    private final List<PointValue> values;
    /**
     * Stroke colour, used only while hasLines is true.
     */
    private int color = Color.DKGRAY;
    /**
     * Fill colour under the line, used only while filled is true; its own alpha is replaced by
     * areaTransparency when drawn.
     */
    private int areaColor = Color.LTGRAY;
    private int pointColor = Color.DKGRAY;
    /**
     * SQUARE draws a square whose side is twice the point radius; any other shape draws a circle.
     */
    private ValueShape shape = ValueShape.CIRCLE;
    /**
     * When true, each segment becomes a curve whose two control points share the segment's
     * horizontal midpoint, so the line leaves and enters every point flat.
     */
    private boolean cubic;
    private boolean filled;
    /**
     * When false the line is not stroked, but a fill still follows the same path.
     */
    private boolean hasLines = true;
    /**
     * When false, only the selected point is drawn.
     */
    private boolean hasPoints = true;
    /**
     * Out of 255, so the default fill is about a quarter opaque.
     */
    private int areaTransparency = 64;
    /**
     * In dp; the selected point is drawn 1.5 times larger, so 4 dp becomes 6 dp.
     */
    private int pointRadius = 4;
    private int strokeWidth = 2;

    public LineData(List<PointValue> values) {
        this.values = values;
    }

    public List<PointValue> getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public LineData setColor(int color) {
        this.color = color;
        return this;
    }

    public int getAreaColor() {
        return areaColor;
    }

    public LineData setAreaColor(int areaColor) {
        this.areaColor = areaColor;
        return this;
    }

    public int getPointColor() {
        return pointColor;
    }

    public LineData setPointColor(int pointColor) {
        this.pointColor = pointColor;
        return this;
    }

    public ValueShape getShape() {
        return shape;
    }

    public void setShape(ValueShape shape) {
        this.shape = shape;
    }

    public boolean isCubic() {
        return cubic;
    }

    public void setCubic(boolean cubic) {
        this.cubic = cubic;
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    public boolean hasLines() {
        return hasLines;
    }

    public void setHasLines(boolean hasLines) {
        this.hasLines = hasLines;
    }

    public boolean hasPoints() {
        return hasPoints;
    }

    public void setHasPoints(boolean hasPoints) {
        this.hasPoints = hasPoints;
    }

    /** Alpha (0-255) of the filled area under the line. */
    public int getAreaTransparency() {
        return areaTransparency;
    }

    public void setAreaTransparency(int areaTransparency) {
        this.areaTransparency = areaTransparency;
    }

    public int getPointRadius() {
        return pointRadius;
    }

    public void setPointRadius(int pointRadius) {
        this.pointRadius = pointRadius;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
