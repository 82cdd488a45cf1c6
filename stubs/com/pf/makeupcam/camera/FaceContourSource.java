package com.pf.makeupcam.camera;

import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

/** Stands in for the maker's makeup camera library: the live face contour effect: a contour and a highlight part. */
public class FaceContourSource {
    private final FaceContourItem contour;
    private final FaceContourItem highlight;
    private final int intensity;

    FaceContourSource(Builder b) {
        contour = b.contour;
        highlight = b.highlight;
        intensity = b.intensity;
    }

    public FaceContourItem getContour() {
        return contour;
    }

    public FaceContourItem getHighlight() {
        return highlight;
    }

    public int getStrength() {
        return getIntensity();
    }

    public int getIntensity() {
        return intensity;
    }

    /** One part: its pattern and palette, colours, sub type, selected colour and position. */
    public static class FaceContourItem {
        private final String patternGuid;
        private final String paletteGuid;
        private List<YMKPrimitiveData.DetectedColor> colors;
        private final ItemSubType subType;
        private final int colorIndex;
        private final int position;
        private final boolean backTarget;

        public FaceContourItem(String patternGuid, String paletteGuid, List<YMKPrimitiveData.DetectedColor> colors,
                               ItemSubType subType, int colorIndex, int position, boolean backTarget) {
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = new ArrayList<>(colors);
            this.subType = subType;
            this.colorIndex = colorIndex;
            this.position = position;
            this.backTarget = backTarget;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public List<YMKPrimitiveData.DetectedColor> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.DetectedColor> colors) {
            this.colors = new ArrayList<>(colors);
        }

        public ItemSubType getSubType() {
            return subType;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getPosition() {
            return position;
        }

        public boolean isBackTarget() {
            return backTarget;
        }

        public String getPaletteId() {
            return paletteGuid;
        }

        public String getPatternId() {
            return patternGuid;
        }

        /** The index of the chosen colour in getColors(). */
        public int getSelectedIndex() {
            return colorIndex;
        }
    }

    /** Builds a face contour effect. */
    public static class Builder {
        FaceContourItem contour;
        FaceContourItem highlight;
        int intensity = CameraSessionManager.DEFAULT_INTENSITY;

        public Builder setContour(FaceContourItem item) {
            contour = item;
            return this;
        }

        public Builder setHighlight(FaceContourItem item) {
            highlight = item;
            return this;
        }

        public Builder setStrength(int strength) {
            return setIntensity(strength);
        }

        public Builder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public FaceContourSource build() {
            return new FaceContourSource(this);
        }
    }
}
