package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/** Builds the brand-list impressions' "vendor_customer" value, in the form the skin diary sends it: "customer^vendor:count, ...". */
public final class VendorCustomerFormatter {
    private VendorCustomerFormatter() {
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
