package com.pf.common.cache.provider;

/** Stands in for the maker's keyed text cache: text values by key in the preference file of {@link #createPreferences}. */
public abstract class StringKeyedCache extends PreferenceKeyedCache implements com.pf.common.data.cache.KeyValueCache {
    @Override
    public String get(String key) {
        return prefs().getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        prefs().put(key, value);
    }
}
