/*
 * Holds a mutable x/y pair in chart units; set returns this, so one point can be reused and
 * updated in a single chained call.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

/** A point of a chart line in chart units. */
public class PointValue {
    private float x;
    private float y;

    public PointValue(float x, float y) {
        set(x, y);
    }

    public PointValue set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
