package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPayloads;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap.IAPPromotionHelper;

/**
 * The collection the user last opened the store preview for: once the purchase has gone through,
 * the looks page congratulates on its unlock (once).
 */
public final class UnlockHelper {
    private static volatile String pendingUnlock;

    private UnlockHelper() {
    }

    public static void setPendingUnlock(String collectionGuid) {
        pendingUnlock = collectionGuid;
    }

    /** The collection waiting for its unlock message; null when none. */
    public static String getPendingUnlock() {
        return pendingUnlock;
    }

    /** A collection is unlocked once the user has purchased. */
    public static boolean isValid(String collectionGuid) {
        return !TextUtils.isEmpty(collectionGuid) && IAPInfo.getInstance().isPurchased();
    }

    /** The collection's title from the store listing; "" when it is not listed. */
    public static String getLookName(String collectionGuid) {
        for (IAPPayloads.IAPPayload payload : IAPPromotionHelper.getCollectionItems()) {
            if (TextUtils.equals(payload.getPayload().collectionGUID, collectionGuid)) {
                return payload.getPayload().title;
            }
        }
        return "";
    }

    public static void clear() {
        pendingUnlock = null;
    }
}
