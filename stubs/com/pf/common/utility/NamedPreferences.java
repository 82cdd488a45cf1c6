package com.pf.common.utility;

import android.content.SharedPreferences;

/** Stands in for the maker's preference file of this name: a {@link PreferenceStore}. */
public class NamedPreferences extends PreferenceStore {
    public NamedPreferences(String name) {
        super(name);
    }

    public NamedPreferences(SharedPreferences prefs) {
        super(prefs);
    }
}
