package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pf.common.AppContext;

import java.util.concurrent.TimeUnit;

/**
 * The app's cached server answers (banners, ads, collections, SKU status and lists...), each kept
 * as JSON text with the time it was last queried. A source with a lifetime needs a new query once
 * that lifetime has passed; one without never expires and is queried only while it is empty.
 */
public enum ItemSource {
    LAUNCHER_BANNER(true), CONSULTATION_LAUNCHER_BANNER(true), ALTERNATE_LAUNCHER_BANNER(true),
    SECONDARY_LAUNCHER_BANNER(true), NEXT_LAUNCHER_BANNER(false), YMK_LAUNCHER_LIVE_BANNER(true),
    YCS_TILE(true), BC_POST(true), NATIVE_AD(true), AD_UNIT_LIST(true), AD_UNIT_CONTENT(true),
    DISPLAY_MAKEUP(true), SKU_STATUS(true), SKU_LIST(true), COLLECTION_LIST(true), MAKEUP_PAYLOAD(true),
    TOP_N_MAKEUP_COLLECTION(true), TOP_N_MAKEUP_COLLECTION_METADATA(true), INPLACE_MAKEUP_COLLECTION(true),
    INPLACE_MAKEUP_COLLECTION_METADATA(true), INPLACE_MAKEUP_COLLECTION_NETWORK_CACHE(true);

    public static final ItemSource collectionListCache = COLLECTION_LIST;
    public static final ItemSource makeupPayloadCache = MAKEUP_PAYLOAD;
    public static final ItemSource skuPreference = SKU_LIST;

    private static final long LIFETIME = TimeUnit.DAYS.toMillis(1);
    private static final String TIME_SUFFIX = ".queryTime";

    private final boolean expires;

    ItemSource(boolean expires) {
        this.expires = expires;
    }

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("item_source", Context.MODE_PRIVATE);
    }

    public String getCache() {
        return prefs().getString(name(), "");
    }

    public void setCache(String json) {
        prefs().edit().putString(name(), json).apply();
    }

    /** Writes the stored value to disk now. */
    public void save() {
        prefs().edit().commit();
    }

    public void clear() {
        prefs().edit().remove(name()).remove(name() + TIME_SUFFIX).apply();
    }

    /** Records that the source was queried now. */
    public void updateQueryTime() {
        prefs().edit().putLong(name() + TIME_SUFFIX, System.currentTimeMillis()).apply();
    }

    /** Makes the next check ask for a new query. */
    public void expire() {
        prefs().edit().putLong(name() + TIME_SUFFIX, 0L).apply();
    }

    /** When the cached value runs out, or null for a source that never expires. */
    public Long getExpireTime() {
        return expires ? prefs().getLong(name() + TIME_SUFFIX, 0L) + LIFETIME : null;
    }

    public boolean isExpired() {
        Long expireTime = getExpireTime();
        return expireTime != null && System.currentTimeMillis() >= expireTime;
    }

    /** Whether the source must be queried: empty, or expired. */
    public boolean needQuery() {
        return TextUtils.isEmpty(getCache()) || isExpired();
    }
}
