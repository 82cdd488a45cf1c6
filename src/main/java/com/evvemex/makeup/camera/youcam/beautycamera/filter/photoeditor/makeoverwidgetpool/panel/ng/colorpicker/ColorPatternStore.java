package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.ng.colorpicker;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;

import java.util.HashMap;
import java.util.Map;

/**
 * The pattern last picked for each SKU set (by set guid), kept while the app runs so that the hair
 * dye panel can rebuild the picked colours of a set, e.g. for compare.
 */
public final class ColorPatternStore {
    private static final ColorPatternStore INSTANCE = new ColorPatternStore();

    private final Map<String, SkuSetSupportedPattern> patterns = new HashMap<>();

    public static ColorPatternStore getInstance() {
        return INSTANCE;
    }

    /** Keeps the pattern under its SKU set guid, replacing the one kept before. */
    public synchronized void put(SkuSetSupportedPattern pattern) {
        patterns.put(pattern.getSkuSetGuid(), pattern);
    }

    /** The pattern kept for the SKU set, or null. */
    public synchronized SkuSetSupportedPattern get(String skuSetGuid) {
        return patterns.get(skuSetGuid);
    }
}
