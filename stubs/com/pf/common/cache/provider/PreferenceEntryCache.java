package com.pf.common.cache.provider;

import com.pf.common.cache.CachePolicy;

/** Stands in for the maker's preference cache: one value kept in the preference entry that {@link #createPolicy} names, which also says when it expires. */
public abstract class PreferenceEntryCache extends CacheProvider {
    protected abstract CachePolicy createPolicy();

    public boolean isExpired() {
        return createPolicy().isExpired();
    }

    /** The stored text, or null. */
    protected String loadText() {
        CachePolicy p = createPolicy();
        return p.getStore().getString(p.getKey(), null);
    }

    protected void saveText(String value) {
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
}
