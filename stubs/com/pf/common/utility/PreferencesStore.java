package com.pf.common.utility;

import android.content.SharedPreferences;

/** Stands in for the maker's preference file of this name: a {@link PreferenceStore}. */
public class PreferencesStore extends PreferenceStore {
    public PreferencesStore(String name) {
        super(name);
    }

    public PreferencesStore(SharedPreferences prefs) {
        super(prefs);
    }
}
