package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the maker's makeup camera library: the live engine's face contour: contour and highlight parts and the style. */
public class LiveFaceContour {
    private final Part contour;
    private final Part highlight;
    private final String style;

    public LiveFaceContour(Part contour, Part highlight, String style) {
        this.contour = contour;
        this.highlight = highlight;
        this.style = style;
    }

    public Part getContour() {
        return contour;
    }

    public Part getHighlight() {
        return highlight;
    }

    public String getStyle() {
        return style;
    }

    /** One part: pattern, palette, colours and the selected colour indices (-1: none). */
    public static class Part {
        private final String patternId;
        private final String paletteId;
        private final List<YMKPrimitiveData.MakeupColor> colors;
        private final int primaryIndex;
        private final int secondaryIndex;

        public Part(String patternId, String paletteId, List<YMKPrimitiveData.MakeupColor> colors, int primaryIndex, int secondaryIndex) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colors = new ArrayList<>(colors);
            this.primaryIndex = primaryIndex;
            this.secondaryIndex = secondaryIndex;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public List<YMKPrimitiveData.MakeupColor> getColors() {
            return colors;
        }

        public int getPrimaryIndex() {
            return primaryIndex;
        }

        public int getSecondaryIndex() {
            return secondaryIndex;
        }
    }
}
