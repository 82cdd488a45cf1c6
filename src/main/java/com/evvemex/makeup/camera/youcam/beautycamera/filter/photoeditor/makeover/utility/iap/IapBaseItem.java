/*
 * Keeps every value in one private preferences file, fetched afresh through prefs() on each call,
 * so no state lives in this class. Each setter writes a single key with apply(), which queues the
 * disk write while reads in the same process see the new value at once. The subscription purchase
 * is kept as Gson JSON, and the order id, SKU, hasSubscription and isNeedToDeleteMakeupCollection
 * all read it back. The two time checks compare a stored millisecond time with now against a
 * one-day window.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.TestConfigHelper;
import com.google.gson.Gson;
import com.pf.common.AppContext;

import java.util.concurrent.TimeUnit;

/**
 * The stored purchase state behind IAPInfo: license key, pro and subscription flags, the current
 * subscription purchase, account-hold info and the times of the last checks, kept in preferences.
 */
public final class IapBaseItem {
    /**
     * One day is 86,400,000 ms, the window used by shouldRefreshSubscriptionIds and isOverOneDay.
     */
    private static final long ONE_DAY = TimeUnit.DAYS.toMillis(1);

    /** The current subscription purchase as the store reported it; purchaseId is its SKU. */
    public static class Purchase {
        public String purchaseId;
        public String orderId;
        public String token;

        public String getPurchaseId() {
            return purchaseId;
        }
    }

    private IapBaseItem() {
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("iap_base_item", Context.MODE_PRIVATE);
    }

    public static boolean isPurchased() {
        // A missing key and an empty string both mean not purchased, because TextUtils.isEmpty
        // treats null and "" alike.
        return !TextUtils.isEmpty(prefs().getString("license_key", null));
    }

    public static void setLicenseKey(String licenseKey) {
        prefs().edit().putString("license_key", licenseKey).apply();
    }

    public static void setSignedData(String signedData) {
        prefs().edit().putString("signed_data", signedData).apply();
    }

    public static boolean isPro() {
        return prefs().getBoolean("pro", false);
    }

    public static void setProFlag(boolean pro) {
        prefs().edit().putBoolean("pro", pro).apply();
    }

    public static boolean isSubscribed() {
        return prefs().getBoolean("subscribed", false);
    }

    public static void setSubscribed(boolean subscribed) {
        prefs().edit().putBoolean("subscribed", subscribed).apply();
    }

    /** Stores the current subscription purchase; null clears it. */
    public static void setCurrentItem(Purchase item) {
        // Putting null for a key removes it from SharedPreferences, so getSubscribePurchase then
        // returns null.
        prefs().edit().putString("current_item", item == null ? null : new Gson().toJson(item)).apply();
    }

    public static Purchase getSubscribePurchase() {
        String json = prefs().getString("current_item", null);
        // Gson fills the fields by name, so a field absent from the stored JSON stays null.
        return json == null ? null : new Gson().fromJson(json, Purchase.class);
    }

    public static String getSubscribeOrderId() {
        Purchase item = getSubscribePurchase();
        return item == null ? null : item.orderId;
    }

    public static boolean hasSubscription() {
        // A stored purchase whose purchaseId is null or empty counts as no subscription, the same
        // as no stored purchase.
        return !TextUtils.isEmpty(getSubscriptionSku());
    }

    public static String getSubscriptionSku() {
        Purchase item = getSubscribePurchase();
        return item == null ? null : item.purchaseId;
    }

    /** A subscription lapsed with none on record leaves nothing to restore, so its items go. */
    public static boolean isNeedToDeleteMakeupCollection() {
        return !hasSubscription();
    }

    /** Purchase checks apply unless the test switch forces a purchase. */
    public static boolean isCheckEnabled() {
        return !TestConfigHelper.getInstance().isForcePurchased();
    }

    public static int getBillingTestMode() {
        // Gives 0 when the mode was never stored.
        return prefs().getInt("billing_test_mode", 0);
    }

    public static AccountHoldInfo getAccountHoldInfo() {
        String json = prefs().getString("account_hold_info", null);
        return json == null ? null : AccountHoldInfo.Parser.parse(json);
    }

    public static boolean isAccountOnHold() {
        // On hold only when the key is stored and the parser returns an object. A stored value
        // that parses to null counts as not on hold.
        return getAccountHoldInfo() != null;
    }

    public static boolean hasRecoveredPayment() {
        return prefs().getBoolean("recovered_payment", false);
    }

    public static void setRecoveredPayment(boolean recovered) {
        prefs().edit().putBoolean("recovered_payment", recovered).apply();
    }

    public static void setAccountHoldNoticeTime(long time) {
        prefs().edit().putLong("account_hold_notice_time", time).apply();
    }

    public static boolean shouldRefreshSubscriptionIds() {
        // With no stored time the default 0 makes the gap the whole epoch time, so the first call
        // answers true. A time stored at noon and checked at noon the next day gives exactly
        // 86,400,000, which is not greater, so the answer stays false until a millisecond later.
        return System.currentTimeMillis() - prefs().getLong("subscription_ids_time", 0L) > ONE_DAY;
    }

    public static void setSubscriptionIdsUpdateTime(long time) {
        prefs().edit().putLong("subscription_ids_time", time).apply();
    }

    public static Long getUserId() {
        long id = prefs().getLong("user_id", -1L);
        // -1 marks "no user", so a real id of -1 would read back as null.
        return id == -1L ? null : id;
    }

    public static void setUserId(Long userId) {
        // A null id is stored as the -1 marker that getUserId maps back to null.
        prefs().edit().putLong("user_id", userId == null ? -1L : userId).apply();
    }

    public static void updateCheckTime() {
        prefs().edit().putLong("check_time", System.currentTimeMillis()).apply();
    }

    public static boolean isOverOneDay() {
        // The same rule as shouldRefreshSubscriptionIds: it is true before the first
        // updateCheckTime and otherwise true once more than a full day has passed.
        return System.currentTimeMillis() - prefs().getLong("check_time", 0L) > ONE_DAY;
    }
}
