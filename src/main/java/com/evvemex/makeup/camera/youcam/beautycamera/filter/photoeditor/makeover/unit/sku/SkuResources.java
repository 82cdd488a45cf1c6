package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.ymk.model.BeautyMode;

/**
 * Item layouts of the SKU panel's series grid. Every beauty mode uses the same set.
 */
final class SkuResources {
    private static final SkuResources SHARED = new SkuResources();
    private final ResourceSet set = new ResourceSet();

    static SkuResources of(BeautyMode mode) {
        return SHARED;
    }

    ResourceSet getResourceSet() {
        return set;
    }

    /** The edit panel's item, or the one-brand item while a consultation is active. */
    static final class ResourceSet {
        private boolean consultation;

        void setConsultation(boolean consultation) {
            this.consultation = consultation;
        }

        int getSeriesNameResource() {
            return consultation ? R.layout.item_live_one_brand_sku_series : R.layout.item_sku_series;
        }

        int getDefaultResource() {
            return getSeriesNameResource();
        }

        int getLiveResource(boolean accessibility) {
            return accessibility ? R.layout.item_live_one_brand_sku_series_accessibility : R.layout.item_live_one_brand_sku_series;
        }

        int getConsultationResource(boolean accessibility) {
            return getLiveResource(accessibility);
        }
    }
}
