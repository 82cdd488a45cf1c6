/*
 * Keeps shop looks in a static map and one current event id, read and changed only through
 * synchronized static methods that share the class lock. Lookups by an unknown guid give null,
 * false or the caller's fallback. The load methods return a copy of the looks rather than the map.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.unit.event.shop;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.ActivityNavigator;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.database.ymk.makeup.MakeupItemMetadata;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Single;

/**
 * The shop looks held in memory, keyed by look guid (case-insensitive). The shop-event server
 * can't be reached (no request of the tree serves it), so loading completes with what is held.
 */
public final class ShopEventUtils {
    private static final Map<String, ShopItem> ITEMS = new LinkedHashMap<>();
    private static String currentEventId = "";

    private ShopEventUtils() {
    }

    /**
     * String.valueOf makes a null guid the key "null" instead of throwing, and Locale.US keeps the
     * lowercasing the same on any device locale.
     */
    private static String key(String guid) {
        return String.valueOf(guid).toLowerCase(Locale.US);
    }

    private static synchronized ShopItem find(String lookGuid) {
        return ITEMS.get(key(lookGuid));
    }

    /**
     * The future is already complete, holding a copy taken at the call.
     */
    public static ListenableFuture<Collection<ShopItem>> loadEvents() {
        return Futures.immediateFuture(getShopItems());
    }

    /**
     * The copy is taken only on subscription, so each subscriber sees the looks held at that
     * moment.
     */
    public static Single<Collection<ShopItem>> loadShopItems() {
        return Single.fromCallable(ShopEventUtils::getShopItems);
    }

    /**
     * A copy lets callers iterate without holding the lock; the linked map keeps insertion order.
     */
    public static synchronized Collection<ShopItem> getShopItems() {
        return new ArrayList<>(ITEMS.values());
    }

    /** Consultation mode has no shop (no shop button or shop info). */
    public static boolean isShopEnabled() {
        return !QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode();
    }

    public static boolean isShopItem(String lookGuid) {
        return find(lookGuid) != null;
    }

    public static boolean isShopLook(String lookGuid) {
        return isShopItem(lookGuid);
    }

    public static synchronized void removeLook(String lookGuid) {
        ITEMS.remove(key(lookGuid));
    }

    public static void removeShopLook(String lookGuid) {
        removeLook(lookGuid);
    }

    public static MakeupItemMetadata findMetadata(String lookGuid, MakeupItemMetadata fallback) {
        ShopItem item = find(lookGuid);
        // The fallback is used both for an unknown look and for a look without metadata.
        return item != null && item.metadata != null ? item.metadata : fallback;
    }

    public static boolean hasShopEvent(String lookGuid) {
        ShopItem item = find(lookGuid);
        return item != null && !TextUtils.isEmpty(item.eventId);
    }

    public static Uri getShopLabel(String lookGuid) {
        ShopItem item = find(lookGuid);
        return item != null ? item.labelUri : null;
    }

    public static Uri getShopUri(String lookGuid) {
        ShopItem item = find(lookGuid);
        return item != null ? item.shopUri : null;
    }

    public static boolean isHotSaleLook(String lookGuid) {
        ShopItem item = find(lookGuid);
        return item != null && item.hotSale;
    }

    /** Opens the look's event page; its event becomes the current one. */
    public static void openHotSale(Activity activity, String lookGuid) {
        ShopItem item = find(lookGuid);
        if (item == null) {
            return;
        }
        // The event becomes current even when the look has no event page, in which case nothing is
        // opened.
        setEventGuid(item.eventId);
        if (item.eventUri != null) {
            ActivityNavigator.openUrl(activity, item.eventUri.toString(), false);
        }
    }

    /** The selected look's event becomes the current one ("" clears it). */
    public static void setSelectedLook(String lookGuid) {
        ShopItem item = find(lookGuid);
        setEventGuid(item != null ? item.eventId : "");
    }

    public static synchronized void setEventGuid(String eventId) {
        // Null is stored as "", so getCurrentEventId never returns null.
        currentEventId = eventId == null ? "" : eventId;
    }

    public static synchronized String getCurrentEventId() {
        return currentEventId;
    }

    public static synchronized Uri getEventUri(String eventId) {
        for (ShopItem item : ITEMS.values()) {
            // A null or empty id matches no look; otherwise the first look in insertion order with
            // that event id and a page wins.
            if (item.eventUri != null && !TextUtils.isEmpty(eventId) && eventId.equals(item.eventId)) {
                return item.eventUri;
            }
        }
        // Uri.EMPTY rather than null tells callers no page was found.
        return Uri.EMPTY;
    }
}
