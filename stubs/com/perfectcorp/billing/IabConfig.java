package com.perfectcorp.billing;

import java.util.HashSet;
import java.util.Set;

/** Stands in for the maker's billing library: its debug switch and the purchases a test has set. */
public final class IabConfig {
    public static boolean debugEnabled;

    static final Set<String> testPurchases = new HashSet<>();

    private IabConfig() {
    }

    /** Clears what the test settings stored: the purchases set by a test. */
    public static void clear() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    /** For tests only: marks a SKU as purchased. Nothing else sets a purchase. */
    public static void setTestPurchase(String sku) {
        synchronized (testPurchases) {
            testPurchases.add(sku);
        }
    }
}
