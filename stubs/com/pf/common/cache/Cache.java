package com.pf.common.cache;

import com.pf.common.utility.PreferencesStore;

import java.util.concurrent.TimeUnit;

/**
 * Stands in for the maker's single-entry cache: a text value in a preference file under a key,
 * expired after a time or when its last-modified check says it is no longer valid.
 */
public class Cache {
    private final PreferencesStore store;
    private final String key;
    private final long expireMillis;
    private final LastModifiedCache lastModified;

    Cache(PreferencesStore store, String key, long expireMillis, LastModifiedCache lastModified) {
        this.store = store;
        this.key = key;
        this.expireMillis = expireMillis;
        this.lastModified = lastModified;
    }

    private String timeKey() {
        return key + "_stored_at";
    }

    public boolean isExpired() {
        long storedAt = store.getLong(timeKey(), -1);
        boolean expired = storedAt < 0 || (expireMillis > 0 && System.currentTimeMillis() - storedAt >= expireMillis)
                || (lastModified != null && !lastModified.isValid());
        if (expired && lastModified != null && storedAt >= 0) {
            lastModified.onExpired();
        }
        return expired;
    }

    /** The stored value, or null when missing or expired. */
    public String get() {
        return isExpired() ? null : store.getString(key, null);
    }

    public void put(String value) {
        store.put(key, value);
        store.put(timeKey(), System.currentTimeMillis());
    }

    public void evict() {
        store.remove(key);
        store.remove(timeKey());
    }

    /** Clears the whole preference file. */
    public void evictAll() {
        store.clear();
    }

    /** Clears the whole preference file before returning. */
    public void evictAllNow() {
        store.clearNow();
    }

    /** A validity check kept beside the entry. */
    public abstract static class LastModifiedCache {
        protected final PreferencesStore preferences;
        protected final String key;

        public LastModifiedCache(PreferencesStore preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        protected abstract boolean isValid();

        protected void onExpired() {
        }
    }

    /** Makes the last-modified check of an entry. */
    public interface LastModifiedFactory {
        LastModifiedCache create(PreferencesStore store, String key);
    }

    public static final class Builder {
        private final PreferencesStore store;
        private final String key;
        private long expireMillis;
        private LastModifiedFactory lastModified;

        public Builder(PreferencesStore store, String key) {
            this.store = store;
            this.key = key;
        }

        public Builder expireAfter(long amount, TimeUnit unit) {
            expireMillis = unit.toMillis(amount);
            return this;
        }

        public Builder lastModifiedCache(LastModifiedFactory factory) {
            lastModified = factory;
            return this;
        }

        public Cache build() {
            return new Cache(store, key, expireMillis, lastModified == null ? null : lastModified.create(store, key));
        }
    }
}
