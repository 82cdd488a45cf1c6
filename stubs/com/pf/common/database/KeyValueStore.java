package com.pf.common.database;

import com.pf.common.utility.PreferenceStore;

/** Stands in for the maker's key-value store: text values kept in one preference file. */
public final class KeyValueStore {
    private static volatile KeyValueStore instance;
    private final PreferenceStore store = new PreferenceStore("pf_key_value_store");

    private KeyValueStore() {
    }

    public static KeyValueStore getInstance() {
        if (instance == null) {
            synchronized (KeyValueStore.class) {
                if (instance == null) {
                    instance = new KeyValueStore();
                }
            }
        }
        return instance;
    }

    public String getString(String key) {
        return store.getString(key, null);
    }

    public void putString(String key, String value) {
        store.put(key, value);
    }
}
