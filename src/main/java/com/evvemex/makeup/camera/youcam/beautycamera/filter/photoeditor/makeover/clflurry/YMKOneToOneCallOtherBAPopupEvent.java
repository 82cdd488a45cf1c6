/*
 * Builds the YMK_1to1_Call_Other_BA_Popup event with a lower-cased operation and a brand id. The
 * constructor is package-private, so code outside the package goes through Builder, which holds
 * both values and builds and sends the event in send.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The popup offering a call with another beauty adviser of the brand: shown or taken. */
public class YMKOneToOneCallOtherBAPopupEvent extends CLFlurryEvent {
    YMKOneToOneCallOtherBAPopupEvent(Operation operation, String brandId) {
        super("YMK_1to1_Call_Other_BA_Popup", "1");
        Map<String, String> params = createParamsForOperation(operation.name().toLowerCase(Locale.US));
        params.put("brand_id", brandId);
        attachParams(params);
    }

    public enum Operation {
        SHOW, CALL_NOW
    }

    public static class Builder {
        private final Operation operation;
        private String brandId;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        public Builder setBrandId(String id) {
            // Without this call, brand_id is put as null.
            brandId = id;
            return this;
        }

        public void send() {
            new YMKOneToOneCallOtherBAPopupEvent(operation, brandId).send();
        }
    }
}
