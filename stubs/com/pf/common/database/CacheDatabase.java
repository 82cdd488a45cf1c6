package com.pf.common.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

/** Stands in for the maker's small key-value cache database, kept in SharedPreferences. */
public final class CacheDatabase {
    private static volatile CacheDatabase instance;
    private final SharedPreferences prefs;

    private CacheDatabase(Context context) {
        prefs = context.getSharedPreferences("pf_cache_database", Context.MODE_PRIVATE);
    }

    public static CacheDatabase getInstance() {
        if (instance == null) {
            synchronized (CacheDatabase.class) {
                if (instance == null) {
                    instance = new CacheDatabase(AppContext.get());
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
