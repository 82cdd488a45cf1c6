package com.pf.common.data;

import com.pf.common.utility.PreferenceStore;

/** Stands in for the maker's stored value: one text value under a key of a preference file. */
public final class StoredValue {
    private final PreferenceStore store;
    private final String key;

    private StoredValue(PreferenceStore store, String key) {
        this.store = store;
        this.key = key;
    }

    public boolean isUnset() {
        return !store.contains(key);
    }

    public String get() {
        return store.getString(key, null);
    }

    public void set(String value) {
        store.put(key, value);
    }

    public static final class Builder {
        private final PreferenceStore store;
        private final String key;

        public Builder(PreferenceStore store, String key) {
            this.store = store;
            this.key = key;
        }

        public Builder configure() {
            return this;
        }

        public StoredValue build() {
            return new StoredValue(store, key);
        }
    }
}
