package com.pf.ymk.template;

/** Stands in for the maker's template library: template constants: face contour positions and version numbers. */
public final class TemplateConsts {
    private TemplateConsts() {
    }

    /** Where a face contour pattern applies; values are bit flags. */
    public enum PatternPosition {
        CONTOUR(1), HIGHLIGHT(2);

        private final int value;

        PatternPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The positions together: their bit values or-ed (a double-colour pattern's position). */
        public static int merge(PatternPosition... positions) {
            int merged = 0;
            for (PatternPosition p : positions) {
                merged |= p.value;
            }
            return merged;
        }

        /** The flags of all the given positions. */
        public static int combine(PatternPosition... positions) {
            int v = 0;
            for (PatternPosition p : positions) {
                v |= p.value;
            }
            return v;
        }
    }

    /** A template version such as "38.0" as a number; 0 when it is not one. */
    public static float parseVersion(String version) {
        try {
            return Float.parseFloat(version);
        } catch (RuntimeException e) {
            return 0f;
        }
    }

    /** A design's colour strengths: the i-th strength goes to colour start + i. */
    public static final class ColorIntensity {
        public static void apply(java.util.List<com.pf.ymk.model.YMKPrimitiveData.DetectedColor> colors, java.util.List<Integer> intensities, int start) {
            for (int i = 0; intensities != null && i < intensities.size() && start + i < colors.size(); i++) {
                colors.get(start + i).setIntensity(intensities.get(i));
            }
        }
    }

    /** Sets intensities on a template's effects (effects are immutable: each one is replaced). */
    public static final class EffectUtils {
        public static void applyIntensity(java.util.List<com.pf.ymk.model.YMKPrimitiveData.Effect> effects, int intensity) {
            for (int i = 0; i < effects.size(); i++) {
                setIntensity(effects, i, intensity);
            }
        }

        /** The effects at the colour indices take the intensity; the others keep theirs. */
        public static void applyColors(java.util.List<com.pf.ymk.model.YMKPrimitiveData.Effect> effects, java.util.List<Integer> indices, int intensity) {
            for (int i : indices) {
                if (i >= 0 && i < effects.size()) {
                    setIntensity(effects, i, intensity);
                }
            }
        }

        private static void setIntensity(java.util.List<com.pf.ymk.model.YMKPrimitiveData.Effect> effects, int i, int intensity) {
            com.pf.ymk.model.YMKPrimitiveData.Effect e = effects.get(i);
            effects.set(i, new com.pf.ymk.model.YMKPrimitiveData.Effect(e.guid, e.getType(), intensity));
        }
    }
}
