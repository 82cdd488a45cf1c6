/*
 * Builds and sends a brand-menu impression event. A Builder collects the feature, the vendor
 * counts with their customer ids and a SKU guid, and its send creates the event and sends it. The
 * counts become one "vendor_customer" value through VendorCustomerFormatter.format, where each
 * vendor is written "customer^vendor:count" and a vendor with no customer id gets an empty
 * customer part.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/** The brands (vendors) seen in a live camera feature's brand menu, with the selected SKU or SKU set. */
public class VendorImpressionEvent extends CLFlurryEvent {
    VendorImpressionEvent(Builder builder) {
        super(builder.eventName, "1");
        Map<String, String> params = createBaseParams();
        // Null counts give an empty value; counts {b=2} with customers {b=c1} give "c1^b:2".
        params.put("vendor_customer", VendorCustomerFormatter.format(builder.counts, builder.customers));
        params.put("FeatureName", builder.feature.getFeatureName());
        // Stays null when neither setSkuGuid nor setSkuSet was called on the builder.
        params.put("sku_guid", builder.skuGuid);
        attachParams(params);
    }

    public static class Builder {
        final String eventName;
        final YMKFeatures.EventFeature feature;
        Map<String, Integer> counts;
        Map<String, String> customers;
        String skuGuid;

        public Builder(YMKFeatures.EventFeature feature) {
            this("YMK_Impression_LiveCam_Vendor", feature);
        }

        /**
         * Package-private so code in this package can send the same payload under another event
         * name.
         */
        Builder(String eventName, YMKFeatures.EventFeature feature) {
            this.eventName = eventName;
            this.feature = feature;
        }

        public Builder setVendors(Map<String, Integer> counts, Map<String, String> customers) {
            this.counts = counts;
            this.customers = customers;
            return this;
        }

        public Builder setSkuGuid(String guid) {
            skuGuid = guid;
            return this;
        }

        public Builder setSkuSet() {
            return setSkuGuid("sku_set");
        }

        public void send() {
            new VendorImpressionEvent(this).send();
        }
    }
}
