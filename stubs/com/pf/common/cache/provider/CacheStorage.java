package com.pf.common.cache.provider;

import com.pf.common.utility.PreferenceStore;

/** Stands in for the maker's cache storage: the preference file a keyed cache keeps its entries in. */
public final class CacheStorage {
    public final PreferenceStore preferences;

    CacheStorage(PreferenceStore preferences) {
        this.preferences = preferences;
    }
}
