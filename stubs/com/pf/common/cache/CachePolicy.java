package com.pf.common.cache;

import com.pf.common.utility.PreferenceStore;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for the maker's cache policy. A plain policy only says whether to fetch from the
 * network. A policy on a preference entry also tells whether that entry has expired: never
 * stored, older than the expiry time, or its condition says so; {@link #markUpdated} records a
 * new store.
 */
public final class CachePolicy {
    public final boolean fetchFromNetwork;
    private final PreferenceStore store;
    private final String key;
    private final long expireMillis;
    private final Condition condition;

    private CachePolicy(boolean fetchFromNetwork, PreferenceStore store, String key, long expireMillis, Condition condition) {
        this.store = store;
        this.key = key;
        this.expireMillis = expireMillis;
        this.condition = condition;
        this.fetchFromNetwork = store == null ? fetchFromNetwork : isExpired();
    }

    public PreferenceStore getStore() {
        return store;
    }

    public String getKey() {
        return key;
    }

    private String timeKey() {
        return key + "_stored_at";
    }

    public boolean isExpired() {
        if (store == null) {
            return fetchFromNetwork;
        }
        long storedAt = store.getLong(timeKey(), -1);
        if (storedAt < 0) {
            return true;
        }
        if (expireMillis > 0 && System.currentTimeMillis() - storedAt >= expireMillis) {
            return true;
        }
        return condition != null && condition.isExpired();
    }

    public void markUpdated() {
        if (store != null) {
            store.put(timeKey(), System.currentTimeMillis());
            if (condition != null) {
                condition.update();
            }
        }
    }

    public void markInvalid() {
        if (store != null) {
            store.remove(timeKey());
        }
    }

    /** An extra expiry rule kept beside the entry. */
    public abstract static class Condition {
        protected final PreferenceStore preferences;
        protected final String key;

        public Condition(PreferenceStore preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        protected abstract boolean isExpired();

        /** Called when the entry is stored anew. */
        protected abstract void update();
    }

    /** Makes the condition of an entry. */
    public interface ConditionFactory {
        Condition create(PreferenceStore preferences, String key);
    }

    public static final class Builder {
        private boolean fetchFromNetwork = true;
        private final PreferenceStore store;
        private final String key;
        private long expireMillis;
        private ConditionFactory condition;

        public Builder() {
            this(null, null);
        }

        public Builder(PreferenceStore store, String key) {
            this.store = store;
            this.key = key;
        }

        public Builder setFetchFromNetwork(boolean value) {
            fetchFromNetwork = value;
            return this;
        }

        public Builder expireAfter(long amount, TimeUnit unit) {
            expireMillis = unit.toMillis(amount);
            return this;
        }

        public Builder condition(ConditionFactory factory) {
            condition = factory;
            return this;
        }

        public CachePolicy build() {
            return new CachePolicy(fetchFromNetwork, store, key, expireMillis,
                    condition == null || store == null ? null : condition.create(store, key));
        }
    }
}
