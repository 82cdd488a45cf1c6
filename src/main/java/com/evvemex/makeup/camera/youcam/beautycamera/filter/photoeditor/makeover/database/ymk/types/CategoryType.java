package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.types;

import com.pf.ymk.model.BeautyMode;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.DatabaseOpenHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupCategoryRepository;

/**
 * The store's content categories. Each name is sent to the server as it is (the list request's
 * "categorytype"); the server's numeric id of a category comes from the downloaded category table.
 */
public enum CategoryType {
    LOOKS, NATURAL_LOOKS, COSTUME_LOOKS, COLLAGES, EYE_SHADOWS, EYE_LINES, EYE_LASHES, FACE_PAINT,
    WIGS, EYE_WEAR, HAT, HAIR_BAND, NECKLACE, EARRINGS;

    /** The server's id of the category, or -1 while the category table doesn't hold it. */
    public static long getCategoryId(CategoryType type) {
        return MakeupCategoryRepository.findIdByName(
                DatabaseOpenHelper.Holder.INSTANCE.getHelper().getReadableDatabase(), type.name());
    }

    /** The name the server knows the category by. */
    public static String nameOf(CategoryType type) {
        return type.name();
    }

    /** The store category of a makeup feature, or null when the store has none for it. */
    public static CategoryType fromBeautyMode(BeautyMode mode) {
        if (mode == null) {
            return null;
        }
        switch (mode) {
            case EYE_SHADOW: return EYE_SHADOWS;
            case EYE_LINES: return EYE_LINES;
            case EYE_LASHES: return EYE_LASHES;
            case FACE_ART: return FACE_PAINT;
            case WIG: return WIGS;
            case EYE_WEAR: return EYE_WEAR;
            case HAT: return HAT;
            case HAIR_BAND: return HAIR_BAND;
            case NECKLACE: return NECKLACE;
            case EARRINGS: return EARRINGS;
            default: return null;
        }
    }

    public static boolean isSupportedCategory(CategoryType type) {
        return type != null;
    }
}
