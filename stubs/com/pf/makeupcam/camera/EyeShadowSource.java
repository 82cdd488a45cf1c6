package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stands in for the maker's makeup camera library: the live eye shadow effect: its layers. */
public class EyeShadowSource {
    private final List<EyeShadowItem> items;

    public EyeShadowSource(List<EyeShadowItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public List<EyeShadowItem> getItems() {
        return items;
    }

    /** One layer: pattern, palette, selected colour, position and colours. */
    public static class EyeShadowItem {
        private final String patternGuid;
        private final String paletteGuid;
        private final int colorIndex;
        private final int position;
        private final List<YMKPrimitiveData.DetectedColor> colors;

        public EyeShadowItem(String patternGuid, String paletteGuid, int colorIndex, int position, List<YMKPrimitiveData.DetectedColor> colors) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colorIndex = colorIndex;
            this.position = position;
            this.colors = new ArrayList<>(colors);
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getPosition() {
            return position;
        }

        public List<YMKPrimitiveData.DetectedColor> getColors() {
            return colors;
        }
    }
}
