package com.pf.common.cache.provider;

import com.pf.common.utility.PreferenceStore;

/** Stands in for the maker's keyed preference cache: values by key in the preference file of {@link #createPreferences}. */
public abstract class PreferenceKeyedCache extends CacheProvider {
    private PreferenceStore prefs;

    protected abstract PreferenceStore createPreferences();

    protected synchronized PreferenceStore prefs() {
        if (prefs == null) {
            prefs = createPreferences();
        }
        return prefs;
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
