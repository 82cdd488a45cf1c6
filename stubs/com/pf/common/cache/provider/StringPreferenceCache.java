package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

/** Stands in for the maker's text preference cache: one text value kept in the entry that {@link #createPolicy} names. */
public abstract class StringPreferenceCache extends PreferenceEntryCache {
    /** The stored text, or null. */
    public String load() {
        return loadText();
    }

    public void save(String value) {
        saveText(value);
    }

    /** Asks the network once the entry's lifetime (set by its policy) has passed. */
    public CachePolicy getTimedCachePolicy() {
        return new CachePolicy.Builder().setFetchFromNetwork(isExpired()).build();
    }
}
