package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stands in for the maker's makeup camera library: the live hair dye effect: colours by guid, intensities and ombré. */
public class HairDyeSource {
    private final List<String> colorGuids;
    private final List<YMKPrimitiveData.DetectedColor> colors;
    private final float colorIntensity;
    private final float shineIntensity;
    private final boolean colorSwitched;
    private final float ombreRange;
    private final float ombreLineOffset;

    HairDyeSource(Builder b) {
        colorGuids = b.colorGuids;
        colors = b.colors;
        colorIntensity = b.colorIntensity;
        shineIntensity = b.shineIntensity;
        colorSwitched = b.colorSwitched;
        ombreRange = b.ombreRange;
        ombreLineOffset = b.ombreLineOffset;
    }

    /** A builder for the colours of the given guids. */
    public static Builder fromColors(List<String> colorGuids, List<YMKPrimitiveData.DetectedColor> colors) {
        Builder b = new Builder();
        b.colorGuids = new ArrayList<>(colorGuids);
        b.colors = new ArrayList<>(colors);
        return b;
    }

    /** A builder for the palette's colours at the source indexes (a two-colour hair dye). */
    public static Builder fromPalette(List<String> colorGuids, List<YMKPrimitiveData.DetectedColor> colors, List<Integer> sourceIndexes) {
        List<YMKPrimitiveData.DetectedColor> picked = new ArrayList<>();
        for (int index : sourceIndexes) {
            if (index >= 0 && index < colors.size()) {
                picked.add(colors.get(index));
            }
        }
        return fromColors(colorGuids, picked);
    }

    public List<YMKPrimitiveData.DetectedColor> getColors() {
        return colors;
    }

    /** Builds a hair dye effect. */
    public static class Builder {
        List<String> colorGuids = Collections.emptyList();
        List<YMKPrimitiveData.DetectedColor> colors = Collections.emptyList();
        float colorIntensity;
        float shineIntensity;
        boolean colorSwitched;
        float ombreRange = -1f;
        float ombreLineOffset = -1f;
        List<Integer> colorIds = Collections.emptyList();
        List<Integer> gridIndexes = Collections.emptyList();

        public Builder setColorIntensity(float v) {
            colorIntensity = v;
            return this;
        }

        public Builder setShineIntensity(float v) {
            shineIntensity = v;
            return this;
        }

        public Builder setColorSwitched(boolean v) {
            colorSwitched = v;
            return this;
        }

        public Builder setOmbreRange(float v) {
            ombreRange = v;
            return this;
        }

        public Builder setOmbreLineOffset(float v) {
            ombreLineOffset = v;
            return this;
        }

        /** Takes the colours and their guids from another builder (fromColors). */
        public Builder setColorSource(Builder source) {
            colorGuids = source.colorGuids;
            colors = source.colors;
            colorIds = source.colorIds;
            gridIndexes = source.gridIndexes;
            return this;
        }

        String patternImage;

        /** The image of the hair dye pattern (its colour grid). */
        public Builder setPatternImage(String path) {
            patternImage = path;
            return this;
        }

        public HairDyeSource build() {
            return new HairDyeSource(this);
        }
    }

    /** A builder for a pattern's colours: the palettes' guids, the pattern's colour ids and their places in its colour grid. */
    public static Builder fromPattern(List<String> colorGuids, List<Integer> colorIds, List<Integer> gridIndexes) {
        Builder b = new Builder();
        b.colorGuids = new ArrayList<>(colorGuids);
        b.colorIds = new ArrayList<>(colorIds);
        b.gridIndexes = new ArrayList<>(gridIndexes);
        return b;
    }
}
