package com.pf.common.network.cache;

/** Stands in for the maker's cache entry state: whether the cached data has expired. */
public final class CacheEntry {
    public final boolean expired;

    private CacheEntry(boolean expired) {
        this.expired = expired;
    }

    public static final class Builder {
        private boolean expired;

        public Builder setExpired(boolean expired) {
            this.expired = expired;
            return this;
        }

        public CacheEntry build() {
            return new CacheEntry(expired);
        }
    }
}
