package com.pf.common.cache.provider;

import com.pf.common.utility.PreferenceStore;

/** Stands in for the maker's keyed text cache: text values by key in the preference file of {@link #createPreferences}. */
public abstract class StringKeyedCache extends CacheProvider implements com.pf.common.data.cache.KeyValueCache {
    private PreferenceStore prefs;

    protected abstract PreferenceStore createPreferences();

    protected synchronized PreferenceStore prefs() {
        if (prefs == null) {
            prefs = createPreferences();
        }
        return prefs;
    }

    @Override
    public String get(String key) {
        return prefs().getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        prefs().put(key, value);
    }

    /** Keyed entries don't expire by themselves: the network is always asked, the cache backs it up. */
    @Override
    public com.pf.common.cache.CachePolicy getCachePolicy() {
        return new com.pf.common.cache.CachePolicy.Builder().setFetchFromNetwork(true).build();
    }

    public CacheStorage getStorage() {
        return new CacheStorage(prefs());
    }

    @Override
    public void invalidate() {
        prefs().clear();
    }
}
