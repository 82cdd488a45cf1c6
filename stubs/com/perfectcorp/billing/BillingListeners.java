package com.perfectcorp.billing;

import java.util.List;

/** Stands in for the maker's billing library: the callbacks of SKU queries and purchases. */
public final class BillingListeners {
    private BillingListeners() {
    }

    /** Told the result of a query: the purchased SKUs among those asked for. */
    public interface QueryListener {
        default void onQueried(List<String> purchasedSkus) {
        }

        default void onError(int errorCode) {
        }
    }

    /** Told the result of a purchase. */
    public interface PurchaseListener {
        default void onPurchased(String sku) {
        }

        default void onError(int errorCode) {
        }
    }
}
