package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;

/** The download state of a panel's SKU items. */
public final class SkuItemDownloadUnit {

    private SkuItemDownloadUnit() {
    }

    /** Told when a SKU's items changed state (their download finished and the SKU list was queried again). */
    public interface OnSkuStateListener {
        void onSkuStateChanged(SkuMetadata sku);
    }
}
