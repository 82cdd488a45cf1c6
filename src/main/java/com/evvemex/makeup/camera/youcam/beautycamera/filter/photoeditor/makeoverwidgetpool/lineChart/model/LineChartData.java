/*
 * Holds the lines and the two optional axes a line chart draws; the line list is kept as passed,
 * and either axis stays null until set.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

import java.util.List;

/** What a line chart shows: its lines and its two axes. */
public class LineChartData {
    private final List<LineData> lines;
    /**
     * A null x axis is drawn as no axis and leaves no room for labels under the plot; a null y
     * axis leaves none beside it.
     */
    private ChartAxis axisX;
    private ChartAxis axisY;

    public LineChartData(List<LineData> lines) {
        this.lines = lines;
    }

    public List<LineData> getLines() {
        return lines;
    }

    public ChartAxis getAxisX() {
        return axisX;
    }

    public void setAxisX(ChartAxis axisX) {
        this.axisX = axisX;
    }

    public ChartAxis getAxisY() {
        return axisY;
    }

    public void setAxisY(ChartAxis axisY) {
        this.axisY = axisY;
    }
}
