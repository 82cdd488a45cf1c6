package com.pf.common.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.pf.common.AppContext;

/** Stands in for the maker's preference store: reads and writes one SharedPreferences file. */
public class PreferenceStore {
    private final SharedPreferences prefs;

    public PreferenceStore(String name) {
        this(AppContext.get().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public int getInt(String key, int def) { return prefs.getInt(key, def); }
    public long getLong(String key, long def) { return prefs.getLong(key, def); }
    public String getString(String key, String def) { return prefs.getString(key, def); }
    public boolean getBoolean(String key, boolean def) { return prefs.getBoolean(key, def); }
    public boolean contains(String key) { return prefs.contains(key); }

    public void putInt(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    public void putLong(String key, long value) { prefs.edit().putLong(key, value).apply(); }
    public void putString(String key, String value) { prefs.edit().putString(key, value).apply(); }
    public void putBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }
    public java.util.Set<String> getStringSet(String key, java.util.Set<String> def) { return prefs.getStringSet(key, def); }
    public void putStringSet(String key, java.util.Set<String> value) { prefs.edit().putStringSet(key, value).apply(); }
    public void put(String key, long value) { putLong(key, value); }
    public void put(String key, String value) { putString(key, value); }
    public SharedPreferences.Editor edit() { return prefs.edit(); }
    public void clear() { prefs.edit().clear().apply(); }
    public void clearNow() { prefs.edit().clear().commit(); }
    public void remove(String key) { prefs.edit().remove(key).apply(); }

    public void removeKeys(Iterable<String> keys) {
        SharedPreferences.Editor e = prefs.edit();
        for (String k : keys) {
            e.remove(k);
        }
        e.apply();
    }
}
