package com.pf.common.cache.provider;

import com.pf.common.utility.PreferenceStore;

import org.json.JSONException;
import org.json.JSONObject;

/** Stands in for the maker's keyed JSON cache: JSON objects by key in the preference file of {@link #createPreferences}. */
public abstract class JsonKeyedCache extends CacheProvider implements com.pf.common.data.cache.JsonCache {
    private PreferenceStore prefs;

    protected abstract PreferenceStore createPreferences();

    protected synchronized PreferenceStore prefs() {
        if (prefs == null) {
            prefs = createPreferences();
        }
        return prefs;
    }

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

    public CacheStorage getStorage() {
        return new CacheStorage(prefs());
    }

    @Override
    public void invalidate() {
        prefs().clear();
    }

    /** Keyed entries don't expire by themselves: the network is always asked, the cache backs it up. */
    public com.pf.common.cache.CachePolicy getCachePolicy() {
        return new com.pf.common.cache.CachePolicy.Builder().setFetchFromNetwork(true).build();
    }
}
