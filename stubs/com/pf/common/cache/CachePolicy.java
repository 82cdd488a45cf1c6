package com.pf.common.cache;

/** Stands in for the maker's cache policy: whether to fetch from the network this time. */
public final class CachePolicy {
    public final boolean fetchFromNetwork;

    private CachePolicy(boolean fetchFromNetwork) {
        this.fetchFromNetwork = fetchFromNetwork;
    }

    public static final class Builder {
        private boolean fetchFromNetwork = true;

        public Builder setFetchFromNetwork(boolean value) {
            fetchFromNetwork = value;
            return this;
        }

        public CachePolicy build() {
            return new CachePolicy(fetchFromNetwork);
        }
    }
}
