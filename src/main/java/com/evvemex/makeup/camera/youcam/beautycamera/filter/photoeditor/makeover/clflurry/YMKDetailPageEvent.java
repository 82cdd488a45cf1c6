/*
 * Builds detail-page events through a Builder that takes the operation and an optional SKU guid;
 * send creates the event with the lower-cased operation, so PURCHASE_ALL goes as "purchase_all".
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import java.util.Locale;
import java.util.Map;

/** The look or product detail page: shown, and what the user did there. */
public class YMKDetailPageEvent extends CLFlurryEvent {
    YMKDetailPageEvent(Builder builder) {
        super("YMK_Detail_Page", "1");
        Map<String, String> params = createParamsForOperation(builder.operation.name().toLowerCase(Locale.US));
        // Stays null when setSkuGuid wasn't called; a null operation fails on the line above with
        // NullPointerException.
        params.put("sku_guid", builder.skuGuid);
        attachParams(params);
    }

    public enum Operation {
        SHOW, BACK, MORE_INFO, PURCHASE, PURCHASE_ALL, SHARE_LOOK, TUTORIAL
    }

    public static class Builder {
        final Operation operation;
        String skuGuid;

        public Builder(Operation operation) {
            this.operation = operation;
        }

        /** The product the operation is on. */
        public Builder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public void send() {
            new YMKDetailPageEvent(this).send();
        }
    }
}
