package com.perfectcorp.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the maker's billing library: the store client. No store is reached: a query finds
 * no purchase (only one a test set through {@link IabConfig#setTestPurchase}), and a purchase fails
 * as unavailable.
 */
public class BillingClient {
    /** The store's "billing unavailable" response code. */
    public static final int BILLING_UNAVAILABLE = 3;

    public BillingClient(Context context, String publicKey) {
    }

    public void querySkuDetails(List<String> skus, BillingListeners.QueryListener listener) {
        List<String> purchased = new ArrayList<>();
        synchronized (IabConfig.testPurchases) {
            for (String sku : skus) {
                if (IabConfig.testPurchases.contains(sku)) {
                    purchased.add(sku);
                }
            }
        }
        if (IabConfig.debugEnabled) {
            Log.d("BillingClient", "query " + skus + " purchased " + purchased);
        }
        listener.onQueried(purchased);
    }

    public void purchase(Activity activity, String sku, boolean promotionResultNeeded, BillingListeners.PurchaseListener listener) {
        listener.onError(BILLING_UNAVAILABLE);
    }

    /** Whether the result was the store's; it never is. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
