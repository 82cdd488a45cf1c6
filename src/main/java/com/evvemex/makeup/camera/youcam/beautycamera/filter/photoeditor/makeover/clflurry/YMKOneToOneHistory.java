package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.clflurry;

import io.reactivex.functions.Consumer;

import java.util.Locale;
import java.util.Map;

/** The one-to-one call history page's event: an operation, with the adviser, store, customer and product. */
public class YMKOneToOneHistory extends CLFlurryEvent {
    private static String lastBackActivity;

    YMKOneToOneHistory(Builder builder, Operation operation) {
        super("YMK_1to1_History", "1");
        Map<String, String> params = createParamsForOperation(operation.name().toLowerCase(Locale.US));
        params.put("ba_id", builder.baId);
        params.put("store_id", builder.storeId);
        params.put("user_id", builder.userId);
        params.put("product_guid", builder.productGuid);
        params.put("back_activity", builder.backActivity != null ? builder.backActivity : lastBackActivity);
        params.put("is_ba", yesNo(builder.isBA));
        attachParams(params);
    }

    /** The screen the history page returns to, for events whose builder does not name it. */
    public static void setBackActivity(String activity) {
        lastBackActivity = activity;
    }

    public enum Operation {
        SHOW, CALL, MESSAGE, CART, ADD_TO_CART, TRY_IT, BA_PROFILE
    }

    public static class Builder {
        public String baId;
        public String storeId;
        public String userId;
        public String productGuid;
        public String backActivity;
        public boolean isBA;

        /** Lets the caller fill the fields; a failing filler sends nothing. */
        /** Runs the filler on this builder; what it throws comes out unchecked. */
        public Builder withParams(Consumer<Builder> filler) {
            try {
                filler.accept(this);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public void send(Operation operation) {
            new YMKOneToOneHistory(this, operation).send();
        }
    }
}
