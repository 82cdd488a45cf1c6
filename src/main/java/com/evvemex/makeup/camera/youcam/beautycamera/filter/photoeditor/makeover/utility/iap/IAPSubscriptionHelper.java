package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import io.reactivex.Completable;

/** The subscription state, refreshed from the store. */
public final class IAPSubscriptionHelper {
    private IAPSubscriptionHelper() {
    }

    /** Queries the store again for the subscription items (IAPUtils' forced initialization). */
    public static Completable refresh() {
        return Completable.fromAction(() -> IAPUtils.initialize(true));
    }
}
