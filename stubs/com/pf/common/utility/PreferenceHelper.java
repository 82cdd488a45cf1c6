package com.pf.common.utility;

import android.content.SharedPreferences;

/** Stands in for the maker's preference file of this name: a {@link PreferenceStore}. */
public class PreferenceHelper extends PreferenceStore {
    public PreferenceHelper(String name) {
        super(name);
    }

    public PreferenceHelper(SharedPreferences prefs) {
        super(prefs);
    }
}
