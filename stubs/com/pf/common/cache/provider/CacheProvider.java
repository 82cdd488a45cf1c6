package com.pf.common.cache.provider;

import com.pf.common.cache.Cache;
import com.pf.common.network.cache.CacheEntry;

/**
 * Stands in for the maker's cache provider: a cached server response. The base keeps it in the
 * {@link Cache} that {@link #createCache} makes; the preference-backed subclasses keep theirs
 * in their own preference files.
 */
public abstract class CacheProvider {
    private Cache cache;

    /** The cache of this provider; subclasses that store elsewhere don't use it. */
    protected Cache createCache() {
        throw new UnsupportedOperationException(getClass().getName() + " has no Cache");
    }

    private synchronized Cache cache() {
        if (cache == null) {
            cache = createCache();
        }
        return cache;
    }

    public void saveResponse(String response) {
        cache().put(response);
    }

    /** The cached response text, or null when missing or expired. */
    public String getCachedJson() {
        return cache().get();
    }

    public CacheEntry getCacheState() {
        return new CacheEntry.Builder().setExpired(cache().isExpired()).build();
    }

    /** Drops what is cached. */
    public void invalidate() {
        cache().evict();
    }
}
