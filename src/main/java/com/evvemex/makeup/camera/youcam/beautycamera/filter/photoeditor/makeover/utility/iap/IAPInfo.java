/*
 * Keeps one process-wide record of whether the user has subscribed, bought the one-time purchase
 * or holds the pro flag, seeded from IapBaseItem when first created. Each setter writes the new
 * value to IapBaseItem and then to its cached AtomicBoolean, under that flag's lock. The derived
 * checks (free, premium, purchase offered) combine the cached flags with the test-config override
 * and the current store. The two static checkers let other modules ask the same questions through
 * getInstance.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.setting.StoreProvider;
import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Holds the user's purchase and subscription state. */
public class IAPInfo {
    private static final Object lock = new Object();
    private static IAPInfo instance;

    public static class PurchaseInfo extends Model {
        public static class Info extends Model {
            public String skuId;
            public long purchaseTime;
        }

        public ArrayList<Info> purchaseList;
    };

    /**
     * Returns true on the China store, or whenever the user has paid by purchase or subscription.
     */
    public static com.torletro.beautycircle.utility.UserChecks.Check chinaChecker =
            () -> {
                return StoreProvider.CURRENT.isChina() || !getInstance().isFreeUser();
            };

    /** Lets ads show only for a free user. */
    public static com.torletro.beautycircle.utility.AdSettings.AdEnableChecker sAdEnableChecker =
            () -> getInstance().isFreeUser();

    /**
     * Created on the first call. The second null check inside the lock keeps two callers that both
     * saw null from building two instances.
     */
    public static IAPInfo getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new IAPInfo();
                }
            }
        }
        return instance;
    }

    private final AtomicBoolean subscribed = new AtomicBoolean(false);
    private final AtomicBoolean purchased = new AtomicBoolean(false);
    private final AtomicBoolean proFlag = new AtomicBoolean(false);

    private IAPInfo() {
        subscribed.set(IapBaseItem.isSubscribed());
        purchased.set(IapBaseItem.isPurchased());
        proFlag.set(IapBaseItem.isPro());
    }

    /**
     * A null or empty license key clears the purchased flag; any other key sets it. The purchased
     * lock also covers setProFlag and isPurchased, so those never interleave with a key update.
     */
    public void updateStoreKeys(String licenseKey, String signedData) {
        synchronized (purchased) {
            IapBaseItem.setLicenseKey(licenseKey);
            IapBaseItem.setSignedData(signedData);
            purchased.set(!TextUtils.isEmpty(licenseKey));
        }
    }

    public boolean isPurchased() {
        synchronized (purchased) {
            // Any one of three grants the purchase: a stored license key, the pro flag, or the
            // test config's force-purchased switch.
            return purchased.get() || proFlag.get() || TestConfigHelper.getInstance().isForcePurchased();
        }
    }

    public void setProFlag(boolean proFlag) {
        synchronized (purchased) {
            IapBaseItem.setProFlag(proFlag);
            this.proFlag.set(proFlag);
        }
    }

    public boolean isFreeUser() {
        return !isPurchased() && !isSubscribed();
    }

    public boolean isSubscribed() {
        synchronized (subscribed) {
            return subscribed.get();
        }
    }

    public void setSubscribed(boolean subscribed) {
        // Subscription uses its own lock, separate from the purchased lock shared by the purchase
        // and pro setters.
        synchronized (this.subscribed) {
            IapBaseItem.setSubscribed(subscribed);
            this.subscribed.set(subscribed);
        }
    }

    /** Stores the purchase keys as updateStoreKeys does; null keys clear the purchase. */
    public void setPurchase(String licenseKey, String signedData) {
        updateStoreKeys(licenseKey, signedData);
    }

    public boolean isPremium() {
        return !isFreeUser();
    }

    /** The base item is the subscription, which unlocks every item. */
    public boolean isBaseItemPurchased() {
        return isSubscribed();
    }

    /** The SKU item is the one-time pro purchase. */
    public boolean isSkuItemPurchased() {
        return isPurchased();
    }

    /** In-app purchases are offered on every store but the China one. */
    public boolean isIapEnabled() {
        return !StoreProvider.CURRENT.isChina();
    }

    /** Purchasing is offered while purchases exist on this store and the user has none. */
    public boolean isPurchaseEnabled() {
        return isIapEnabled() && isFreeUser();
    }
}
