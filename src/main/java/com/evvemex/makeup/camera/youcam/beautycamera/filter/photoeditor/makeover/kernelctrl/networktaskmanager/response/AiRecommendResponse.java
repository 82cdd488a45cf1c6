/*
 * Holds an AI recommendation reply as Gson fills it: the photo address, a list of Product entries
 * and a Misc block. Fields start as empty strings, empty lists or a fresh Misc, so a field absent
 * from the JSON reads as that default instead of null, while an explicit JSON null still
 * overwrites it. Products are read through getters only, and Misc exposes its qrCode field
 * directly.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

/**
 * The Gson-mapped reply of the AI product recommendation: the products recommended for the photo,
 * the photo's address and the extras (the QR code page).
 */
@GsonModel
public class AiRecommendResponse extends BaseResult {

    public String photoURL = "";
    /**
     * The default is an immutable empty list, so adding to it before Gson replaces it throws
     * UnsupportedOperationException.
     */
    public List<Product> products = Collections.emptyList();
    /**
     * The default Misc has a null qrCode, so readers must check it even when misc is present.
     */
    public Misc misc = new Misc();

    /** One recommended product: its SKU, item and shade, and how it is shown. */
    @GsonModel
    public static class Product {
        private String id = "";
        private String skuType = "";
        private String skuSubType = "";
        private String name = "";
        private String brandName = "";
        private String thumbnailUrl = "";
        private String colorName = "";
        private String colorCode = "";
        private String skuGuid = "";
        private String skuItemGuid = "";
        private String shadeGuid = "";
        private List<String> itemGuids = Collections.emptyList();
        private String extra = "";

        /**
         * Gson uses this no-argument constructor, which lets the field initializers supply the
         * defaults.
         */
        public Product() {
        }

        /**
         * skuSubType is not a parameter and stays empty; itemGuids is stored as given, so later
         * changes to the caller's list show here.
         */
        public Product(String id, String skuType, String name, String brandName, String thumbnailUrl, String colorName,
                       String colorCode, String skuGuid, String skuItemGuid, String shadeGuid, List<String> itemGuids, String extra) {
            this.id = id;
            this.skuType = skuType;
            this.name = name;
            this.brandName = brandName;
            this.thumbnailUrl = thumbnailUrl;
            this.colorName = colorName;
            this.colorCode = colorCode;
            this.skuGuid = skuGuid;
            this.skuItemGuid = skuItemGuid;
            this.shadeGuid = shadeGuid;
            this.itemGuids = itemGuids;
            this.extra = extra;
        }

        public String getId() {
            return id;
        }

        /**
         * Returns the same skuType field as getSkuType.
         */
        public String getSkuTypeName() {
            return skuType;
        }

        public String getSkuType() {
            return skuType;
        }

        public String getSkuSubType() {
            return skuSubType;
        }

        public String getName() {
            return name;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public String getColorName() {
            return colorName;
        }

        public String getColorCode() {
            return colorCode;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getSkuItemGuid() {
            return skuItemGuid;
        }

        public String getShadeGuid() {
            return shadeGuid;
        }

        public List<String> getItemGuids() {
            return itemGuids;
        }

        public String getExtra() {
            return extra;
        }
    }

    /** The extras of a recommendation: the page its QR code opens. */
    @GsonModel
    public static class Misc {
        /**
         * No initializer: null when the reply has no qrCode.
         */
        public String qrCode;
    }
}
