package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.listener;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.lineChart.model.PointValue;

/** Told when a tap on a line chart picks a point or misses every point. */
public interface OnValueSelectListener {
    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
