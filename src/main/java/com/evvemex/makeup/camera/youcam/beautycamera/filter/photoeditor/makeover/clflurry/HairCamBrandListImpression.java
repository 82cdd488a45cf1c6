/*
 * Builds the YMK_Impression_HairCam_Brand_List event from the two id maps as combined by
 * VendorCustomerFormatter, plus ver 2.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandListImpression extends CLFlurryEvent {

    public HairCamBrandListImpression(Map<String, Integer> vendorId_map, Map<String, String> customerId_map) {
        super("YMK_Impression_HairCam_Brand_List");
        Map<String, String> params = new HashMap<>();
        String vendor_customer = VendorCustomerFormatter.format(vendorId_map, customerId_map);
        // The vendor_customer key is left out entirely when the formatter returns null or an empty
        // string; ver is sent in either case.
        if (vendor_customer != null && !vendor_customer.isEmpty()) {
            params.put("vendor_customer", vendor_customer);
        }
        params.put("ver", "2");
        attachParams(params);
    }
}
