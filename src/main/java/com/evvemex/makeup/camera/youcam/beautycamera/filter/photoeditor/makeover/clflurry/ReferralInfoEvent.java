/*
 * Sends a ReferralInfo event whose only own key is ReferralString. attachParams drops a null
 * referral string, leaving just the session and country keys.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Remark: ReferralInfo
 */
public class ReferralInfoEvent extends CLFlurryEvent {
    public ReferralInfoEvent(final String referralString) {
        super("ReferralInfo");
        final Map<String, String> params = new HashMap<>();
        params.put("ReferralString", referralString);
        attachParams(params);
    }
}
