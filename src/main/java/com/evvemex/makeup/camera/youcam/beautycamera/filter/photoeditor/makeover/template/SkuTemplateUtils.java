package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.template;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;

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
    }
}
