package com.pf.ymk.model;

/** Stands in for the maker's makeup model library: the SKU feature types and the modes within them. */
public final class SkuBeautyMode {
    private SkuBeautyMode() {
    }

    /** A SKU's feature type; toString gives the type name (case ignored when compared). */
    public enum FeatureType {
        UNDEFINED, LIPSTICK, EYE_SHADOW, EYE_LINE, EYE_LASH, EYE_BROW, EYE_CONTACT, BLUSH, SKIN_TONE,
        FACE_CONTOUR_PATTERN, HAIR_DYE, SKIN_CARE, WIG, EYE_WEAR, HAT, HAIR_BAND, NECKLACE, EARRINGS
    }

    /** A feature type refined by sub type (mascara within eye lashes, highlight within contour). */
    public enum FeatureMode {
        UNDEFINED, LIPSTICK, EYE_SHADOW, EYE_LINE, EYE_LASHES, MASCARA, EYE_BROW, EYE_CONTACT, BLUSH,
        SKIN_TONE, FACE_CONTOUR_PATTERN, FACE_HIGHLIGHT, HAIR_DYE;

        public static FeatureMode of(FeatureType type, ItemSubType subType) {
            switch (type) {
                case LIPSTICK: return LIPSTICK;
                case EYE_SHADOW: return EYE_SHADOW;
                case EYE_LINE: return EYE_LINE;
                case EYE_LASH: return subType == ItemSubType.MASCARA ? MASCARA : EYE_LASHES;
                case EYE_BROW: return EYE_BROW;
                case EYE_CONTACT: return EYE_CONTACT;
                case BLUSH: return BLUSH;
                case SKIN_TONE: return SKIN_TONE;
                case FACE_CONTOUR_PATTERN: return subType == ItemSubType.HIGHLIGHT ? FACE_HIGHLIGHT : FACE_CONTOUR_PATTERN;
                case HAIR_DYE: return HAIR_DYE;
                default: return UNDEFINED;
            }
        }

        /** The feature type this mode refines. */
        public FeatureType getFeatureType() {
            switch (this) {
                case EYE_LASHES: case MASCARA: return FeatureType.EYE_LASH;
                case FACE_HIGHLIGHT: return FeatureType.FACE_CONTOUR_PATTERN;
                default: return FeatureType.valueOf(name());
            }
        }

        /** The sub type within the feature type; NONE for modes without one. */
        public ItemSubType getSubMode() {
            switch (this) {
                case EYE_LASHES: return ItemSubType.EYELASHES;
                case MASCARA: return ItemSubType.MASCARA;
                case FACE_CONTOUR_PATTERN: return ItemSubType.CONTOUR;
                case FACE_HIGHLIGHT: return ItemSubType.HIGHLIGHT;
                default: return ItemSubType.NONE;
            }
        }
    }
}
