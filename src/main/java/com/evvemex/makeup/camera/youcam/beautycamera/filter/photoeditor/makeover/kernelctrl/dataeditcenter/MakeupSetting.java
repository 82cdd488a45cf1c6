/*
 * Gathers the live camera's feature choices in one object that extends the engine's MakeupSetting.
 * Callers fill it through setters: each feature setter stores a typed setting in an EnumMap under
 * its BeautyMode, and a null argument removes that feature instead, while highlight and contour
 * use a second map keyed by ItemSubType. The nested classes hold each feature's data in final
 * fields set once by their constructors: ModeSetting and its subclasses for colour features,
 * EyeShadowSetting with its layers, HairDyeSetting, FaceContourSetting, and AccessorySetting with
 * its subclasses. Plain float and flag setters and a SkuCollection of style ids complete the
 * state.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.pf.makeupcam.camera.LiveHairDye;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import com.torletro.youcammakeup.jniproxy.AccessoryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The live camera's makeup, as handed to the engine: the look's intensities and one setting for
 * each feature that is on. The engine's own setting (intensity) is the base.
 */
public class MakeupSetting extends com.torletro.youcammakeup.jniproxy.MakeupSetting {
    /**
     * One entry per BeautyMode; the values are of different setting classes, hence Object, and a
     * feature with no entry is off.
     */
    private final Map<BeautyMode, Object> settings = new EnumMap<>(BeautyMode.class);
    /**
     * Highlight and contour live here, each under its own ItemSubType rather than in settings, so
     * setting one never replaces the other.
     */
    private final Map<ItemSubType, FaceContourSetting> contour = new EnumMap<>(ItemSubType.class);
    /**
     * These values start at null, 0 or false until their setters run; no setter checks a range.
     */
    private String customName;
    private float secondaryIntensity;
    private boolean lookApplied;
    private float sliderValue;
    private float faceReshapeValue;
    private float eyeEnlargeValue;
    private SkuCollection skuCollection;

    /**
     * Null removes the mode's entry instead of storing null, so a feature turned off leaves no
     * key; a second non-null call for the same mode replaces the first.
     */
    private void put(BeautyMode mode, Object setting) {
        if (setting == null) {
            settings.remove(mode);
        } else {
            settings.put(mode, setting);
        }
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setSecondaryIntensity(float secondaryIntensity) {
        this.secondaryIntensity = secondaryIntensity;
    }

    public void setLookApplied(boolean lookApplied) {
        this.lookApplied = lookApplied;
    }

    public void setSliderValue(float sliderValue) {
        this.sliderValue = sliderValue;
    }

    public void setFaceReshapeValue(float value) {
        faceReshapeValue = value;
    }

    public void setEyeEnlargeValue(float value) {
        eyeEnlargeValue = value;
    }

    /**
     * Foundation is kept under the SKIN_TONER key.
     */
    public void setFoundation(FoundationSetting setting) {
        put(BeautyMode.SKIN_TONER, setting);
    }

    public void setHairDye(HairDyeSetting setting) {
        put(BeautyMode.HAIR_DYE, setting);
    }

    public void setEyeShadow(EyeShadowSetting setting) {
        put(BeautyMode.EYE_SHADOW, setting);
    }

    /**
     * Eye liner, eye lashes and blush take a plain ModeSetting, so any ModeSetting subclass is
     * accepted here too.
     */
    public void setEyeLiner(ModeSetting setting) {
        put(BeautyMode.EYE_LINES, setting);
    }

    public void setEyeLashes(ModeSetting setting) {
        put(BeautyMode.EYE_LASHES, setting);
    }

    public void setBlush(ModeSetting setting) {
        put(BeautyMode.BLUSH, setting);
    }

    public void setLipstick(LipstickSetting setting) {
        put(BeautyMode.LIP_STICK, setting);
    }

    public void setEyebrow(EyebrowSetting setting) {
        put(BeautyMode.EYE_BROW, setting);
    }

    public void setEyeContact(EyeContactSetting setting) {
        put(BeautyMode.EYE_CONTACT, setting);
    }

    /**
     * Accepts any AccessorySetting, so an EyewearSetting or any other subclass is stored as given
     * under EYE_WEAR.
     */
    public void setEyewear(AccessorySetting setting) {
        put(BeautyMode.EYE_WEAR, setting);
    }

    public void setHairBand(AccessorySetting setting) {
        put(BeautyMode.HAIR_BAND, setting);
    }

    public void setNecklace(AccessorySetting setting) {
        put(BeautyMode.NECKLACE, setting);
    }

    /**
     * Earrings are the only accessory setter typed to a subclass, EarringsSetting, which carries a
     * second item and four flags.
     */
    public void setEarrings(EarringsSetting setting) {
        put(BeautyMode.EARRINGS, setting);
    }

    public void setHat(AccessorySetting setting) {
        put(BeautyMode.HAT, setting);
    }

    public void setHighlight(FaceContourSetting setting) {
        setContourPart(ItemSubType.HIGHLIGHT, setting);
    }

    public void setContour(FaceContourSetting setting) {
        setContourPart(ItemSubType.CONTOUR, setting);
    }

    /**
     * Same null rule as put: null removes the part, so no stale contour or highlight remains.
     */
    private void setContourPart(ItemSubType part, FaceContourSetting setting) {
        if (setting == null) {
            contour.remove(part);
        } else {
            contour.put(part, setting);
        }
    }

    /**
     * Kept by reference, so style ids added to the collection later are seen through this setting.
     */
    public void setSkuCollection(SkuCollection skuCollection) {
        this.skuCollection = skuCollection;
    }

    /** A colour feature: its SKU, style (pattern), finish, palette, colours and intensity. */
    public static class ModeSetting {
        private final SkuMetadata sku;
        private final String styleId;
        private final String finishId;
        private final String paletteId;
        private final String styleName;
        private final List<YMKPrimitiveData.MakeupColor> colors;
        private final int intensity;

        /**
         * Subclasses pass null for the parts their feature lacks; for example, FoundationSetting
         * gives null styleId, styleName and colors, so readers of these fields must expect nulls.
         */
        public ModeSetting(SkuMetadata sku, String styleId, String finishId, String paletteId, String styleName,
                List<YMKPrimitiveData.MakeupColor> colors, int intensity) {
            this.sku = sku;
            this.styleId = styleId;
            this.finishId = finishId;
            this.paletteId = paletteId;
            this.styleName = styleName;
            // The list is copied, so later changes to the caller's list do not reach this setting;
            // null becomes an empty immutable list instead.
            this.colors = colors != null ? new ArrayList<>(colors) : Collections.<YMKPrimitiveData.MakeupColor>emptyList();
            this.intensity = intensity;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        public String getStyleId() {
            return styleId;
        }

        public String getFinishId() {
            return finishId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public int getIntensity() {
            return intensity;
        }
    }

    public static class LipstickSetting extends ModeSetting {
        private final String lipstickType;
        private final LipstickTexture texture;

        public LipstickSetting(SkuMetadata sku, String styleId, String finishId, String styleName,
                List<YMKPrimitiveData.MakeupColor> colors, int intensity, String lipstickType, LipstickTexture texture) {
            // Lipstick has no palette, so paletteId is passed as null; type and texture are held
            // as extra fields.
            super(sku, styleId, finishId, null, styleName, colors, intensity);
            this.lipstickType = lipstickType;
            this.texture = texture;
        }
    }

    /** How the lipstick's surface looks. */
    public static class LipstickTexture {
        private final float reflection;
        private final float gloss;
        private final float shimmer;
        private final float transparency;

        public LipstickTexture(float reflection, float gloss, float shimmer, float transparency) {
            this.reflection = reflection;
            this.gloss = gloss;
            this.shimmer = shimmer;
            this.transparency = transparency;
        }
    }

    public static class EyebrowSetting extends ModeSetting {
        private final YMKPrimitiveData.EyebrowMode eyebrowMode;

        public EyebrowSetting(SkuMetadata sku, String styleId, String finishId, String paletteId, int intensity,
                YMKPrimitiveData.EyebrowMode eyebrowMode) {
            // Eyebrow passes null styleName and colors, so its colour list is the empty list that
            // ModeSetting substitutes.
            super(sku, styleId, finishId, paletteId, null, null, intensity);
            this.eyebrowMode = eyebrowMode;
        }
    }

    public static class EyeContactSetting extends ModeSetting {
        private final Object eyeContactMode;

        public EyeContactSetting(SkuMetadata sku, String styleId, String finishId, List<YMKPrimitiveData.MakeupColor> colors,
                int intensity, Object eyeContactMode) {
            // Eye contact has no palette or style name, so both are null here.
            super(sku, styleId, finishId, null, null, colors, intensity);
            this.eyeContactMode = eyeContactMode;
        }
    }

    public static class FoundationSetting extends ModeSetting {
        private final YMKPrimitiveData.FoundationIntensityMode intensityMode;

        public FoundationSetting(SkuMetadata sku, String finishId, String paletteId, int intensity,
                YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            // Foundation passes null styleId, styleName and colors, so only sku, finishId,
            // paletteId and intensity are set.
            super(sku, null, finishId, paletteId, null, null, intensity);
            this.intensityMode = intensityMode;
        }
    }

    /** Eye shadow: one layer per colour. */
    public static class EyeShadowSetting {
        private final SkuMetadata sku;
        private final List<Layer> layers;

        public EyeShadowSetting(SkuMetadata sku, List<Layer> layers) {
            this.sku = sku;
            // Unlike ModeSetting, the layers list is stored as passed, not copied, and may be
            // null.
            this.layers = layers;
        }

        public static class Layer {
            private final int color;
            private final int intensity;
            private final int shimmerColor;
            private final int shimmerIntensity;
            private final int shimmerDensity;

            /**
             * Colours, intensities and density are plain ints, stored unchanged with no range
             * check.
             */
            public Layer(int color, int intensity, int shimmerColor, int shimmerIntensity, int shimmerDensity) {
                this.color = color;
                this.intensity = intensity;
                this.shimmerColor = shimmerColor;
                this.shimmerIntensity = shimmerIntensity;
                this.shimmerDensity = shimmerDensity;
            }
        }
    }

    public static class HairDyeSetting {
        private final ModeSetting mode;
        private final LiveHairDye hairDye;

        /**
         * Pairs a colour ModeSetting with the engine's LiveHairDye; neither is checked, so either
         * may be null.
         */
        public HairDyeSetting(ModeSetting mode, LiveHairDye hairDye) {
            this.mode = mode;
            this.hairDye = hairDye;
        }
    }

    /** A face contour part (contour or highlight): pattern, palette, colours and the two colour slots. */
    public static class FaceContourSetting {
        private final SkuMetadata sku;
        private final String patternId;
        private final String paletteId;
        private final List<YMKPrimitiveData.MakeupColor> colors;
        private final int intensity;
        private final String style;
        private final int primaryIndex;
        private final int secondaryIndex;

        public FaceContourSetting(SkuMetadata sku, String patternId, String paletteId, List<YMKPrimitiveData.MakeupColor> colors,
                int intensity, String style, int primaryIndex, int secondaryIndex) {
            this.sku = sku;
            this.patternId = patternId;
            this.paletteId = paletteId;
            // Colors is stored as passed, without the copy or the null-to-empty step that
            // ModeSetting applies.
            this.colors = colors;
            this.intensity = intensity;
            this.style = style;
            // primaryIndex and secondaryIndex are stored without any check against the size of
            // colors.
            this.primaryIndex = primaryIndex;
            this.secondaryIndex = secondaryIndex;
        }
    }

    /** An accessory (eyewear, hair band, necklace, hat): SKU, style and the engine's item. */
    public static class AccessorySetting {
        private final SkuMetadata sku;
        private final String styleId;
        private final AccessoryInfo info;
        private final boolean flag;

        public AccessorySetting(SkuMetadata sku, String styleId, AccessoryInfo info, boolean flag) {
            this.sku = sku;
            this.styleId = styleId;
            this.info = info;
            this.flag = flag;
        }
    }

    /**
     * These four subclasses add no fields and only forward to AccessorySetting, so the type alone
     * tells the items apart.
     */
    public static class EyewearSetting extends AccessorySetting {
        public EyewearSetting(SkuMetadata sku, String styleId, AccessoryInfo info, boolean flag) {
            super(sku, styleId, info, flag);
        }
    }

    public static class HairBandSetting extends AccessorySetting {
        public HairBandSetting(SkuMetadata sku, String styleId, AccessoryInfo info, boolean flag) {
            super(sku, styleId, info, flag);
        }
    }

    public static class NecklaceSetting extends AccessorySetting {
        public NecklaceSetting(SkuMetadata sku, String styleId, AccessoryInfo info, boolean flag) {
            super(sku, styleId, info, flag);
        }
    }

    public static class HatSetting extends AccessorySetting {
        public HatSetting(SkuMetadata sku, String styleId, AccessoryInfo info, boolean flag) {
            super(sku, styleId, info, flag);
        }
    }

    /** Earrings: a left and a right item, and four display flags. */
    public static class EarringsSetting extends AccessorySetting {
        private final AccessoryInfo second;
        private final boolean[] flags;

        public EarringsSetting(SkuMetadata sku, String styleId, AccessoryInfo first, AccessoryInfo second,
                boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
            // The first item and flag1 go to the parent's info and flag, so flag1 is held twice:
            // there and at flags[0].
            super(sku, styleId, first, flag1);
            this.second = second;
            // Flags keep constructor order, flag1 at index 0 through flag4 at index 3, so the
            // array always has four entries.
            this.flags = new boolean[]{flag1, flag2, flag3, flag4};
        }
    }

    /** The styles (patterns) of the face art layers. */
    public static class SkuCollection {
        /**
         * Ids are appended in call order; duplicates and nulls are kept as given.
         */
        private final List<String> styleIds = new ArrayList<>();

        public void addStyleId(String styleId) {
            styleIds.add(styleId);
        }
    }
}
