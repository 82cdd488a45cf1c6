package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.app.Activity;
import android.content.Intent;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.Completable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for SKU templates: the feature of a SKU type, and the "try it" request that opens a
 * feature with a SKU (or SKU sets) chosen, carried in an intent's "URL_CONTENT" extra.
 */
public final class SkuTemplateUtils {
    public static final String EXTRA_TRY_IT = "URL_CONTENT";

    private SkuTemplateUtils() {
    }

    /** The feature of a SKU type (the makeup item type names, e.g. "lipstick"). */
    public static BeautyMode getBeautyMode(String skuType) {
        return BeautyMode.valueOfMakeupItemType(skuType == null ? "" : skuType);
    }

    /** The SKU's first palette; null when none of its palettes is installed. */
    public static String getDefaultPaletteGuid(String skuGuid) {
        java.util.List<String> palettes = PanelDataCenter.getSkuPaletteIds(skuGuid);
        return palettes.isEmpty() ? null : palettes.get(0);
    }

    /** The path of a bundled SKU image, e.g. "img_5color.png" gives "assets://sku/img_5color.png". */
    public static String getImagePath(String fileName) {
        return "assets://sku/" + fileName;
    }

    /** The try-it request the activity was started with, or null. */
    public static SkuTryItUrl getSkuTryItUrl(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        Object extra = intent == null ? null : intent.getSerializableExtra(EXTRA_TRY_IT);
        return extra instanceof SkuTryItUrl ? (SkuTryItUrl) extra : null;
    }

    /** A request to try a SKU (with its palette and pattern) or some SKU sets on a feature. */
    public static class SkuTryItUrl implements Serializable {
        public final String type;
        public final String skuGuid;
        public final String paletteGuid;
        public final String patternGuid;
        public final boolean applyNone;
        public final List<String> subPalette;
        private final ArrayList<String> skuSetIds;
        private final String focusSkuSetId;

        public SkuTryItUrl(String type, String skuGuid, String paletteGuid, String patternGuid) {
            this(type, skuGuid, paletteGuid, patternGuid, false, null);
        }

        public SkuTryItUrl(String type, String skuGuid, String paletteGuid, String patternGuid,
                           boolean applyNone, List<String> subPalette) {
            this.type = type;
            this.skuGuid = skuGuid;
            this.paletteGuid = paletteGuid;
            this.patternGuid = patternGuid;
            this.applyNone = applyNone;
            this.subPalette = subPalette == null ? new ArrayList<>() : new ArrayList<>(subPalette);
            this.skuSetIds = new ArrayList<>();
            this.focusSkuSetId = "";
        }

        public SkuTryItUrl(String type, List<String> skuSetIds, String focusSkuSetId) {
            this.type = type;
            this.skuGuid = "";
            this.paletteGuid = "";
            this.patternGuid = "";
            this.applyNone = false;
            this.subPalette = new ArrayList<>();
            this.skuSetIds = skuSetIds == null ? new ArrayList<>() : new ArrayList<>(skuSetIds);
            this.focusSkuSetId = focusSkuSetId;
        }

        public List<String> getSkuSetIds() {
            return Collections.unmodifiableList(skuSetIds);
        }

        public String getFocusSkuSetId() {
            return focusSkuSetId;
        }

        /** A built-in SKU is on the device: nothing to download. */
        public boolean isLocal() {
            return SkuManager2.isBuiltInSkuGuid(skuGuid);
        }

        /** A SKU not stored yet must be downloaded even when its link says local. */
        public boolean isForceDownload() {
            return !android.text.TextUtils.isEmpty(skuGuid) && SkuManager2
                    .getSkuDownloadCompletable().getSkuMetadata(skuGuid, true) == null;
        }
    }

    /** The features whose SKU items are shapes (patterns): the colour, if any, is the item's sub item. */
    private static final java.util.Set<BeautyMode> PATTERN_MODES = java.util.EnumSet.of(BeautyMode.EYE_LASHES, BeautyMode.EYE_CONTACT,
            BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAT, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS);
    /** Features whose palette is one colour in one texture: the pattern guid names both. */
    private static final java.util.Set<BeautyMode> SINGLE_COLOR_MODES = java.util.EnumSet.of(BeautyMode.LIP_STICK, BeautyMode.BLUSH, BeautyMode.SKIN_TONER);
    private static final java.util.Map<String, EditTemplate> templates = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile boolean applied;

    public static boolean isPatternMode(BeautyMode mode) {
        return PATTERN_MODES.contains(mode);
    }

    public static boolean isPatternSku(BeautyMode mode) {
        return isPatternMode(mode);
    }

    public static boolean isPatternFirst(BeautyMode mode) {
        return isPatternMode(mode);
    }

    public static boolean isPaletteBased(BeautyMode mode) {
        return !isPatternMode(mode);
    }

    /** A palette-based feature can be opened with a SKU and palette alone. */
    public static boolean isPatternOptional(BeautyMode mode) {
        return isPaletteBased(mode);
    }

    public static boolean isSingleColorPaletteWithSingleTexture(BeautyMode mode) {
        return SINGLE_COLOR_MODES.contains(mode);
    }

    /** Features with no SKU feature type are applied from templates only. */
    public static boolean isTemplateOnly(BeautyMode mode) {
        return mode.getFeatureType() == com.pf.ymk.model.SkuBeautyMode.FeatureType.UNDEFINED;
    }

    /** A SKU link's pattern: the item of a pattern feature, the sub item of a colour feature. */
    public static String toPatternGuid(String skuType, String itemGuid, String subItemGuid) {
        return isPatternMode(getBeautyMode(skuType)) ? itemGuid : subItemGuid;
    }

    /** A SKU link's palette: the item of a colour feature, the sub item of a pattern feature. */
    public static String toPaletteGuid(String skuType, String itemGuid, String subItemGuid) {
        return isPatternMode(getBeautyMode(skuType)) ? subItemGuid : itemGuid;
    }

    public static String getPatternGuid(String skuType, String itemGuid, String subItemGuid) {
        return toPatternGuid(skuType, itemGuid, subItemGuid);
    }

    public static String getPaletteGuid(String skuType, String itemGuid, String subItemGuid) {
        return toPaletteGuid(skuType, itemGuid, subItemGuid);
    }

    public static String getColorGuid(String skuType, String itemGuid, String subItemGuid) {
        return toPaletteGuid(skuType, itemGuid, subItemGuid);
    }

    /** The colour (palette) a deep link's SKU item applies. */
    public static String getColorTemplateName(String skuType, String itemGuid, String subItemGuid) {
        return toPaletteGuid(skuType, itemGuid, subItemGuid);
    }

    /** The pattern whose strength slider a deep link's SKU item sets. */
    public static String getSliderTemplateName(String skuType, String itemGuid, String subItemGuid) {
        return toPatternGuid(skuType, itemGuid, subItemGuid);
    }

    public static String getSkuUrl(String skuType, String itemGuid, String subItemGuid) {
        return toPaletteGuid(skuType, itemGuid, subItemGuid);
    }

    public static String getSkuImageUrl(String skuType, String itemGuid, String subItemGuid) {
        return toPatternGuid(skuType, itemGuid, subItemGuid);
    }

    /** The feature mode of a SKU type name and sub type code (case ignored). */
    public static com.pf.ymk.model.SkuBeautyMode.FeatureMode getFeatureMode(String featureType, String subType) {
        for (com.pf.ymk.model.SkuBeautyMode.FeatureType t : com.pf.ymk.model.SkuBeautyMode.FeatureType.values()) {
            if (t.name().equalsIgnoreCase(featureType)) {
                return com.pf.ymk.model.SkuBeautyMode.FeatureMode.of(t, com.pf.ymk.model.ItemSubType.of(modeOf(t), subType));
            }
        }
        return com.pf.ymk.model.SkuBeautyMode.FeatureMode.UNDEFINED;
    }

    private static BeautyMode modeOf(com.pf.ymk.model.SkuBeautyMode.FeatureType type) {
        for (BeautyMode mode : BeautyMode.values()) {
            if (mode.getFeatureType() == type) {
                return mode;
            }
        }
        return BeautyMode.UNDEFINED;
    }

    public static com.pf.ymk.model.SkuBeautyMode.FeatureMode toFeatureMode(String featureType, String subType) {
        return getFeatureMode(featureType, subType);
    }

    /** The built-in SKU's feature and base keys, and a template SKU's bundled image, are named after the feature mode. */
    public static String getDefaultFeatureKey(com.pf.ymk.model.SkuBeautyMode.FeatureMode mode) {
        return mode.name().toLowerCase(java.util.Locale.US);
    }

    public static String getDefaultBaseKey(com.pf.ymk.model.SkuBeautyMode.FeatureMode mode) {
        return getDefaultFeatureKey(mode);
    }

    public static String getTemplatePath(com.pf.ymk.model.SkuBeautyMode.FeatureMode mode) {
        return getImagePath(getDefaultFeatureKey(mode) + ".png");
    }

    /** The label of the SKU's button is the one of its button image. */
    public static int getButtonLabelIndex(com.pf.ymk.model.SkuBeautyMode.FeatureMode mode, String buttonImage) {
        return SkuInfo.ButtonImage.valueOf(buttonImage).ordinal();
    }

    /** Keeps the template a panel opens with, by its SKU, until another replaces it. */
    public static void prepareTemplate(android.app.Activity activity, EditTemplate template) {
        if (template != null) {
            templates.put(template.getSkuGuid(), template);
        }
    }

    public static void applyTemplate(android.app.Activity activity, EditTemplate template) {
        prepareTemplate(activity, template);
    }

    /** Keeps the template and fetches its SKU when it is not stored yet. */
    public static Completable prepare(android.app.Activity activity, EditTemplate template, BeautyMode mode) {
        prepareTemplate(activity, template);
        return template == null || android.text.TextUtils.isEmpty(template.getSkuGuid()) ? Completable.complete()
                : SkuManager2.getInstance()
                .downloadSkus(Collections.singletonList(template.getSkuGuid())).ignoreElements();
    }

    /** The template kept for the SKU; null when none. */
    public static EditTemplate findTemplate(String skuGuid) {
        return skuGuid == null ? null : templates.get(skuGuid);
    }

    public static void setApplied(boolean isApplied) {
        applied = isApplied;
    }

    public static boolean isApplied() {
        return applied;
    }

    /** The bundled room image of the built-in (perfect) SKU of a feature, named after the feature. */
    public static String getPerfectRoomImage(com.pf.ymk.model.SkuBeautyMode.FeatureMode mode) {
        return getImagePath("room_" + mode.name().toLowerCase(java.util.Locale.US) + ".png");
    }
}
