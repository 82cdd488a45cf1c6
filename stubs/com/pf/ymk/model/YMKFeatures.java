package com.pf.ymk.model;

/** Stands in for the maker's makeup model library: the feature ids that events report. */
public final class YMKFeatures {
    private YMKFeatures() {
    }

    /** A feature as events name it. */
    public enum EventFeature {
        Looks, LipColor, EyeShadow, EyeLiner, Eyelashes, FakeEyelashes, Eyebrows, EyeColor, Blush,
        Foundation, FaceContourPattern, FaceHighlight, FaceArt, Mustache, Wig, Hat, HairBand, EyeWear,
        Necklace, Earrings, HairDye, SkinSmoothener, ShineRemoval, FaceReshaper, BlemishRemoval,
        TeethWhitener, RedEyeRemoval, NoseEnhance, EyeSparkle, EyeEnlarger, EyeBagRemoval, DoubleEyelid,
        Undefined;

        /** The feature name events carry: the name in lower case. */
        public String getFeatureName() {
            return name().toLowerCase(java.util.Locale.US);
        }

        /** The feature name live camera events carry: the constant's own name. */
        public String getLiveCamFeatureName() {
            return name();
        }
    }
}
