/*
 * Builds and sends one analytics event for a brand download. The caller creates a
 * BrandDownloadRequest with a feature and a numeric brand id. Its send method is the only way to
 * reach the private event constructor, which turns both values into string parameters and adds the
 * current country code.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.CountrySettings;
import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class BrandDownloadEvent extends CLFlurryEvent {
    /**
     * Parameter keys are ver, brand, feature and app_country; a brand of 12 is stored as "12".
     */
    private BrandDownloadEvent(BrandDownloadRequest request) {
        super("YMK_download_brand");
        Map<String, String> params = new HashMap();
        params.put("ver", "2");
        params.put("brand", String.valueOf(request.brand));
        params.put("feature", request.feature.getFeatureName());
        params.put("app_country", CountrySettings.getCountryCode());
        attachParams(params);
    }

    public static final class BrandDownloadRequest {
        private final int brand;
        private final YMKFeatures.EventFeature feature;

        public BrandDownloadRequest(YMKFeatures.EventFeature feature, int brand) {
            this.feature = feature;
            this.brand = brand;
        }

        public void send() {
            new BrandDownloadEvent(this).send();
        }
    }
}
