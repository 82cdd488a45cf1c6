package com.pf.common.cache.provider;

import com.pf.common.utility.PreferenceStore;

/** Stands in for the maker's keyed text cache: text values by key in the preference file of {@link #createPreferences}. */
public abstract class StringKeyedCache extends CacheProvider {
    private PreferenceStore prefs;

    protected abstract PreferenceStore createPreferences();

    protected synchronized PreferenceStore prefs() {
        if (prefs == null) {
            prefs = createPreferences();
        }
        return prefs;
    }

    public String get(String key) {
        return prefs().getString(key, null);
    }

    public void put(String key, String value) {
        prefs().put(key, value);
    }

    public CacheStorage getStorage() {
        return new CacheStorage(prefs());
    }

    @Override
    public void invalidate() {
        prefs().clear();
    }
}
