/*
 * Models the skincare catalog as a list of brand entries, each holding an id, a version, a
 * preferred flag and a list of product entries with their own ids and versions.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.skincare;

import java.util.ArrayList;
import java.util.List;

/** The skincare catalog (Gson): its brands, each with the ids and versions of its products. */
public final class SkincareDataList {
    private List<BrandEntry> brands = new ArrayList<>();

    public List<BrandEntry> getBrands() {
        // Falls back to a new empty list when the field is null, so callers can iterate without a
        // null check; anything added to that fallback list is not kept.
        return brands != null ? brands : new ArrayList<BrandEntry>();
    }

    public static final class BrandEntry {
        private String id;
        private long version;
        /** Listed before the other brands. */
        private boolean preferred;
        private List<ProductEntry> products = new ArrayList<>();

        public String getId() {
            return id;
        }

        public long getVersion() {
            return version;
        }

        public boolean isPreferred() {
            return preferred;
        }

        public List<ProductEntry> getItemIds() {
            // Returns the product entries, with the same null fallback as getBrands.
            return products != null ? products : new ArrayList<ProductEntry>();
        }
    }

    public static final class ProductEntry {
        private String id;
        private long version;

        public String getId() {
            return id;
        }

        public long getVersion() {
            return version;
        }
    }
}
