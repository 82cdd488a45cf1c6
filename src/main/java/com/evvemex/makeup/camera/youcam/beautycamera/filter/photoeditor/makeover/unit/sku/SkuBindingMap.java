/*
 * Keeps, for each SKU metadata GUID, the pattern and palette bound to it. Lookups by metadata
 * return null when no binding exists.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;

import java.util.HashMap;
import java.util.Map;

final class SkuBindingMap {
    /**
     * Keyed by GUID string, so two metadata objects with the same GUID share one entry, and a
     * later put replaces the earlier binding.
     */
    private final Map<String, Binding> bindings = new HashMap<>();

    void put(SkuMetadata metadata, Binding binding) {
        bindings.put(metadata.getGuid(), binding);
    }

    boolean contains(SkuMetadata metadata) {
        // A GUID mapped to a null Binding reports false here, the same as an unknown GUID.
        return bindings.get(metadata.getGuid()) != null;
    }

    SkuUnit.Pattern2 getPattern(SkuMetadata metadata) {
        Binding binding = bindings.get(metadata.getGuid());
        return binding != null ? binding.pattern : null;
    }

    SkuUnit.Palette getPalette(SkuMetadata metadata) {
        Binding binding = bindings.get(metadata.getGuid());
        return binding != null ? binding.palette : null;
    }

    void clear() {
        bindings.clear();
    }

    /**
     * Either field may be null; getPattern and getPalette then return null even though contains is
     * true.
     */
    static class Binding {
        SkuUnit.Pattern2 pattern;
        SkuUnit.Palette palette;

        Binding(SkuUnit.Pattern2 pattern, SkuUnit.Palette palette) {
            this.pattern = pattern;
            this.palette = palette;
        }
    }
}
