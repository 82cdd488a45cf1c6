package com.pf.common.data.cache;

import com.pf.common.cache.CachePolicy;

/** Stands in for the maker's key-value cache: text values by key, with the cache's policy. */
public interface KeyValueCache {
    String get(String key);

    void put(String key, String value);

    CachePolicy getCachePolicy();
}
