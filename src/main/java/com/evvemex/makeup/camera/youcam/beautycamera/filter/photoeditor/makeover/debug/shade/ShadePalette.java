package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.debug.shade;

import java.util.List;

/** One palette the shade group finder compares: its id, its colours (ARGB) and its distance to the target colour. */
public final class ShadePalette {
    private final String paletteId;
    private final List<Integer> colors;
    private float distance;

    public ShadePalette(String paletteId, List<Integer> colors) {
        this.paletteId = paletteId;
        this.colors = colors;
    }

    public String getPaletteId() {
        return paletteId;
    }

    public List<Integer> getColors() {
        return colors;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
