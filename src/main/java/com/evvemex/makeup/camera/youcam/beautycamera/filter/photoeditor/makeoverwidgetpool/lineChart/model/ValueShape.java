package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model;

/** How the points of a chart line are drawn. */
public enum ValueShape {
    CIRCLE, SQUARE
}
