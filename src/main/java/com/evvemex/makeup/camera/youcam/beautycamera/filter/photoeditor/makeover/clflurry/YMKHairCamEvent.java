/*
 * Builds the YMK_HairCam event, which carries the operation name in lower case and the current
 * entry source, so ADD_TO_CART becomes "add_to_cart". The source lives in one static field that
 * all instances share, and the constructor reads it only once. Callers must therefore set the
 * source, directly or from the opening intent, before they construct an event. setSku then puts
 * the feature and SKU fields into the same map and attaches it again.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import android.content.Intent;

import com.pf.ymk.model.YMKFeatures;

import java.util.Locale;
import java.util.Map;

/** The hair camera's event: an operation, with where the camera was entered from and the SKU it concerns. */
public class YMKHairCamEvent extends CLFlurryEvent {
    private static final String EXTRA_SOURCE = "YMKHairCamEvent.Source";
    private static Source source = Source.LAUNCHER;
    private final Map<String, String> params;

    public YMKHairCamEvent(Operation operation) {
        super("YMK_HairCam", "1");
        params = createParamsForOperation(operation.name().toLowerCase(Locale.US));
        params.put("source", source.name().toLowerCase(Locale.US));
        attachParams(params);
    }

    public YMKHairCamEvent setSku(YMKFeatures.EventFeature feature, String skuGuid, String skuItemGuid) {
        params.put("FeatureName", feature.getFeatureName());
        params.put("sku_guid", skuGuid);
        params.put("item_guid", skuItemGuid);
        attachParams(params);
        return this;
    }

    public static void setSource(Source from) {
        source = from;
    }

    public enum Source {
        LAUNCHER, PREVIEW_PAGE;

        /** Takes the source that the opening intent carries, if any. */
        public static void setFromIntent(Intent intent) {
            String name = intent == null ? null : intent.getStringExtra(EXTRA_SOURCE);
            if (name != null) {
                // valueOf throws IllegalArgumentException for a name that matches no Source
                // constant, so the extra must hold an exact constant name such as "PREVIEW_PAGE".
                source = valueOf(name);
            }
        }
    }

    public enum Operation {
        ADD_TO_CART, BUY_NOW, COLOR_INTENSITY, SHINE_INTENSITY
    }
}
