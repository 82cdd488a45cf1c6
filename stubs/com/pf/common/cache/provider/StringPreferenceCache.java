package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

/**
 * Stands in for the maker's text preference cache: one text value kept in the preference entry
 * that {@link #createPolicy} names, which also says when it expires.
 */
public abstract class StringPreferenceCache extends CacheProvider {
    protected abstract CachePolicy createPolicy();

    public boolean isExpired() {
        return createPolicy().isExpired();
    }

    /** The stored text, or null. */
    public String load() {
        CachePolicy p = createPolicy();
        return p.getStore().getString(p.getKey(), null);
    }

    public void save(String value) {
        CachePolicy p = createPolicy();
        p.getStore().put(p.getKey(), value);
        p.markUpdated();
    }

    @Override
    public void invalidate() {
        CachePolicy p = createPolicy();
        p.getStore().remove(p.getKey());
        p.markInvalid();
    }

    /** Asks the network once the entry's lifetime (set by its policy) has passed. */
    public CachePolicy getTimedCachePolicy() {
        return new CachePolicy.Builder().setFetchFromNetwork(isExpired()).build();
    }
}
