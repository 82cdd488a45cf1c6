package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.sku.SkuMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.sku.SkuManager2;
import com.pf.ymk.model.BeautyMode;

/** Finds the product (SKU) of a shade (SKU item) among the feature's downloaded SKUs, for the product info views. */
public final class ProductInfoLoader {
    private ProductInfoLoader() {
    }

    /** The product of the item; a shade in no downloaded SKU of the mode gets SkuManager2.PERFECT_SKU and no names. */
    public static ProductInfo load(BeautyMode mode, String skuItemGuid) {
        for (SkuMetadata sku : SkuManager2.getSkuDownloadCompletable().getSkusByType(mode.getFeatureType().toString())) {
            for (SkuMetadata.Item item : sku.getItems()) {
                if (item.getGuid().equals(skuItemGuid)) {
                    return new ProductInfo(sku, item);
                }
            }
        }
        return new ProductInfo(SkuManager2.PERFECT_SKU, null);
    }

    /** A shade's product: its brand, product and shade names, and its product page. */
    public static final class ProductInfo {
        public static final ProductInfo EMPTY = new ProductInfo(null, null);

        private final SkuMetadata sku;
        private final SkuMetadata.Item item;

        ProductInfo(SkuMetadata sku, SkuMetadata.Item item) {
            this.sku = sku;
            this.item = item;
        }

        public SkuMetadata getSkuMetadata() {
            return sku;
        }

        public String getBrandName() {
            return sku == null ? "" : sku.getVendorName();
        }

        /** The product's name (the SKU's). */
        public String getProductName() {
            return sku == null || item == null ? "" : sku.getName();
        }

        public String getItemName() {
            return item == null ? "" : item.getLongName();
        }

        /** The product's info page. */
        public String getPagePath() {
            return item == null ? "" : item.getInfoUri();
        }
    }
}
