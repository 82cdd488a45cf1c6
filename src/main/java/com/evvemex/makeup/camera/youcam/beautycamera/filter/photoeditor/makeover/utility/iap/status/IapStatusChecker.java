package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.status;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.CheckPurchaseTask;

import io.reactivex.Completable;

/** The purchase status check a panel runs before it downloads its template. */
public final class IapStatusChecker {
    private IapStatusChecker() {
    }

    public static Completable check() {
        return CheckPurchaseTask.INSTANCE.checkPurchase();
    }
}
