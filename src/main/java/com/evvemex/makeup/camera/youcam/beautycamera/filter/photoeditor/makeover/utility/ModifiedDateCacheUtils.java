package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server answers kept with the modified date they are valid up to (customers, luxury SKUs, brand
 * SKU status): a newer date on the server means the answer is to be fetched again.
 */
public enum ModifiedDateCacheUtils {
    CUSTOMER_STATUS, LUXURY_STATUS, BRAND_SKU_STATUS;

    private static final String DATE_SUFFIX = ".modifiedDate";

    private static SharedPreferences prefs() {
        return AppContext.get().getSharedPreferences("modified_date_cache", Context.MODE_PRIVATE);
    }

    /** The stored answer, or null when none (or an unreadable one) is stored. */
    public JSONObject getJson() {
        String json = prefs().getString(name(), null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setJson(JSONObject json) {
        prefs().edit().putString(name(), json.toString()).apply();
    }

    /** The modified date of the stored answer; 0 when none is stored. */
    public long getModifiedDate() {
        return prefs().getLong(name() + DATE_SUFFIX, 0L);
    }

    public void setModifiedDate(long modifiedDate) {
        prefs().edit().putLong(name() + DATE_SUFFIX, modifiedDate).apply();
    }

    public void clear() {
        prefs().edit().remove(name()).remove(name() + DATE_SUFFIX).apply();
    }
}
