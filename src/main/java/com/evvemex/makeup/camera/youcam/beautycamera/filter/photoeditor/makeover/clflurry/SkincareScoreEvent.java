/*
 * Reports a skin analysis result as YMK_Skincare_Score. Version "1" seeds "ver" through
 * createBaseParams. Age and the skin health, spots, wrinkles, texture and dark circle scores are
 * added as decimal strings before attachParams stamps session keys.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Map;

/**
 * CLFlurry Event ID = YMK_Skincare_Score
 */
public class SkincareScoreEvent extends CLFlurryEvent {

    public SkincareScoreEvent(final int age,
                              final int skinHealth,
                              final int spots,
                              final int wrinkles,
                              final int texture,
                              final int darkCircle) {
        super("YMK_Skincare_Score", "1");
        final Map<String, String> params = createBaseParams();
        params.put("age", String.valueOf(age));
        params.put("skin_health", String.valueOf(skinHealth));
        params.put("spots", String.valueOf(spots));
        params.put("wrinkles", String.valueOf(wrinkles));
        params.put("texture", String.valueOf(texture));
        params.put("dark_circle", String.valueOf(darkCircle));
        attachParams(params);
    }
}
