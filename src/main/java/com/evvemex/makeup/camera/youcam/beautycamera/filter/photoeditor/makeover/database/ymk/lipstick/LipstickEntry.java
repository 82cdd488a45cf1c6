package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.lipstick;

/** A lipstick finish as stored for one style. */
public final class LipstickEntry {
    private LipstickEntry() {
    }

    /** The finish's lipstick type (LipstickType name) and texture values; unset values read 0. */
    public static final class Details {
        private String lipstickType = "";
        private float reflection;
        private float gloss;
        private float shimmer;
        private float transparency;

        public String getLipstickType() {
            return lipstickType;
        }

        public float getReflection() {
            return reflection;
        }

        public float getGloss() {
            return gloss;
        }

        public float getShimmer() {
            return shimmer;
        }

        public float getTransparency() {
            return transparency;
        }
    }
}
