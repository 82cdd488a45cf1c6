/*
 * Builds the YMK_Impression_LiveCam_Brand_List event from the vendor and customer id maps, the
 * feature name and ver 5.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandListImpression  extends CLFlurryEvent {

    public LiveCamBrandListImpression(Map<String, Integer> vendorId_map, Map<String, String> customerId_map, YMKFeatures.EventFeature featureName) {
        super("YMK_Impression_LiveCam_Brand_List");
        Map<String, String> params = new HashMap<>();
        String vendor_customer = VendorCustomerFormatter.format(vendorId_map, customerId_map);
        // The key is omitted when the formatted string is null or empty, so the event then carries
        // only FeatureName and ver.
        if (vendor_customer != null && !vendor_customer.isEmpty()) {
            params.put("vendor_customer", vendor_customer);
        }
        params.put("FeatureName", featureName.getFeatureName());
        params.put("ver", "5");
        attachParams(params);
    }


}
