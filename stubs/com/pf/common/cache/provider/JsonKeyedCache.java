package com.pf.common.cache.provider;

import org.json.JSONException;
import org.json.JSONObject;

/** Stands in for the maker's keyed JSON cache: JSON objects by key in the preference file of {@link #createPreferences}. */
public abstract class JsonKeyedCache extends PreferenceKeyedCache implements com.pf.common.data.cache.JsonCache {
    /** The object under the key, or null when there is none or it doesn't parse. */
    @Override
    public JSONObject get(String key) {
        String s = prefs().getString(key, null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void put(String key, JSONObject value) {
        prefs().put(key, value.toString());
    }
}
