package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.List;

/**
 * The SKU store: where SkuManager reads the SKUs that the app has downloaded.
 */
public final class SkuStore {

    private SkuStore() {
    }

    /** Reads one store's SKUs; a built-in or unknown id gives the built-in entries or null. */
    public interface Accessor {
        SkuMetadata getSkuMetadata(String skuId, boolean onlyCache);

        /** The SKU of skuId, else of fallbackId, when it belongs to one of the collections. */
        SkuMetadata getSkuMetadataInCollections(String skuId, String fallbackId, Collection<String> collectionIds);

        SkuInfo getSkuInfo(String skuId, boolean includePerfect);

        List<SkuMetadata> getSkus(String type, boolean onlyValid, List<ItemSubType> subTypes);
    }
}
