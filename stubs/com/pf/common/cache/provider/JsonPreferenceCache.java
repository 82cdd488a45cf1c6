package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the maker's JSON preference cache: one JSON object kept in the preference entry
 * that {@link #createPolicy} names, which also says when it expires.
 */
public abstract class JsonPreferenceCache extends CacheProvider {
    protected abstract CachePolicy createPolicy();

    public boolean isExpired() {
        return createPolicy().isExpired();
    }

    /** The stored object, or null when there is none or it doesn't parse. */
    public JSONObject load() {
        CachePolicy p = createPolicy();
        String s = p.getStore().getString(p.getKey(), null);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public void save(JSONObject value) {
        CachePolicy p = createPolicy();
        p.getStore().put(p.getKey(), value.toString());
        p.markUpdated();
    }

    @Override
    public void invalidate() {
        CachePolicy p = createPolicy();
        p.getStore().remove(p.getKey());
        p.markInvalid();
    }

    /** Asks the network once the entry has expired (its policy sets the lifetime, a day for the daily caches). */
    public CachePolicy getDailyCachePolicy() {
        return new CachePolicy.Builder().setFetchFromNetwork(isExpired()).build();
    }
}
