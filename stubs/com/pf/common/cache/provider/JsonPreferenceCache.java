package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

import org.json.JSONException;
import org.json.JSONObject;

/** Stands in for the maker's JSON preference cache: one JSON object kept in the entry that {@link #createPolicy} names. */
public abstract class JsonPreferenceCache extends PreferenceEntryCache {
    /** The stored object, or null when there is none or it doesn't parse. */
    public JSONObject load() {
        String s = loadText();
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public void save(JSONObject value) {
        saveText(value.toString());
    }

    /** Asks the network once the entry has expired (its policy sets the lifetime, a day for the daily caches). */
    public CachePolicy getDailyCachePolicy() {
        return new CachePolicy.Builder().setFetchFromNetwork(isExpired()).build();
    }
}
