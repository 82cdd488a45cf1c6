package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.Value;
import com.pf.ymk.model.ItemSubType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The SKU store: where SkuManager reads the SKUs that the app has downloaded. DATABASE reads the
 * valid SKUs of the server language that SkuHelper keeps in the database; the built-in ids give
 * SkuManager2's built-in entries.
 */
public final class SkuStore {

    private SkuStore() {
    }

    public static final Accessor DATABASE = new Accessor() {
        @Override
        public SkuMetadata getSkuMetadata(String skuId, boolean onlyCache) {
            SkuMetadata builtin = builtin(skuId);
            if (builtin != null || SkuManager2.isInvalidId(skuId)) {
                return builtin != null ? builtin : SkuManager2.NO_SKU;
            }
            SkuMetadata sku = SkuHelper.getValidSkuMetadata(skuId, Value.getLanguage());
            return sku != null ? sku : SkuManager2.NO_SKU;
        }

        @Override
        public SkuMetadata getSkuMetadataInCollections(String skuId, String fallbackId, Collection<String> collectionIds) {
            for (String id : Arrays.asList(skuId, fallbackId)) {
                SkuMetadata sku = id != null ? SkuHelper.getValidSkuMetadata(id, Value.getLanguage()) : null;
                if (sku != null && collectionIds.contains(sku.getSeriesGuid())) {
                    return sku;
                }
            }
            return null;
        }

        @Override
        public SkuInfo getSkuInfo(String skuId, boolean includePerfect) {
            SkuMetadata sku = includePerfect && SkuManager2.isPerfectSkuId(skuId) ? SkuManager2.PERFECT_SKU
                    : skuId != null ? SkuHelper.getValidSkuMetadata(skuId, Value.getLanguage()) : null;
            return sku != null ? new SkuInfo(sku.toJson(), sku) : null;
        }

        /** The stored SKUs of the type (case ignored) and, when subtypes are given, of one of them (the store keeps valid ones only). */
        @Override
        public List<SkuMetadata> getSkus(String type, boolean includeDeleted, List<ItemSubType> subTypes) {
            List<SkuMetadata> skus = new ArrayList<>();
            String language = Value.getLanguage();
            for (SkuMetadata sku : SkuHelper.loadSkuMetadataList(SkuHelper.getSkuIds(language), language)) {
                if (sku != null && sku.getType().equalsIgnoreCase(type) && (subTypes.isEmpty() || hasSubType(subTypes, sku.getSubType()))) {
                    skus.add(sku);
                }
            }
            return skus;
        }
    };

    private static boolean hasSubType(List<ItemSubType> subTypes, String code) {
        for (ItemSubType subType : subTypes) {
            if (subType.getName().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    private static SkuMetadata builtin(String skuId) {
        for (SkuMetadata sku : Arrays.asList(SkuManager2.NO_SKU, SkuManager2.PERFECT_SKU, SkuManager2.PERFECT_STYLE_SKU, SkuManager2.EMPTY_SKU)) {
            if (sku.getGuid().equals(skuId)) {
                return sku;
            }
        }
        return null;
    }

    /** Reads one store's SKUs; a built-in or unknown id gives the built-in entries or null. */
    public interface Accessor {
        SkuMetadata getSkuMetadata(String skuId, boolean onlyCache);

        /** The SKU of skuId, else of fallbackId, when it belongs to one of the collections. */
        SkuMetadata getSkuMetadataInCollections(String skuId, String fallbackId, Collection<String> collectionIds);

        SkuInfo getSkuInfo(String skuId, boolean includePerfect);

        List<SkuMetadata> getSkus(String type, boolean includeDeleted, List<ItemSubType> subTypes);
    }
}
