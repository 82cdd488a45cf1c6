package com.pf.common.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.perfectcorp.model.Cache;
import com.pf.common.AppContext;

import java.util.Date;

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

    /** The stored response under the id, or null when none is stored. */
    public Cache get(String id) {
        if (!prefs.contains("data:" + id)) {
            return null;
        }
        Cache cache = new Cache();
        cache.id = id;
        cache.type = prefs.getString("type:" + id, null);
        cache.lastModified = new Date(prefs.getLong("time:" + id, 0));
        cache.data = prefs.getString("data:" + id, null);
        return cache;
    }

    public void put(Cache cache) {
        prefs.edit().putString("type:" + cache.id, cache.type).putString("data:" + cache.id, cache.data)
                .putLong("time:" + cache.id, cache.lastModified == null ? System.currentTimeMillis() : cache.lastModified.getTime()).apply();
    }
}
