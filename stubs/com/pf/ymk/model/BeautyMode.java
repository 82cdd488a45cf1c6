package com.pf.ymk.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the maker's makeup model library: the makeup and beautify features, with the type
 * name that deep links and makeup items use, their category, SKU feature type and event id.
 * Makeup features (those with settings of their own) are saved to a look; beautifiers are not.
 */
public enum BeautyMode {
    UNDEFINED("", MakeupMode.UNDEFINED, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Undefined, false),
    LIP_STICK("lipstick", MakeupMode.MOUTH, SkuBeautyMode.FeatureType.LIPSTICK, YMKFeatures.EventFeature.LipColor, true),
    TEETH_WHITENER("teeth_whitener", MakeupMode.MOUTH, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.TeethWhitener, false),
    EYE_SHADOW("eye_shadow", MakeupMode.EYE, SkuBeautyMode.FeatureType.EYE_SHADOW, YMKFeatures.EventFeature.EyeShadow, true),
    EYE_LINES("eye_liner", MakeupMode.EYE, SkuBeautyMode.FeatureType.EYE_LINE, YMKFeatures.EventFeature.EyeLiner, true),
    EYE_LASHES("eye_lashes", MakeupMode.EYE, SkuBeautyMode.FeatureType.EYE_LASH, YMKFeatures.EventFeature.Eyelashes, true),
    EYE_BROW("eyebrows", MakeupMode.EYE, SkuBeautyMode.FeatureType.EYE_BROW, YMKFeatures.EventFeature.Eyebrows, true),
    EYE_CONTACT("eye_contacts", MakeupMode.EYE, SkuBeautyMode.FeatureType.EYE_CONTACT, YMKFeatures.EventFeature.EyeColor, true),
    DOUBLE_EYELID("double_eyelid", MakeupMode.EYE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.DoubleEyelid, false),
    EYE_ENLARGER("eye_enlarger", MakeupMode.EYE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeEnlarger, false),
    EYE_SPARKLE("eye_sparkle", MakeupMode.EYE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeSparkle, false),
    EYE_BAG_REMOVAL("eye_bag_removal", MakeupMode.EYE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.EyeBagRemoval, false),
    RED_EYE_REMOVAL("red_eye_removal", MakeupMode.EYE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.RedEyeRemoval, false),
    BLUSH("blush", MakeupMode.FACE, SkuBeautyMode.FeatureType.BLUSH, YMKFeatures.EventFeature.Blush, true),
    SKIN_TONER("skin_toner", MakeupMode.FACE, SkuBeautyMode.FeatureType.SKIN_TONE, YMKFeatures.EventFeature.Foundation, true),
    FACE_CONTOUR("face_contour", MakeupMode.FACE, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN, YMKFeatures.EventFeature.FaceContourPattern, true),
    CONTOUR_NOSE("contour_nose", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.NoseEnhance, false),
    FACE_RESHAPER("face_reshaper", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceReshaper, false),
    SKIN_SMOOTHER("skin_smoother", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.SkinSmoothener, false),
    SHINE_REMOVAL("shine_removal", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.ShineRemoval, false),
    BLEMISH_REMOVAL("blemish_removal", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.BlemishRemoval, false),
    FACE_ART("face_art", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceArt, true),
    FACE_ART_LAYER_2("face_art_layer2", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.FaceArt, true),
    MUSTACHE("mustache", MakeupMode.FACE, SkuBeautyMode.FeatureType.UNDEFINED, YMKFeatures.EventFeature.Mustache, true),
    HAIR_DYE("hair_dye", MakeupMode.FACE, SkuBeautyMode.FeatureType.HAIR_DYE, YMKFeatures.EventFeature.HairDye, true),
    WIG("wig", MakeupMode.WIG, SkuBeautyMode.FeatureType.WIG, YMKFeatures.EventFeature.Wig, true),
    EYE_WEAR("eye_wear", MakeupMode.ACCESSORY, SkuBeautyMode.FeatureType.EYE_WEAR, YMKFeatures.EventFeature.EyeWear, true),
    HAT("hat", MakeupMode.ACCESSORY, SkuBeautyMode.FeatureType.HAT, YMKFeatures.EventFeature.Hat, true),
    HAIR_BAND("hair_band", MakeupMode.ACCESSORY, SkuBeautyMode.FeatureType.HAIR_BAND, YMKFeatures.EventFeature.HairBand, true),
    NECKLACE("necklace", MakeupMode.ACCESSORY, SkuBeautyMode.FeatureType.NECKLACE, YMKFeatures.EventFeature.Necklace, true),
    EARRINGS("earrings", MakeupMode.ACCESSORY, SkuBeautyMode.FeatureType.EARRINGS, YMKFeatures.EventFeature.Earrings, true);

    private final String type;
    private final MakeupMode makeupMode;
    private final SkuBeautyMode.FeatureType featureType;
    private final YMKFeatures.EventFeature eventFeature;
    private final boolean generalSetting;

    BeautyMode(String type, MakeupMode makeupMode, SkuBeautyMode.FeatureType featureType,
               YMKFeatures.EventFeature eventFeature, boolean generalSetting) {
        this.type = type;
        this.makeupMode = makeupMode;
        this.featureType = featureType;
        this.eventFeature = eventFeature;
        this.generalSetting = generalSetting;
    }

    public String getDeepLinkType() {
        return type;
    }

    public MakeupMode getMakeupMode() {
        return makeupMode;
    }

    public SkuBeautyMode.FeatureType getFeatureType() {
        return featureType;
    }

    public YMKFeatures.EventFeature getEventFeature() {
        return eventFeature;
    }

    public boolean hasGeneralSetting() {
        return generalSetting;
    }

    public boolean isAccessory() {
        return makeupMode == MakeupMode.ACCESSORY;
    }

    public boolean shouldBeSavedToLook() {
        return generalSetting;
    }

    /** The modes sold as SKUs. */
    public static List<BeautyMode> getSkuFeatures() {
        List<BeautyMode> list = new ArrayList<>();
        for (BeautyMode m : values()) {
            if (m.featureType != SkuBeautyMode.FeatureType.UNDEFINED) {
                list.add(m);
            }
        }
        return list;
    }

    /** The mode of a deep link type (case ignored); UNDEFINED when none. */
    public static BeautyMode valueOfDeepLinkType(String type) {
        for (BeautyMode m : values()) {
            if (m.type.equalsIgnoreCase(type)) {
                return m;
            }
        }
        return UNDEFINED;
    }

    /** The mode of a makeup item's type name; makeup items use the deep link names. */
    public static BeautyMode valueOfMakeupItemType(String type) {
        return valueOfDeepLinkType(type);
    }

    /** The engine's makeup cache mode of the feature. */
    public int getMakeupCacheMode() {
        return ordinal();
    }
}
