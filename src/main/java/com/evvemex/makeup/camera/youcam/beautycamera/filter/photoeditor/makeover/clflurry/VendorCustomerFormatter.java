package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.Map;

/**
 * A feature room's brand detail event (the items and brands picked in one bind cycle, with their
 * customers), and the "vendor_customer" value that brand-list impressions send, in the form the
 * skin diary sends it: "customer^vendor:count, ...".
 */
public final class VendorCustomerFormatter extends CLFlurryEvent {
    public VendorCustomerFormatter(Map<Long, Integer> itemCounts, Map<String, Integer> vendorCounts, Map<String, String> customerIds,
            YMKFeatures.EventFeature feature) {
        super("YMK_FeatureRoom_Vendor_Detail", "1");
        Map<String, String> params = createBaseParams();
        params.put("item_count", itemCounts.toString());
        params.put("vendor_customer", format(vendorCounts, customerIds));
        params.put("FeatureName", feature.getFeatureName());
        attachParams(params);
    }

    public static String format(Map<String, Integer> vendorCounts, Map<String, String> customerIds) {
        StringBuilder result = new StringBuilder();
        if (vendorCounts == null) {
            return result.toString();
        }
        for (Map.Entry<String, Integer> entry : vendorCounts.entrySet()) {
            if (result.length() > 0) {
                result.append(", ");
            }
            String customer = customerIds == null ? null : customerIds.get(entry.getKey());
            result.append(customer == null ? "" : customer).append('^').append(entry.getKey()).append(':').append(entry.getValue());
        }
        return result.toString();
    }
}
