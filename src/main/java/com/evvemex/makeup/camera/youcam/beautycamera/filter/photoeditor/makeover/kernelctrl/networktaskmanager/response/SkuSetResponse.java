/*
 * Gson model for a SKU set list: the result array holds entries, each carrying a SkuSetItem
 * payload, and getSkuSetItems pulls those payloads out in order. Each item lists SkuItemRef pairs
 * of SKU and item GUIDs and the patterns it supports, and each pattern holds color references. The
 * package-private no-argument constructors give the values Gson leaves in place for absent keys,
 * while the public constructors build items directly. SerializedName maps the snake_case JSON keys
 * onto the fields.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.response;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.skuset.SkuSetSupportedPattern;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gson model of a SKU set list response: entries whose payloads describe SKU sets,
 * their items and supported patterns.
 */
@GsonModel
public final class SkuSetResponse extends BaseResult {

    /**
     * Empty by default, so a reply without a result key yields no items; Gson replaces it with the
     * parsed list.
     */
    private final List<SkuSetEntry> result = Collections.emptyList();

    /**
     * Builds a new list on each call, one element per entry in order; a null result counts as
     * empty, and an entry without a payload contributes a null element.
     */
    public List<SkuSetItem> getSkuSetItems() {
        List<SkuSetItem> items = new ArrayList<>();
        for (SkuSetEntry en : result != null ? result : Collections.<SkuSetEntry>emptyList()) {
            items.add(en.payload);
        }
        return items;
    }

    @GsonModel
    public static final class SkuSetEntry {
        public final String guid;
        public final String type;
        /**
         * Null until Gson reads a payload object for this entry.
         */
        public final SkuSetItem payload = null;
        public final String expiredDate;

        public final long lastModified;

        /**
         * Defaults kept for any key the entry's JSON omits.
         */
        public SkuSetEntry() {
            guid = "";
            type = "";
            expiredDate = "";
            lastModified = 0;
        }
    }

    @GsonModel
    public static final class SkuSetItem {


        @SerializedName("skuset_id")
        public final String skuSetId;
        public final String type;
        public final String name;
        public final String thumbnail;
        @SerializedName("shopping_url")
        public final String shoppingUrl;
        public final String vendor;
        @SerializedName("customer_id")
        public final String customerId;

        @SerializedName("makeup_version")
        public final int makeupVersion;

        public final long lastModified;
        /** The set's on-sale window (an uploaded set's), ms. */
        @SerializedName("start_date")
        public final long startDate;
        @SerializedName("end_date")
        public final long endDate;

        /**
         * getItems needs this to be non-null, since Collections.unmodifiableList throws
         * NullPointerException on null.
         */
        private final List<SkuItemRef> items;

        /**
         * Returns a read-only view: callers cannot change the list, but the view follows the
         * backing list.
         */
        public List<SkuItemRef> getItems() {
            return Collections.unmodifiableList(items);
        }

        @SerializedName("supported_patterns")
        private final List<SupportedPattern> supportedPatterns;

        public List<SupportedPattern> getSupportedPatterns() {
            return Collections.unmodifiableList(supportedPatterns);
        }

        /**
         * Used by Gson: absent keys keep these empty strings, zeros and empty lists.
         */
        SkuSetItem() {
            skuSetId = "";
            type = "";
            name = "";
            thumbnail = "";
            shoppingUrl = "";
            vendor = "";
            customerId = "";
            makeupVersion = 0;
            lastModified = 0;
            startDate = 0;
            endDate = 0;
            items = Collections.emptyList();
            supportedPatterns = Collections.emptyList();
        }

        /**
         * Builds an item with no on-sale window: startDate and endDate are fixed at 0, and both
         * lists are stored by reference.
         */
        public SkuSetItem(String skuSetId, String type, String name, String thumbnail,
                          String shoppingUrl, String vendor, String customerId,
                          int makeupVersion, long lastModified,
                          List<SkuItemRef> items,
                          List<SupportedPattern> supportedPatterns) {
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnail;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendor;
            this.customerId = customerId;
            this.makeupVersion = makeupVersion;
            this.lastModified = lastModified;
            this.startDate = 0;
            this.endDate = 0;

            this.items = items;
            this.supportedPatterns = supportedPatterns;
        }

        /** A set as uploaded: its on-sale window instead of the customer and version. */
        public SkuSetItem(String skuSetId, String type, String name, String thumbnail, String shoppingUrl, String vendor,
                          long startDate, long endDate, long lastModified, List<SkuItemRef> items, List<SupportedPattern> supportedPatterns) {
            // customerId and makeupVersion get the same "" and 0 that an absent key gets from
            // Gson.
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnail;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendor;
            this.customerId = "";
            this.makeupVersion = 0;
            this.startDate = startDate;
            this.endDate = endDate;
            this.lastModified = lastModified;
            this.items = items;
            this.supportedPatterns = supportedPatterns;
        }
    }

    @GsonModel
    public static final class SkuItemRef {
        @SerializedName("sku_guid")
        public final String skuGuid;
        @SerializedName("item_guid")
        public final String itemGuid;

        /**
         * Gson default: absent GUIDs read as "".
         */
        SkuItemRef() {
            skuGuid = "";
            itemGuid = "";
        }

        public SkuItemRef(String skuGuid, String itemGuid) {
            this.skuGuid = skuGuid;
            this.itemGuid = itemGuid;
        }
    }

    @GsonModel
    public static final class SupportedPattern {
        @SerializedName("pattern_guid")
        public final String patternGuid;
        public final String thumbnail;

        @SerializedName("ombre_range")
        public final float ombreRange;
        @SerializedName("ombre_line_offset")
        public final float ombreLineOffset;

        @SerializedName("color_references")
        private final List<SkuSetSupportedPattern.SkuColorReference> colorReferences;

        public List<SkuSetSupportedPattern.SkuColorReference> getColorReferences() {
            return Collections.unmodifiableList(colorReferences);
        }


        /**
         * Gson default: an absent ombre_range reads as 0.4, an absent ombre_line_offset as 0, and
         * absent color references as an empty list.
         */
        SupportedPattern() {
            patternGuid = "";
            thumbnail = "";
            colorReferences = Collections.emptyList();
            ombreRange = 0.4f;
            ombreLineOffset = 0.0f;
        }

        /**
         * Stores colorReferences by reference; getColorReferences needs it non-null for the same
         * reason as getItems.
         */
        public SupportedPattern(String patternGuid, String thumbnail,
                                float ombreRange, float ombreLineOffset,
                                List<SkuSetSupportedPattern.SkuColorReference> colorReferences) {
            this.patternGuid = patternGuid;
            this.thumbnail = thumbnail;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
            this.colorReferences = colorReferences;
        }

    }
}
