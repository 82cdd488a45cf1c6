package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

/** A rectangle in chart units; top is above bottom, so top holds the larger y. */
public class Viewport {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Viewport(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Viewport(Viewport other) {
        this(other.left, other.top, other.right, other.bottom);
    }

    public float width() {
        return right - left;
    }

    public float height() {
        return top - bottom;
    }
}
