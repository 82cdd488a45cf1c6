package com.torletro.beautycircle;

/**
 * Stands in for outside code: the live camera's saved choices, kept in the community
 * preferences.
 */
public final class LivePreferences {
    private static final LivePreferences INSTANCE = new LivePreferences();

    private LivePreferences() {
    }

    public static LivePreferences getInstance() {
        return INSTANCE;
    }

    /** Stores value under key; a null value removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            BcPreferences.get().edit().remove(key).apply();
        } else {
            BcPreferences.get().edit().putString(key, value).apply();
        }
    }
}
